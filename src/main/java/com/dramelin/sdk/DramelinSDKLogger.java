/*
 * Routes SDK log lines to one app-supplied Logger held in a static field, through one static
 * method per level (d, e, i, v, w), with e also taking a Throwable.
 */
package com.dramelin.sdk;

/**
 * Static facade over an app-supplied Logger. Until setLogger gets a non-null logger, every call is
 * dropped. Tags are prefixed, so tag "Impl" logs as "DramelinSDK: Impl".
 */
public class DramelinSDKLogger {

    /**
     * setLogger may replace it at any time, including with null to silence logging again.
     */
    private static Logger logger = null;

    public static void d(String tag, String message) {
        // Reading the field once into a local makes the null check and the call use the same
        // logger even if setLogger runs in between.
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.d("DramelinSDK: " + tag, message);
        }
    }

    public static void e(String tag, String message) {
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.e("DramelinSDK: " + tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.e("DramelinSDK: " + tag, message, throwable);
        }
    }

    public static void i(String tag, String message) {
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.i("DramelinSDK: " + tag, message);
        }
    }

    public static void setLogger(Logger logger) {
        DramelinSDKLogger.logger = logger;
    }

    public static void v(String tag, String message) {
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.v("DramelinSDK: " + tag, message);
        }
    }

    public static void w(String tag, String message) {
        Logger logger = DramelinSDKLogger.logger;
        if (logger != null) {
            logger.w("DramelinSDK: " + tag, message);
        }
    }
}
