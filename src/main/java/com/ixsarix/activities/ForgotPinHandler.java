package com.ixsarix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.utils.PINUtils;

/**
 * PIN recovery for a screen: shows the forgot-PIN prompt over the given activity; confirming it
 * has the PIN reset e-mail sent and tells the registered callback.
 */
public class ForgotPinHandler {

    private AlertDialog dialog;
    private ForgotPinCallback callback;

    public void attach(final Activity activity) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.forgot_pin)
                .setMessage(R.string.ws_forgot_pin_email_prompt)
                .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        PINUtils.emailResetPin(activity.getApplicationContext());
                        if (callback != null) {
                            callback.onPinResetRequested();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        dialog.show();
    }

    public void registerCallback(ForgotPinCallback callback) {
        this.callback = callback;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
