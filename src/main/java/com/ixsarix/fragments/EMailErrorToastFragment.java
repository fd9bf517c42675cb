/*
 * Reads the "UserEmailError" string from SettingsStore and maps it to a
 * UserUpdateCommand.UserUpdateError constant. It shows the duplicate or invalid e-mail toast for
 * the two matching values and nothing for any other.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;

/**
 * Shows a toast for the stored e-mail update error when first created.
 */
public class EMailErrorToastFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the fragment is re-created from saved state, so a configuration change does
        // not show the toast again.
        if (savedInstanceState == null) {
            Context appCtx = getActivity().getApplicationContext();
            switch (getUserUpdateError()) {
                case DuplicateEmail: {
                    DialogUtils.showToast(appCtx, Constants.ToastID.EMAIL_DUPLICATE);
                }
                break;

                case InvalidEmail: {
                    DialogUtils.showToast(appCtx, Constants.ToastID.EMAIL_INVALID);
                }
                break;

                // Every other constant, None included, shows no toast.
                default:
                    break;
            }
        }
    }

    private UserUpdateCommand.UserUpdateError getUserUpdateError() {
        UserUpdateCommand.UserUpdateError error;
        
        SettingsStore settings = SettingsStore.getInstance(getActivity().getApplicationContext());
        // valueOf throws for a missing or unrecognised stored name; the catch turns any such
        // failure into None, so onCreate never sees an exception.
        try {
            error = UserUpdateCommand.UserUpdateError.valueOf
                    (settings.getString("UserEmailError", ""));
        } catch (Exception e) {
            error = UserUpdateCommand.UserUpdateError.None;
        }
        
        return error;
    }
    
}
