/*
 * Builds and shows modal OK dialogs for a screen, keeping at most one on display by dismissing any
 * earlier dialog before showing a new one.
 */
package com.zenrivio.partner.web.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.zenrivio.app.AlertDialogCompat;
import com.quavevex.suite.R;

/**
 * Shows the dialogs of a WebCommListener's screen: one message dialog at a time.
 */
public class WebCommPresenter {
    private final Context mContext;
    private AlertDialogCompat mDialog;

    public WebCommPresenter(Context context, WebCommListener listener) {
        mContext = context;
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Closes the current dialog before the reference is replaced, so none is left on screen
        // with no way to reach it.
        dismissDialog();
        mDialog = new AlertDialogCompat.AlertDialogBuilder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setButton(R.string.ok_string, 1, listener)
                .setCancelable(false)
                .create();
        mDialog.show();
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden.
        mDialog = null;
    }
}
