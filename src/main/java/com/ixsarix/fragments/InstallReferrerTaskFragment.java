/*
 * Runs the Play install referrer lookup as a fragment task. execute() first checks a persisted
 * flag in SettingsStore and finishes at once when it is set. Otherwise it opens an
 * InstallReferrerClient connection and waits for the asynchronous setup callback. A non-empty
 * referrer is handed to GPReferrerHandler through a queued Intent, and the flag is persisted so
 * later runs skip the lookup. An unsupported device also sets the flag. Other failures show a
 * non-cancelable dialog whose button exits the app, and isActive() guards the callbacks because
 * they can arrive after the fragment is detached.
 */
package com.ixsarix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

public class InstallReferrerTaskFragment extends TaskFragment implements DialogInterface.OnClickListener {

    public static final String TAG = InstallReferrerTaskFragment.class.getName();
    /**
     * Kept so the error dialog can be dismissed from onDestroy() or from its own click; it stays
     * null until showErrorDialog() runs while attached.
     */
    private AlertDialogCompat dialog;

    @Override
    public void execute() {
        // The flag is written only after a referrer is queued or on an unsupported device, so an
        // empty referrer, a disconnect or an error leads to another lookup on the next run.
        if(SettingsStore.getInstance(getActivity()).isInstallReferrerHandled()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "execute persisted ");
            }
            finishTask();
        } else {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getActivity()).build();
            // The listener callbacks run after execute() has returned, possibly once the fragment
            // is detached, which is why each one checks isActive() before touching the activity.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (isActive()) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "onInstallReferrerSetupFinished responseCode : " + responseCode);
                        }
                        switch (responseCode) {
                            // Code 0 is the client's OK response; the referrer is read only in
                            // this branch because the connection is usable only after a successful
                            // setup.
                            case 0:
                                // Connection established.
                                try {
                                    // Starts empty so that a null ReferrerDetails falls into the
                                    // same branch as an empty referrer string.
                                    String referrer = "";
                                    ReferrerDetails response = referrerClient.getInstallReferrer();
                                    if (response != null) {
                                        referrer = response.getInstallReferrer();
                                    }
                                    // A null response or empty referrer queues nothing. The
                                    // task is finished and the flag stays unset.
                                    if (!TextUtils.isEmpty(referrer)) {
                                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                            Logger.debug(TAG, "onInstallReferrerSetupFinished getInstallReferrer : " + referrer);
                                        }
                                        // getActivity() is needed below for the Intent, the
                                        // enqueue call and SettingsStore.
                                        if (isActive()) {
                                            Intent serviceIntent = new Intent(getActivity(), GPReferrerHandler.class);
                                            serviceIntent.putExtra("referrer", referrer);
                                            GPReferrerHandler.enqueue(getActivity(), serviceIntent);
                                            referrerClient.endConnection();
                                            // Persisting after the hand-off makes the next
                                            // execute() return early through the flag check at the
                                            // top.
                                            SettingsStore.getInstance(getActivity()).setInstallReferrerHandled(true);
                                            finishTask();
                                        }
                                    } else {
                                        referrerClient.endConnection();
                                        finishTask();
                                    }
                                } catch (RemoteException e) {
                                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                        Logger.debug(TAG, "Remote Exception : " + e.getMessage());
                                    }
                                    showErrorDialog();
                                }
                                break;
                            // Code 2 is FEATURE_NOT_SUPPORTED; marking it handled stops repeated
                            // attempts on a device that can never return a referrer.
                            case 2:
                                // Install referrer is not supported on this device.
                                if (isActive()) {
                                    SettingsStore.getInstance(getActivity()).setInstallReferrerHandled(true);
                                    finishTask();
                                }
                                break;
                            // Any other response code ends in the error dialog rather than
                            // finishing the task, so the flow stops there until the user exits.
                            default:
                                showErrorDialog();
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    if(isActive()) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "onInstallReferrerServiceDisconnected ");
                        }
                        finishTask();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when detached. Otherwise the dialog cannot be cancelled, which leaves its OK
     * button, wired to this fragment's onClick(), as the only way out.
     */
    private void showErrorDialog() {
        if (!isActive()) return;
        dialog = new AlertDialogCompat.AlertDialogBuilder(getActivity())
                .setCancelable(false)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.something_went_wrong))
                .setPositiveButton(R.string.ok_string, 1, this)
                .show();

    }
    /**
     * Finishes every activity matched by ActivitySelectors.Any, then kills the current process.
     */
    private void exitApp()
    {
        new ActivityStackLauncher(getActivity()).finishActivities(ActivitySelectors.Any);
        Process.killProcess(Process.myPid());
    }

    /**
     * The null and isShowing checks make this callable twice, first from onClick() and later from
     * onDestroy().
     */
    private void dismissErrorDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        dismissErrorDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissErrorDialog();
        exitApp();
    }

    /**
     * Both checks are needed because getString(), SettingsStore and the dialog builder all require
     * an attached fragment with a live activity.
     */
    private boolean isActive() {
        return (isAdded() && getActivity() != null);
    }
}
