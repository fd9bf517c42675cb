/*
 * Permission dialog variant whose DialogInterface handler treats only the positive button as
 * acceptance. It adds an extra message chosen by a request code in the host intent.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.content.DialogInterface;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class PermissionNeededDialogFragment extends PermissionDialogFragment {

    private static final String logTag = PermissionNeededDialogFragment.class.getSimpleName();

    @Override
    protected String getExtraMessage() {
        // request code 10014 gets no extra message
        if (getActivity().getIntent().getIntExtra(getString(R.string.location_request_code), 1) != 10014) {
            return StringFormatter.format("", new String[]{userName});
        }
        return "";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Logger.debug(logTag, "Positive button clicked");
                notifyPermissionAccepted();
                break;
        }
    }
}
