/*
 * Drives a dashboard tile for identity protection: bindView styles the tile from the feature
 * status and the stored enrollment state, and takeAction either starts the identity flow or, when
 * the feature is off, opens the upgrade screen. The identity flow shows a progress dialog and then
 * takes one of two paths. If a primary email sync is pending, it fetches vault assets, adds the
 * email if it is absent and updates the preferred email in the settings store. Otherwise it
 * observes the enroll call and routes on the stored enrollment state. Outcomes open another
 * activity, an error screen or a dialog whose button returns to the dashboard, and they hide the
 * progress dialog along the way. The three view models and the presenter are created in onCreate
 * and are used by every later step.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.elmetor.analytics.api.Track;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.FeatureStatus;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.identity.data.model.response.ApiResponse;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.identity.ui.data.DWMServiceStatus;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel;
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel;
import com.zenrivio.identity.ui.viewmodel.VaultViewModel;
import com.zenrivio.identity.utils.storage.FlowTriggerResolver;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.partner.web.models.TransactionResult;
import com.zenrivio.partner.web.ui.WebCommListener;
import com.zenrivio.partner.web.ui.WebCommPresenter;
import com.zenrivio.sdk.dws.vault.VaultService;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.widget.ImageView;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.ArrayList;

/**
 * Implements the dialog click listener so that error dialogs shown through the presenter call back
 * into onClick. The WebCommListener callbacks are empty and process returns null.
 */
