/*
 * Refreshes the subscription from the server, but only when the app is activated, onboarding is
 * not running and required permissions are granted; otherwise the task finishes at once. The
 * request runs on a background thread and a successful response stores the package id. When the
 * returned sub-type is 0 or differs from the local license type, the renewal flag and accelerator
 * mode are cleared and an active VPN may be disconnected. finishSubscriptionCheck then posts to
 * the main thread to reconnect a still-flagged VPN, dismiss the progress dialog and call
 * notifyFinished.
 */
package com.zenrivio.fragments;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.debug.Tracer;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.models.GetVZSecureSubscriptionResponse;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.ui.VpnDialog;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;

import org.json.JSONException;

public class VZSecureGetSubscriptionFragment extends TaskFragment {

    private static final String TAG = VZSecureGetSubscriptionFragment.class.getSimpleName();
    /**
     * Guards against a second concurrent fetch; it is set before the background work starts.
     */
    private boolean inProgress = false;
    private IdentityProgressDialog loadingDialog;
    /**
     * Written on the background thread and read later on the main thread in
     * finishSubscriptionCheck; it stays false unless the sub-type block runs.
     */
    private boolean wasVpnConnected;

    @Override
    public void execute() {

        final Context context = getActivity();
        boolean isActivated = RegistrationStorage.getInstance(context).isActivated();
        boolean isOOBEStarted = VerizonSettings.getInstance(context).isOobeStarted();
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.debug(TAG, "isActivated = " + isActivated + " isOOBEStarted = " + isOOBEStarted);
        }
        // Any one of these conditions ends the task without a request: onboarding started, install
        // not activated, or permissions missing.
        if (isOOBEStarted || !isActivated || !PermissionUtils.hasRequiredPermissions(context)) {
            notifyFinished();
        } else {
            fetchSubscription();
        }
    }

    public boolean getInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    private void fetchSubscription() {

        // A repeat call while a fetch is running only shows the progress dialog.
        if (getInProgress()) {
            showIdentityDialog();
            return;
        }
        setInProgress(true);

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = getActivity();
                    GetVZSecureSubscriptionResponse response = LaunchIntents.getSubscription(context);

                    if (response != null && response.isTransactionSuccessful()) {
                        String packageId = String.valueOf(response.getPackageId());
                        SettingsStore.getInstance(context).setSubscriptionPackageId(packageId);
                        if (Tracer.isLoggable(TAG, 3)) {
                            Tracer.debug(TAG, " Current SubType Package Id for analytics: " + packageId);
                        }

                        int responseSubType = response.getSubType();
                        int currentSubType = new LicenseManager(context).getLicenseType();

                        if (Tracer.isLoggable(TAG, 3)) {
                            Tracer.debug(TAG, "GetSubscription Response SubType: " + responseSubType + " Current SubType: " + currentSubType);
                        }

                        // Example: a response sub-type of 0 with local type 1 enters this block,
                        // and so does 2 with local 1, which also disconnects an active VPN. A
                        // response of 1 with local 1 skips it.
                        if (responseSubType == 0 || responseSubType != currentSubType) {
                            RegistrationStorage.getInstance(context).setRenewalFlag(false);
                            SettingsStore.getInstance(context).setAcceleratorMode(false);
                            wasVpnConnected = VpnManager.getInstance(context).isVpnActive();
                            // Disconnect the VPN when the subscription type changes to 0 or 2.
                            if (wasVpnConnected && (responseSubType == 0 || responseSubType == 2)) {
                                disconnectVpn();
                                // Cleared so the main-thread step does not reconnect the VPN just
                                // dropped here.
                                wasVpnConnected = false;
                            }
                        }
                    } else {
                        finishSubscriptionCheck();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (Tracer.isLoggable(TAG, 3)) {
                        Tracer.debug(TAG, "GetSubscription Failed JSONException: " + e.getMessage());
                    }
                } catch (Exception e) {
                    if (Tracer.isLoggable(TAG, 3)) {
                        Tracer.debug(TAG, "GetSubscription Failed Exception" + e.getMessage());
                    }
                } finally {
                    // The finally block hands control back to the main thread after success or any
                    // exception.
                    finishSubscriptionCheck();
                }
            }
        });

    }


    private void showIdentityDialog() {
        // Created on first use and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new IdentityProgressDialog(getActivity());
        }
        loadingDialog.show();
    }

    private void dismissIdentityDialog() {
        // Does nothing when no dialog exists or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void finishSubscriptionCheck() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // Reconnect the VPN if it was connected before the subscription check.
                if (wasVpnConnected && MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity())) {
                    // Reconnection also requires the ESAFE_WIFI component to be enabled.
                    reconnectVpn();
                }
                dismissIdentityDialog();
                // notifyFinished runs last on the main thread, after the dialog is dismissed.
                notifyFinished();
            }
        });
    }

    /**
     * Reconnects the VPN.
     */
    private void reconnectVpn() {
        // Reconnecting means a disconnect and then a connect through a new VpnDialog. The
        // disconnect is skipped when the fragment has no activity, but connect is still called.
        VpnDialog vpnDialog = new VpnDialog();
        FragmentActivity activity = getActivity();
        if (null != activity) {
            vpnDialog.disconnect(activity);
        }
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.debug(TAG, "Reconnecting VPN...");
        }
        vpnDialog.connect(getActivity());
    }

    /**
     * Disconnects the VPN.
     */
    private void disconnectVpn() {
        VpnDialog vpnDialog = new VpnDialog();
        FragmentActivity activity = getActivity();
        // Nothing happens when the fragment has no activity to pass.
        if (null != activity) {
            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.debug(TAG, "Disconnecting VPN...");
            }
            vpnDialog.disconnect(activity);
        }
    }
}
