package com.zenrivio.csp.common.logging;

import com.zenrivio.android.logging.Logger;

/**
 * The CSP library's log: its lines go to the program's log under the caller's tag.
 */
public final class CspLog {
    private CspLog() {
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }
}
