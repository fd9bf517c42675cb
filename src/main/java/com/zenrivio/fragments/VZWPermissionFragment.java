/*
 * A step in a task flow that checks the phone-state permission and either finishes the step or
 * guides the user to grant it. onWirelessFlow first runs the flow initialisation if the settings
 * report it has not run yet. With the permission, it marks the check done, may request
 * READ_PHONE_NUMBERS, cancels the phone notification, sends permission attributes and calls
 * notifyFinished. Without it, it sends the attributes and, after a delay, opens the permission
 * guide for result 10005. onActivityResult then finishes the activity on abort, finishes the step
 * if the permission was granted, or on denial records it, posts a notification and moves to the
 * main screen.
 */
package com.zenrivio.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.elmetor.analytics.api.Track;
import com.zenrivio.activities.UpgradeBaseActivity;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.VerizonInit;
import com.zenrivio.verizon.notifications.PhoneNotification;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.SettingsStore;

public class VZWPermissionFragment extends VerizonTaskFragment {

    private static final String TAG = VZWPermissionFragment.class.getSimpleName();

    @Override
    public void onWirelessFlow() {
        boolean isPhonePermissionPresent = PermissionUtils.hasPhoneStatePermission( getActivity());
        Logger.debug(TAG, "isPhonePermissionPresent = " + isPhonePermissionPresent);
        // Initialisation runs only while the settings report the flow as not yet initialised.
        if (!VerizonSettings.getInstance(getActivity()).isVerizonFlowInitialised()) {
            VerizonInit.init(getActivity());
            VerizonSettings.getInstance(getActivity()).initVerizonFlow();
        }
        if (isPhonePermissionPresent) {
            SettingsStore.getInstance(getActivity()).setPhonePermissionChecked(true);
            requestPhoneNumbersPermission();
            cancelPhoneNotification();
            sendPermissionAttributes();
            notifyFinished();
        } else {
                sendPermissionAttributes();
                launchPermissionGuide();
        }
    }

    protected void launchPermissionGuide() {
        TaskRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have lost its activity during the delay; in that case the guide
                // is not opened.
                if (getActivity() == null) {
                    return;
                }
                Intent consolidatedPermissionsGuideIntent = new Intent(getActivity(),
                        ConsolidatedPermissionsGuideActivity.class);
                consolidatedPermissionsGuideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This request code must match the check in onActivityResult.
                startActivityForResult(consolidatedPermissionsGuideIntent, 10005);
            }
        }, 2000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "requestCode = " + requestCode);
        if (requestCode == 10005) {
            // Abort counts only when the extra is present and true; null data or a missing extra
            // means no abort.
            boolean abort = data != null && data.hasExtra("permission_abort") && data.getBooleanExtra("permission_abort", false);
            if (abort)
            {
                getActivity().finish();
                return;
            }
            if (PermissionUtils.hasPhoneStatePermission(getActivity())) {
                Logger.debug(TAG, "Phone permission granted. Calling handleMDNStates");
                sendPermissionAttributes();
                SettingsStore.getInstance(getActivity()).setPhonePermissionChecked(true);
                notifyFinished();
            } else {
                Logger.debug(TAG, "Phone permission denied");
                // The check is marked done in both outcomes; only the denial path also stores the
                // permission as not granted.
                SettingsStore.getInstance(getActivity()).setPhonePermissionChecked(true);
                VerizonSettings.getInstance(getActivity()).setPhonePermissionGranted(false);
                showPermissionNotification();
                launchMainScreen();
            }
        }
    }

    private void requestPhoneNumbersPermission() {
        // READ_PHONE_NUMBERS is requested only on Android R and later, and only when phone state
        // is granted but phone numbers is not; nothing here handles the result for request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) &&
                    !PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_NUMBERS)) {
                 ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_NUMBERS}, 1);
            }
        }
    }

    private void cancelPhoneNotification() {
        Logger.debug(TAG, "Phone permission present. Cancel notification");
        new PhoneNotification(getContext()).cancel();
    }

    private void sendPermissionAttributes() {
        // Runs on a background executor and records each permission as the string "true" or
        // "false" in the DefaultDataSet user attributes.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Track.userAttribute()
                        .dataSet("DefaultDataSet")
                        .add("has_permission_read_phone_state", PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                                ? "true" : "false")
                        .add("has_permission_read_privileged_phone_state", PermissionUtils.hasPermission(getActivity(), "android.permission.READ_PRIVILEGED_PHONE_STATE")
                                ? "true" : "false")
                        .finish();
            }
        });
    }

    private void showPermissionNotification() {
        Logger.debug(TAG, "Show request phone permission notification");
        new PhoneNotification(getActivity()).show();
    }

    /**
     * Starts the licensed services before leaving for the main screen.
     */
    private void launchMainScreen() {
        Logger.debug(TAG, "Launching main screen and starting MMSServices");
        LicenseManager.getInstance(getActivity()).startServices();
        finishToMain();
    }

    /**
     * Finishing the host activity after the launch means Back does not return to this flow.
     */
    private void finishToMain() {
        UpgradeBaseActivity.launchMainScreen(getActivity());
        getActivity().finish();
    }
}
