package com.ixsarix.utils.logging;

/**
 * Hears the debug logging stop.
 */
public interface LoggingCallback {
    void onLoggingDisabled();
}
