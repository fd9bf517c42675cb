/*
 * Theft protection tile that enrolls the user in the service and then opens its activation page in
 * the in-app web view. takeAction logs the selection and calls enrollToCsid, which reads the
 * stored status. Statuses -1, 0 and 1 subscribe an observer to the view model's enroll response,
 * and other statuses go straight to handleCsidStatus. The observer handles one emission and then
 * removes itself, so csidObserver holds at most one live subscription. handleCsidStatus re-reads
 * the stored status. Status 2 opens the stored activation URL, and status 5 shows a dialog that
 * cannot be cancelled, whose OK button leads to the dashboard.
 */
package com.zenrivio.activities.identity.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.fragment.toolkit.FeatureStatus;
import com.zenrivio.identity.data.network.response.EnrollResponse;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class PersonalInfoTheftProtectionTileFragment extends TileFeatureFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = PersonalInfoTheftProtectionTileFragment.class.getSimpleName();

    private AlertDialogCompat alertDialog;

    /**
     * The view model is scoped to this fragment, so it lives as long as the fragment's
     * ViewModelStore.
     */
    private IdentityViewModel viewModel;

    /**
     * The current subscription is kept in this field so that stopObserving can remove exactly this
     * observer.
     */
    private Observer<NetworkResponse<EnrollResponse>> csidObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(IdentityViewModel.class);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.personal_info_theft_protection);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_personal_info;
    }

    @Override
    public String getFeatureUri(Context context) {
        return null;
    }

    @Override
    public String getTargetIntent(Context context) {
        return null;
    }

    @Override
    protected void bindView(View view, FeatureStatus.Status holder) {
        super.bindView(view, holder);
        VZWTextView desc = view.findViewById(R.id.tile_desc);
        desc.setText(R.string.personal_info_theft_protection_desc);
        desc.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean takeAction() {
        logFeatureSelected();
        enrollToCsid();
        return super.takeAction();
    }

    private void enrollToCsid() {
        int csidStatusCode = IdentityStorage.getInstance(getActivity()).getCsidStatus();
        Logger.log(TAG, "csidStatusCode = " + csidStatusCode);

        // A new observer is made on every tap. The one stored before in csidObserver is removed
        // first.
        if (csidObserver != null) {
            stopObserving();
        }
        csidObserver = new Observer<NetworkResponse<EnrollResponse>>() {

            @Override
            public void onChanged(NetworkResponse<EnrollResponse> enrollResponseNetworkResponse) {
                handleResponse(enrollResponseNetworkResponse);
            }

            public void handleResponse(NetworkResponse<EnrollResponse> service) {
                // After a SUCCESS, an ERROR or any other status, the code falls through to
                // stopObserving. Even an emission that is neither success nor error ends the
                // subscription.
                switch (service.getStatus()) {
                    case SUCCESS:
                        // Only status code 1000 counts as success. Any other code is passed as
                        // text to the error screen, so 1002, for example, becomes "1002".
                        if (service.getData().getStatusCode() == 1000) {
                            Logger.log(TAG, "enroll to csid is successful");
                            handleCsidStatus();
                        } else {
                            logEnrollEvent("Failure");
                            showEnrollError(service.getData().getStatusCode().toString());
                        }
                        break;
                    case ERROR:
                        logEnrollEvent("Failure");
                        showEnrollError(service.getMessage());
                        break;
                    default:
                        break;
                }
                // The observer removes itself here so that a later value from the same response
                // does not repeat the handling or open a second screen.
                stopObserving();
            }
        };

        // Statuses -1, 0 and 1 still need the enrollment call
        switch (csidStatusCode) {
            case -1:
            case 0:
            case 1:
                Logger.log(TAG, "enroll to csid called");
                logEnrollEvent("Initiated");
                // Observing with this fragment as the lifecycle owner delivers values only while
                // it is at least started and removes the observer when it is destroyed. A value
                // the response already holds is delivered to the new observer.
                viewModel.getEnrollResponse().observe(this, csidObserver);
                break;
            // Statuses such as 2 or 5 need no enrollment call and are handled at once.
            default:
                handleCsidStatus();
                break;
        }
    }

    private void stopObserving() {
        viewModel.getEnrollResponse().removeObserver(csidObserver);
    }


    /**
     * The status is read again from storage rather than from the response. Values other than 2 and
     * 5 do nothing. The success event is logged after the web view has been started.
     */
    private void handleCsidStatus() {
        int csidStatusCode = IdentityStorage.getInstance(getActivity()).getCsidStatus();
        switch (csidStatusCode) {
            case 2:
                AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.IDTP_CONTINUE_LOGIN,
                        null, null, TAG);
                openEmailLogin();
                logEnrollEvent("Success");
                break;
            case 5:
                showError();
                break;
        }
    }


    private void openEmailLogin() {
        String emailLoginUrl = IdentityStorage.getInstance(getActivity().getApplicationContext()).getCsidActivationUrl();
        // A null or empty activation URL opens nothing, and the tap ends silently.
        if (!TextUtils.isEmpty(emailLoginUrl))
            openWebView(emailLoginUrl);
    }


    /**
     * VZWWebViewActivity reads these extras: "url" is loaded, "title" fills the toolbar, and the
     * trigger extra makes its back press open the identity components screen.
     */
    private void openWebView(String url) {
        Intent intent = QuaveVexIntents.IN_APP_WEB_VIEW
                .getIntentObj(getActivity().getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(getString(R.string.identity_overview_trigger_action), getString(R.string.identity_overview_page));
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.personal_info_theft_protection));
        startActivity(intent);
    }

    private void showEnrollError(String serviceErr) {
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY
                .getIntentObj(getActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // From the ERROR branch, this value is the response message rather than a numeric code.
        intent.putExtra("enroll_error_code", serviceErr);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Error in enroll to csid api, show error screen");
        }
        startActivity(intent);
    }

    private void logEnrollEvent(final String eventStatus) {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.IDTP_USER_ENROLL, null,
                eventStatus, "Identity_Enrollment_IDTP_Home_Screen");
    }

    private void logFeatureSelected() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.CSID_FEATURE_SELECTED, null, null,
                "Identity_Enrollment_IDTP_Home_Screen");
    }

    /**
     * This follows the same rule as the dialog in the email tile. The text applies only when the
     * dialog is first built, and a cached dialog is shown again as it is.
     */
    public void showDialog3(final String title, final String message,
                            DialogInterface.OnClickListener l) {
        if (null == alertDialog) {
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                    getActivity());
            builder.setMessage(message).setTitle(title)
                    .setButton(android.R.string.ok, 1,
                            l)
                    .setCancelable(false);
            alertDialog = builder.create();
        }

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    public void dismissDialog3() {
        if (null != alertDialog) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    private void showError() {
        showDialog3(getString(R.string.app_name), getString(R.string.something_went_wrong), this);
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    /**
     * OK dismisses the dialog and clears it so a later error builds a new one, then returns to the
     * dashboard.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissDialog3();
        openDashboard();
    }

    private void openDashboard() {
        startActivity(IntentFactory.createIntent(getActivity().getApplicationContext(),
                "mcafee.vzwmms.intent.action.dashboard").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }
}
