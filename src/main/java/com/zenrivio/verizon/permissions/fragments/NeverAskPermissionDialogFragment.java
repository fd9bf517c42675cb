/*
 * Permission dialog variant for the never ask again case, reusing the dialog that
 * PermissionDialogFragment builds. Its DialogInterface button handler maps the neutral button to a
 * denial and the negative button to opening the app settings. The settings result is passed on to
 * the host callback.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class NeverAskPermissionDialogFragment extends PermissionDialogFragment {

    private static final String logTag = NeverAskPermissionDialogFragment.class.getSimpleName();

    @Override
    protected String getExtraMessage() {
        String neverAskMessage = getString(R.string.never_ask_permission_summary);
        neverAskMessage = StringFormatter.format(neverAskMessage, new String[]{ userName });
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, "In onActivityResult");
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button value, including positive, falls through with no action.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                Logger.debug(logTag, "Neutral button clicked");
                notifyPermissionCancelled();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                openAppSettings();
                break;
        }
    }
}
