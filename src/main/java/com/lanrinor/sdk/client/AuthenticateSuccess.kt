/*
 * Reports a successful authentication to the given callback.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.view.PolarCallback
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.notifyAuthSuccess(callback: PolarCallback) {
    callback.onAuthSuccess()
}
