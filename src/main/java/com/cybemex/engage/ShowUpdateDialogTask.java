/*
 * Shows the update-prompt dialog from its builder; SmartLinkRetrievalTask posts it to the main
 * looper.
 */
package com.cybemex.engage;

import android.app.AlertDialog;

final class ShowUpdateDialogTask implements Runnable {
    final AlertDialog.Builder builder;

    ShowUpdateDialogTask(SmartLinkImpl impl, AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        builder.show();
    }
}
