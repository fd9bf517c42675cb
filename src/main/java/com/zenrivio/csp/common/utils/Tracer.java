package com.zenrivio.csp.common.utils;

import com.zenrivio.android.logging.Logger;

/**
 * The CSP scheduler's trace: its lines go to the program's log.
 */
public final class Tracer {
    private Tracer() {
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }
}
