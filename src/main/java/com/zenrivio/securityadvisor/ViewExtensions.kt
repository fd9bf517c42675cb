/*
 * Visibility toggles for a view; hide uses GONE, so the view also gives up its layout space.
 */
package com.zenrivio.securityadvisor

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}
