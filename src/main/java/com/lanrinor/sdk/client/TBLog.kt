/*
 * Android log calls usable as Java statics; a null message is logged as an empty string.
 */
package com.lanrinor.sdk.client

import android.util.Log

object TBLog {
    @JvmStatic fun d(tag: String, message: String?) { Log.d(tag, message ?: "") }
    @JvmStatic fun i(tag: String, message: String?) { Log.i(tag, message ?: "") }
    @JvmStatic fun w(tag: String, message: String?) { Log.w(tag, message ?: "") }
    @JvmStatic fun e(tag: String, message: String?) { Log.e(tag, message ?: "") }
}
