/*
 * Suspending helper whose only action is calling onNeedsVpnPermission on the callback.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.view.PolarCallback

internal suspend fun polarbearVpnClientStatusUpdated4(cb: PolarCallback) {
  cb.onNeedsVpnPermission()
}
