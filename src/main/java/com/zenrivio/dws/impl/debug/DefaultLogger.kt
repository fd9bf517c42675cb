/*
 * Forwards tagged debug, info, warning and error messages to Android's logcat only while enabled;
 * it starts disabled, so every call is dropped until enable(true).
 */
package com.zenrivio.dws.impl.debug

import android.util.Log
import com.zenrivio.sdk.dws.debug.Logger

/**
 * The SDK's own logger: writes to logcat while enabled.
 */
class DefaultLogger : Logger {
    override var isEnabled: Boolean = false
        /**
         * Private setter: only enable changes the flag.
         */
        private set

    override fun enable(enable: Boolean) {
        isEnabled = enable
    }

    override fun d(tag: String, msg: String) {
        if (isEnabled) Log.d(tag, msg)
    }

    override fun i(tag: String, msg: String) {
        if (isEnabled) Log.i(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        if (isEnabled) Log.w(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        if (isEnabled) Log.e(tag, msg)
    }
}
