/*
 * Builds a coroutine block that hands the given throwable to the callback's onReachError.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.view.PolarCallback
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun reachErrorBlock(
    callback: PolarCallback,
    throwable: Throwable
): suspend CoroutineScope.() -> Unit = {
    callback.onReachError(throwable)
}
