/*
 * Runs the MDN step of the wireless flow. It first makes sure the flow setup has run once. It then
 * either starts a background MDN check or finishes at once. The check runs only with phone-state
 * permission, and only when the license is in the wireless flow or settings allow MDN checks.
 * After the check returns, notifyFinished is called on the background thread.
 */
package com.zenrivio.fragments;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.license.LicenseState;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.VerizonInit;
import com.zenrivio.verizon.mdn.MdnChecker;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.SettingsStore;

public class VZWMDNStatesTaskFragment extends VerizonTaskFragment {

    private static final String TAG = VZWMDNStatesTaskFragment.class.getSimpleName();

    @Override
    public void onWirelessFlow() {
        boolean isPhoneStatePermissionPresent = PermissionUtils.hasPhoneStatePermission(getActivity());
        Logger.debug(TAG, "isPhoneStatePermissionPresent = " + isPhoneStatePermissionPresent);
        // Flow setup runs only while the initialised flag is unset.
        if (!VerizonSettings.getInstance(getActivity()).isVerizonFlowInitialised()) {
            VerizonInit.init(getActivity());
            VerizonSettings.getInstance(getActivity()).initVerizonFlow();
        }
        if (isPhoneStatePermissionPresent && isMdnCheckEnabled()) {
            startMdnCheck();
        } else {
            notifyFinished();
        }
    }

    protected boolean isMdnCheckEnabled() {
        return LicenseState.isWirelessFlow(getActivity()) ||
                SettingsStore.getInstance(getActivity()).isMdnCheckAllowed();
    }

    private void startMdnCheck() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The resolved MDN is only logged here; MdnChecker runs the actual check.
                String mdnNumber = MdnResolver.getMdn(getActivity());
                Logger.debug(TAG, "mdnNumber = " + mdnNumber);
                checkMdnChanged();
                notifyFinished();
            }
        });
    }

    private void checkMdnChanged() {
        Logger.debug(TAG, "Checking MDN changed or not");
        new MdnChecker(getContext()).runMdnCheck(false);
    }
}
