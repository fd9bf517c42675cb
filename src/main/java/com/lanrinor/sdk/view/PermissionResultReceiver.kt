/*
 * ResultReceiver with an optional PolarCallback that can be set after construction.
 */
package com.lanrinor.sdk.view

import android.os.Handler
import android.os.ResultReceiver

open class PermissionResultReceiver(handler: Handler) : ResultReceiver(handler) {

    var callback: PolarCallback? = null

}
