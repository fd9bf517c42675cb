/*
 * Checks identity enrollment status for a registered user and then routes to the next screen.
 * runTask opens a progress dialog, asks the view model to enroll, and observes the result. A
 * successful response stores the service status and email. Depending on storage, it then either
 * finishes or calls showWhatsNewOrFinish, which runs on the TaskRunner and opens the enrollment
 * screen, an upgrade, or the main screen. Failures, and unregistered or unlicensed users, finish
 * the task without blocking. onActivityResult picks main screen or setup flow once the upgrade
 * path returns.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zenrivio.activities.UpgradeBaseActivity;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.identity.data.model.response.ApiResponse;
import com.zenrivio.identity.idtp.IdtpEnrollmentStatus;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class GetIdentityStatusTaskFragment extends TaskFragment {
    private IdentityProgressDialog progressDialog;
    private static final String TAG = GetIdentityStatusTaskFragment.class.getSimpleName();
    /**
     * -1 means the status is unknown or the request failed. showWhatsNewOrFinish opens the
     * enrollment screen only for the values 1, 2 or 6.
     */
    private int enrollStatus = -1;
    private Intent whatsNewIntent;
    private String whatsNewEmail;

    @Override
    public void runTask() {
        final Activity activityObj = getActivity();
        final IdentityStorage storage = IdentityStorage.getInstance(activityObj);
        // With no host activity, nothing can be shown, so the task reports itself finished at
        // once.
        if (activityObj == null) {
            notifyFinished();
            return;
        }
        if (PreferenceReader.getBoolean(activityObj, "user_registered")
                && (new LicenseManager(activityObj)).isFeatureEnabled(activityObj.getString(R.string.feature_idtp))) {
            showProgress();
            Logger.log(TAG, "get enroll status for Identity feature");
            // The view model is scoped to this fragment, and the fragment is also the lifecycle
            // owner, so emissions stop when the fragment is destroyed.
            IdentityViewModel viewModel = new ViewModelProvider(GetIdentityStatusTaskFragment.this).get(IdentityViewModel.class);
            // The returned LiveData may emit more than once. Only SUCCESS and ERROR end the task,
            // and the dialog stays up until one of them arrives.
            viewModel.enroll("", "").observe(GetIdentityStatusTaskFragment.this, new Observer<NetworkResponse<ApiResponse>>() {
                @Override
                public void onChanged(NetworkResponse<ApiResponse> apiResponseNetworkResponse) {
                    handleEnrollResponse(apiResponseNetworkResponse);
                }

                public void handleEnrollResponse(NetworkResponse<ApiResponse> response) {
                    switch (response.getStatus()) {
                        case SUCCESS:
                            ApiResponse apiResponse = response.getData();
                            if (apiResponse != null && apiResponse.isSuccess()) {
                                // The status read for the "DW" service is persisted as the flow
                                // status and also kept in enrollStatus for the later routing
                                // decision.
                                enrollStatus = apiResponse.getServiceStatus("DW");
                                storage.setFlowStatus(enrollStatus);
                                whatsNewEmail = apiResponse.getEmail();
                                Logger.log(TAG, "get enroll status success");
                                // In this branch the progress dialog is left showing, and
                                // showWhatsNewOrFinish hides it once it has decided where to go.
                                if (IdentityStorage.getInstance(activityObj).shouldShowWhatsNew()) {
                                    showWhatsNewOrFinish();
                                } else {
                                    hideProgress();
                                    notifyFinished();
                                }
                            } else {
                                // A response that is delivered but not successful is treated like
                                // ERROR, so the user can continue with an unknown status.
                                Logger.log(TAG, "get enroll status failed, set status to -1 dont stop user");
                                enrollStatus = -1;
                                hideProgress();
                                notifyFinished();
                            }
                            break;

                        case ERROR:
                            Logger.log(TAG, "get enroll status failed, set status to -1 dont stop user");
                            enrollStatus = -1;
                            hideProgress();
                            notifyFinished();
                            break;

                        // Any other status is ignored, and the observer waits for the next
                        // emission.
                        default:
                            break;
                    }
                }
            });

        } else {
            // When the user is not registered or the feature is off, the stored status is reset to
            // NO_STATUS and the email is cleared, so later readers see no enrollment. hideProgress
            // does nothing here because no dialog was created.
            storage.setIdtpStatus(IdtpEnrollmentStatus.IdtpStatus.NO_STATUS.getStatusCode());
            storage.setEnrolledEmail("");
            hideProgress();
            notifyFinished();
        }
    }

    private void showWhatsNewOrFinish() {
        // The runnable runs later on the TaskRunner, so it fetches the activity again instead of
        // using one captured earlier.
        final Runnable postActivityResultRunnable = new Runnable() {
            public void run() {
                final FragmentActivity activity = getActivity();

                if (activity != null) {
                    if (enrollStatus == 1 || enrollStatus == 2 || enrollStatus == 6) {
                        whatsNewIntent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(activity)
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        whatsNewIntent.putExtra("whats_new_email", whatsNewEmail);
                        whatsNewIntent.putExtra(getString(R.string.last_trigger_action), getString(R.string.registration));

                        // After a 2000 ms delay the activity is fetched once more. If it is gone,
                        // the task finishes. Otherwise the enrollment screen starts and the host
                        // activity is closed instead of calling notifyFinished.
                        TaskRunner.postDelayed(new Runnable() {
                            public void run() {
                                final FragmentActivity current = getActivity();
                                if (current == null) {
                                    hideProgress();
                                    notifyFinished();
                                    return;
                                }
                                current.startActivity(whatsNewIntent);
                                hideProgress();
                                current.finish();
                            }
                        }, 2000L);

                        Logger.log(TAG, "show what new screen");
                    } else {
                        // When startUpgrade returns true, this runnable does nothing more and the
                        // dialog stays showing. When it returns false, the main screen opens and
                        // the host closes.
                        if (!(UpgradeBaseActivity.startUpgrade(null, GetIdentityStatusTaskFragment.this))) {
                            UpgradeBaseActivity.launchMainScreen(getActivity());
                            hideProgress();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            Logger.log(TAG, "no need to show what new screen finish");
                        }
                    }
                } else {
                    // The activity went away before the posted work ran, so the task simply ends.
                    notifyFinished();
                }
            }
        };

        TaskRunner.post(postActivityResultRunnable);
    }

    /**
     * The dialog is created once, on first use, and reused for later shows.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new IdentityProgressDialog(getActivity());
        }

        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If handleUpgradeResult does not consume the result, an activated device with setup
        // complete goes to the main screen. Any other device goes to the setup flow.
        if (!(UpgradeBaseActivity.handleUpgradeResult(this, requestCode, resultCode, data))) {
            if (SettingsStore.getInstance(getActivity()).isActivated()
                    && SettingsStore.getInstance(getActivity()).isSetupComplete()) {
                UpgradeBaseActivity.launchMainScreen(getActivity());

                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                UpgradeBaseActivity.launchSetupFlow(getActivity());
            }
        }
    }
}