public class VZWIDTPTileFragment extends TileFeatureFragment implements DialogInterface.OnClickListener, WebCommListener {
    private static final String tag = VZWIDTPTileFragment.class.getSimpleName();
    /**
     * Created in onCreate with this fragment as its listener; showDialog4 and onClick check it for
     * null before use.
     */
    private WebCommPresenter webDialogHelper;
    private VZWTextView titleView;
    private LinearLayout tileLayout;
    /**
     * Built on the first showProgress call and reused afterwards; hideProgress tolerates it still
     * being null.
     */
    private IdentityProgressDialog progressDialog;
    private IdentityViewModel identityViewModel;
    private VaultViewModel emailViewModel;
    private SettingsStoreViewModel settingsViewModel;
    /**
     * Kept in a field so removeEnrollObserver can detach it; each observeEnrollStatus call
     * replaces it with a new observer.
     */
    private Observer<NetworkResponse<ApiResponse>> statusObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each ViewModel is scoped to this fragment, and the LiveData observers below also use the
        // fragment, not its view, as lifecycle owner.
        identityViewModel = new ViewModelProvider(this).get(IdentityViewModel.class);
        emailViewModel = new ViewModelProvider(this).get(VaultViewModel.class);
        settingsViewModel = new ViewModelProvider(this).get(SettingsStoreViewModel.class);
        // The presenter is bound to whatever host activity getActivity returns at creation time.
        webDialogHelper = new WebCommPresenter(getActivity(), this);
    }

    @Override
    public String getFeatureUri(Context context) {
        return getString(R.string.feature_idtp);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.idtp);
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_vs_idtp;
    }

    @Override
    public String getTargetIntent(Context context) {
        return null;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    /**
     * When the feature is enabled, the progress dialog is shown before the flow starts so that
     * later handlers can hide it. When it is disabled, the upgrade screen opens only if an upgrade
     * is possible and the identity license is not exhausted; otherwise no action is taken here.
     * The superclass result is returned in every case.
     */
    @Override
    public boolean takeAction() {
        if (isFeatureEnable()) {
            reportFeatureSelected();
            showProgress();
            observeEnrollStatus();
        } else {
            // For a disabled tile this matches the condition bindView uses to keep the tile
            // clickable, so a tap that reaches here leads to the upgrade screen.
            if(LaunchIntents.canUpgrade(getActivity()) && !LaunchIntents.isIdentityLicenseExhausted(getActivity())) {
                AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PURCHASE_DESIRED, getString(R.string.idtp_upgrade), null, null);
                // The same trigger string resource is stored in settings and also passed as an
                // intent extra.
                VerizonSettings.getInstance(getActivity()).setLastTriggerAction(getString(R.string.idtp_upgrade));
                Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity());
                // SINGLE_TOP reuses the post-registration activity if it is already on top instead
                // of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.idtp_upgrade));
                startActivity(intent);
                // Records that the upgrade, purchase and upsell flows were started, after the
                // launch has been requested.
                VerizonSettings.getInstance(getActivity()).setUpgradeInitiated(true);
                VerizonSettings.getInstance(getActivity()).setPurchaseInitiated(true);
                VerizonSettings.getInstance(getActivity()).setUpsellInitiated(true);
                reportEvent();
            }
        }
        return super.takeAction();
    }

    private void reportFeatureSelected() {
        // Only the last argument, a dashboard report label, is set for this event.
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                VZGAEvent.IDTP_FEATURE_SELECTED, null, null,
                getString(R.string.application_dashboard_report));
    }

    @Override
    protected void bindView(View view, FeatureStatus.Status state) {
        super.bindView(view, state);
        // Counts as exhausted only for a disabled tile, so an enabled tile is never styled as
        // exhausted even when the license check returns true.
        boolean isLicenseExhausted = LaunchIntents.isIdentityLicenseExhausted(getActivity()) && !state.enabled;
        // A disabled tile stays tappable when an upgrade can be offered
        boolean isFeatureLicenseActive =  !state.enabled &&
                LaunchIntents.canUpgrade(getActivity()) && !isLicenseExhausted;
        // Controls the visibility of the next view below. It is visible when the tile is enabled
        // or exhausted, and gone when an upgrade is offered or neither case applies.
        boolean hideProgress = state.enabled || isLicenseExhausted;
        boolean isEnable = state.enabled;
        titleView = view.findViewById(R.id.tile_title);
        tileLayout = view.findViewById(R.id.tile);
        // The root view is disabled for any tile that is not enabled, but clickable and focusable
        // are set separately so that the upgrade case still receives taps.
        view.setEnabled(isEnable);
        view.setClickable(isEnable ? true : isFeatureLicenseActive);
        tileLayout.setFocusable(isEnable ? true : isFeatureLicenseActive);
        tileLayout.setClickable(isEnable ? true : isFeatureLicenseActive);
        setEnableTitleAndIcon(isEnable);
        // The icon is tinted black when enabled and with the disabled text color otherwise;
        // SRC_ATOP keeps the icon's own alpha shape.
        int color = isEnable ?
                getActivity().getResources().getColor(R.color.black) : getActivity().getResources().getColor(R.color.text_disable_color);
        ((ImageView)view.findViewById(R.id.tile_icon)).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.findViewById(R.id.next).setVisibility(hideProgress ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.update_ts).setVisibility(isFeatureLicenseActive ? View.VISIBLE : View.GONE);
        // These are defaults set before the branches: the sub text is visible with the disabled
        // indicator. A disabled tile that is not exhausted keeps them.
        TextView tile_desc = view.findViewById(R.id.tile_desc);
        tile_desc.setVisibility(View.VISIBLE);
        tile_desc.setText(R.string.idtp_sub_text);
        ImageView imageView = view.findViewById(R.id.title_status_icon);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.feature_disabled_indicator);

        // Exhausted tiles show the license message and set the tile layout to not focusable and
        // not clickable, repeating values that are already false in this case.
        if (isLicenseExhausted) {
            tile_desc.setText(R.string.idtp_license_exhaust_msg);
            tileLayout.setFocusable(false);
            tileLayout.setClickable(false);
        } else if (isEnable) {
            // Only stored enrollment state 2 shows the active text and the enabled indicator; any
            // other value keeps the default text and indicator.
            int status = IdentityStorage.getInstance(getContext()).getEnrollmentState();
            if(status == 2) {
                tile_desc.setText(R.string.idtp_active_sub_text);
                imageView.setImageResource(R.drawable.feature_enabled_indicator);
            } else {
                tile_desc.setText(R.string.idtp_sub_text);
                imageView.setImageResource(R.drawable.feature_disabled_indicator);
            }
            tile_desc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both stored states are read before the observer is built. On the enroll path, the observer
     * hands each emitted status to handleEnrollResponse, which calls removeEnrollObserver after
     * whichever status it handled.
     */
    private void observeEnrollStatus() {
        int status = IdentityStorage.getInstance(getContext()).getEnrollmentState();
        int subscriptionStatus = IdentityStorage.getInstance(getContext()).getSubscriptionState();
        statusObserver = new Observer<NetworkResponse<ApiResponse>>() {
            @Override
            public void onChanged(NetworkResponse<ApiResponse> networkResponse) {
                handleEnrollResponse(networkResponse);
            }

            public void handleEnrollResponse(NetworkResponse<ApiResponse> response) {
                switch (response.getStatus()) {
                    case SUCCESS:
                        // Code 1000 is the only success code. Any other code goes to the enroll
                        // error screen as a string, so 1001 is passed as "1001".
                        if (response.getData().getCode() == 1000) {
                            Logger.log(tag, "enroll to identity is success");
                            routeByStatus();
                        } else {
                            showEnrollError(String.valueOf(response.getData().getCode()));
                        }
                        break;
                    case IN_PROGRESS:
                        showProgress();
                        break;
                    case ERROR:
                        // On ERROR the error screen receives the response message rather than a
                        // numeric code.
                        showEnrollError(response.getMessage());
                        Logger.log(tag, "get status failed, show error screen to retry");
                        break;
                }
                removeEnrollObserver();
            }
        };
        // The vault path runs only when a sync is pending and neither the enrollment state nor the
        // subscription state equals 1. For example, a pending sync with enrollment 2 and
        // subscription 0 takes the vault path, while enrollment 1 falls back to enroll.
        if (IdentityStorage.getInstance(getContext()).isPrimaryEmailSyncPending() && (status != 1) && (subscriptionStatus != 1)) {
            checkVaultAssets(IdentityStorage.getInstance(getContext()).getPrimaryEmail());
        } else {
            identityViewModel.enroll("", "").observe(this, statusObserver);
        }
    }

    private void removeEnrollObserver() {
        // Detaches statusObserver from the LiveData returned by another enroll call with the same
        // empty arguments.
        identityViewModel.enroll("", "").removeObserver(statusObserver);
    }

    /**
     * Routes on the enrollment state stored after a successful enroll. State 1 opens enrollment, 2
     * or 6 opens the identity components, 3 and 4 show a dialog with a license or subscription
     * message, and any other value shows the generic error dialog. Every branch hides progress.
     */
    private void routeByStatus() {
        int enrollStatus = IdentityStorage.getInstance(getContext()).getEnrollmentState();
        if (enrollStatus == 1) {
            openEnrollment();
        } else if (enrollStatus == 2 || enrollStatus == 6) {
            openIdentityComponents();
        } else if (enrollStatus == 3) {
            showDialog4(getString(R.string.app_name), getString(R.string.idtp_no_license_text));
        } else if (enrollStatus == 4) {
            showDialog4(getString(R.string.app_name), getString(R.string.idtp_no_subscription_text));
        } else {
            showGenericError();
        }
    }

    private void showGenericError() {
        // hideProgress runs again inside showDialog4; because it checks isShowing, the second call
        // does nothing.
        hideProgress();
        showDialog4(getString(R.string.app_name), getString(R.string.something_went_wrong));
    }

    /**
     * The dialog uses this fragment as its click listener, so its button leads to onClick and then
     * to the dashboard. Without a presenter, this method only hides progress.
     */
    private void showDialog4(String
                                      title, String message) {
        hideProgress();
        if (webDialogHelper != null) {
            webDialogHelper.showDialog(title, message, this);
        }
    }

    private void openIdentityComponents() {
        hideProgress();
        Intent intent = QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(getActivity());
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the task
        // and removes the activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openEnrollment() {
        hideProgress();
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(getActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The string goes into the enroll_error_code extra and may be a response code or an error
     * message. Progress is hidden after the activity is started.
     */
    private void showEnrollError(String errorCode) {
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(getActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("enroll_error_code", errorCode);
        if(Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "Error in enroll or breach count api, show error screen");
        }
        startActivity(intent);
        hideProgress();
    }

    /**
     * Fetches the vault assets. If the view model reports the email as absent, it is added; if
     * present, the flow goes straight to updatePreferredEmail. SUCCESS with null data ends
     * handling without a further call, and only ERROR hides progress at this step.
     */
    private void checkVaultAssets(String email) {
        emailViewModel.fetchAssets().observe(this, new Observer<NetworkResponse<VaultService.GetAssetsResponse>>() {
            @Override
            public void onChanged(NetworkResponse<VaultService.GetAssetsResponse> response) {
                handleAssetsResponse(response);
            }

            public void handleAssetsResponse(NetworkResponse<VaultService.GetAssetsResponse> response) {

                switch (response.getStatus()) {
                    case SUCCESS:
                        if (response.getData() != null) {
                            if (emailViewModel.isEmailAlreadyAdded(email) == false) {
                                if (Logger.isLoggable(tag, 3)) {
                                    Logger.debug(tag, "Email is not present, add it to vault");
                                }
                                addPrimaryEmail(email);
                            } else {
                                if (Logger.isLoggable(tag, 3)) {
                                    Logger.debug(tag, "Email is already present, update settings store");
                                }
                                updatePreferredEmail(email);
                            }
                        }
                        break;
                    case IN_PROGRESS:
                        if(Logger.isLoggable(tag, 3)) {
                            Logger.debug(tag, "Get assets for this users error in progress");
                        }
                        break;
                    case ERROR:
                        if(Logger.isLoggable(tag, 3)) {
                            Logger.debug(tag, "Get assets for this users error " + response.getMessage());
                        }
                        hideProgress();
                        break;
                }
            }
        });
    }

    /**
     * A null or empty email returns without any call and only hides progress.
     */
    private void addPrimaryEmail(final String email) {
        if (TextUtils.isEmpty(email) != true) {
            // On success, the returned asset's value and public id become the stored preferred
            // email and its id, and then the settings update runs. On error, the input email
            // itself is stored as preferred and the add-email error screen opens.
            emailViewModel.addAsset(email).observe(this, new Observer<NetworkResponse<VaultService.AssetResponse>>() {
                @Override
                public void onChanged(NetworkResponse<VaultService.AssetResponse> response) {
                    handleAddEmailResponse(response);
                }

                public void handleAddEmailResponse(NetworkResponse<VaultService.AssetResponse> response) {

                    switch (response.getStatus()) {
                        case SUCCESS:
                            if (response.getData() != null) {
                                if (Logger.isLoggable(tag, 3)) {
                                    Logger.debug(tag, "Added primary email success " + response);
                                }
                                IdentityStorage.getInstance(getContext()).setPreferredEmail(response.getData().getValue());
                                IdentityStorage.getInstance(getContext()).setPreferredEmailPublicId(response.getData().getPublicId());
                                // Success is tracked with "success" as both status and message and
                                // value 1; the error branch uses "failure", the error message and
                                // 0.
                                trackEnrollEvent(email, "success", "success", 1);
                                updatePreferredEmail(email);
                            }
                            break;
                        case IN_PROGRESS:
                            if (Logger.isLoggable(tag, 3)) {
                                Logger.debug(tag, "Added primary email in progress");
                            }
                            break;
                        case ERROR:
                            if (Logger.isLoggable(tag, 3)) {
                                Logger.debug(tag, "Added primary email error " + response.getMessage());
                            }
                            trackEnrollEvent(email, "failure", response.getMessage(), 0);
                            IdentityStorage.getInstance(getContext()).setPreferredEmail(email);
                            showAddEmailError(response.getMessage());
                            // showAddEmailError already hid progress, so this call has no visible
                            // effect.
                            hideProgress();
                            break;
                    }
                }
            });
        } else {
            hideProgress();
        }
    }

    /**
     * The change is reported first, using whatever preferred email is stored at call time as the
     * old value. On the add path, that is already the value returned by the vault. The settings
     * update passes two true flags and a trigger from FlowTriggerResolver.
     */
    private void updatePreferredEmail(final String email) {
        reportEmailStatus(email);
        settingsViewModel.updatePreferredEmail(email, true, true, new FlowTriggerResolver().getTrigger(getContext())).observe(this, new Observer<DWMServiceStatus>() {
            @Override
            public void onChanged(DWMServiceStatus status) {
                handleSettingsStatus(status);
            }

            public void handleSettingsStatus(DWMServiceStatus status) {
                switch (status) {
                    case SUCCESS:
                        if(Logger.isLoggable(tag, 3)) {
                            Logger.debug(tag, "Update setting store with new mail success");
                        }
                        // The result is reported before the stored preferred email is overwritten,
                        // so the report pairs the previously stored value with the new email.
                        reportEmailStatusResult(email, "success");
                        IdentityStorage.getInstance(getContext()).setPreferredEmail(email);
                        hideProgress();
                        // Clearing the pending flag makes the next takeAction skip the vault path
                        // and go through enroll.
                        IdentityStorage.getInstance(getContext()).setPrimaryEmailSyncPending(false);
                        openIdentityComponents();
                        break;
                    case IN_PROGRESS:
                        if(Logger.isLoggable(tag, 3)) {
                            Logger.debug(tag, "Update setting store with new mail in progress");
                        }
                        break;
                    // On failure the sync flag stays pending, so the next tap takes the vault path
                    // again if both stored states still allow it.
                    case FAILURE:
                        if(Logger.isLoggable(tag, 3)) {
                            Logger.debug(tag, "Update setting store with new mail failed");
                        }
                        hideProgress();
                        reportEmailStatusResult(email, "failure");
                        break;
                }
            }
        });
    }

    /**
     * Progress is hidden before the launch, and the message goes into the edit_email_error_code
     * extra.
     */
    private void showAddEmailError(String errorCode) {
        hideProgress();
        Intent intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(getContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("edit_email_error_code", errorCode);
        if(Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "Failure in add email to vault, retry again");
        }
        startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (webDialogHelper != null) {
            webDialogHelper.dismissDialog();
        }
        openDashboard();
}

    private void openDashboard() {
        hideProgress();
        // The dashboard is built by IntentFactory from an action string with the application
        // context; CLEAR_TOP removes activities above an existing dashboard instance.
        Intent intent = IntentFactory.create(getActivity().getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Creates the dialog from the host activity on first use and reuses that same instance on
     * later calls.
     */
    @Override
    public void showProgress() {
        if (progressDialog == null) {
            Context context = getActivity();
            progressDialog = new IdentityProgressDialog(context, context.getString(R.string.cdc_progress_dialog_message));
        }
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the title view found in the most recent bindView, or null before the first bind.
     */
    public VZWTextView getTitleView() {
        return titleView;
    }

    /**
     * Sends the status through two view-model tracking calls with fixed screen names. It then sets
     * a user attribute to the numeric value as a string, "1" or "0" from the callers shown.
     */
    private void trackEnrollEvent(String email, String no , String toString, int value) {
        identityViewModel.trackEnrollStatus(email, "Catalog_Purchase_screen", "Identity_Enrollment_Upgrade_Screen", no, toString);
        identityViewModel.trackEnrollStatusEvent(email, "life_cycle", "onboarding", "Identity_Enrollment_Upgrade_Screen", no, toString, "enroll_error_screen");
        Track.userAttribute().add("product_notification_permission", String.valueOf(value)).finish();
    }

    private void reportEmailStatus(String email) {
        settingsViewModel.reportStatusChange("preferred_email_update", "status_change",
                "Identity_Enrollment_Upgrade_Screen", IdentityStorage.getInstance(getContext()).getPreferredEmail(), email);
    }

    private void reportEmailStatusResult(String email, String status) {
        settingsViewModel.reportStatusChangeResult("preferred_email_update", "status_change",
                "Identity_Enrollment_Upgrade_Screen", IdentityStorage.getInstance(getContext()).getPreferredEmail(), email, status);
    }

    /**
     * The presenter is used here only for dialogs, so these callbacks do nothing and process
     * returns null.
     */
    @Override
    public void onSuccess(Object o, TransactionResult transactionResult) {
    }

    @Override
    public void onFailure(Object o, TransactionResult transactionResult) {
    }

    @Override
    public TransactionResult process(Object o) throws Exception {
        return null;
    }
}
