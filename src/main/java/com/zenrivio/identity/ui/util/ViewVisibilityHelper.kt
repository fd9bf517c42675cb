/*
 * Shows a view or removes it from layout (GONE); a null view is ignored.
 */
package com.zenrivio.identity.ui.util

import android.view.View

object ViewVisibilityHelper {
    @JvmStatic
    fun setVisible(visible: Boolean, view: View?) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
