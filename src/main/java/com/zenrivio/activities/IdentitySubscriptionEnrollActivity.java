/*
 * Collects an email address for identity monitoring and, when the user confirms, enrolls it or
 * makes it the primary address, then moves to the breach report or an error screen. A tap on the
 * check button passes a network check and then validateAndEnroll, which takes one of three paths.
 * With no enrolled email it calls enrollToIdtp. With the enrolled email unchanged it calls
 * getBreachCount. With a different email it calls updatePrimaryEmail, then updateSettingsStore,
 * then getBreachCount. Each path ends by starting another activity and finishing this one. Emails,
 * asset ids and the breach count are kept in the DwsStateManager singleton, and the progress
 * dialog is shared across the paths.
 */
package com.zenrivio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.elmetor.analytics.api.Track;
import com.zenrivio.actionbar.BackButtonProvider;
import com.zenrivio.activityplugins.ResponseListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.dialog.ConfirmationDialogData;
import com.zenrivio.dialog.ConfirmationDialogListener;
import com.zenrivio.dialog.DialogCallback;
import com.zenrivio.dialog.PrimaryAlertDialog;
import com.zenrivio.dialog.PrimaryDialogItem;
import com.zenrivio.fragment.AppFragment;
import com.zenrivio.identity.core.settings.AnalyticsTriggerResolver;
import com.zenrivio.identity.core.settings.DwsStateManager;
import com.zenrivio.identity.data.remote.model.AssetStatusResponse;
import com.zenrivio.identity.data.repository.OTPFlow;
import com.zenrivio.identity.ui.data.DWMServiceStatus;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.view.activities.DarkWebInfoActivity;
import com.zenrivio.identity.ui.view.dialogs.IdentityTwoCTADialog;
import com.zenrivio.identity.ui.view.dialogs.ProgressDialog2;
import com.zenrivio.identity.ui.viewmodel.BreachViewModel;
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel;
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel;
import com.zenrivio.identity.ui.viewmodel.VaultViewModel;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.sdk.dws.vault.VaultService;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.verizon.view.VZWButton;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.EmailValidator;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * Enrollment screen. Both the back button and the "not now" button open a confirmation dialog
 * instead of leaving directly. The analytics helpers at the end tag every event with the same
 * screen name.
 */
public class IdentitySubscriptionEnrollActivity extends BaseActivity2 implements View.OnClickListener, BackButtonProvider, ResponseListener {

    /**
     * Tag for all Logger calls. Most debug lines first check Logger.isLoggable with this tag.
     */
    private static final String logTag = IdentitySubscriptionEnrollActivity.class.getSimpleName();

    private TextView invalidEmailText;
    /**
     * Filled from the "SHOW_BACK_BUTTON" intent extra, which defaults to false, and returned by
     * showBackButton.
     */
    private boolean backButtonShown;
    private EditText emailField;
    private IdentityViewModel enrollViewModel;
    private SettingsStoreViewModel settingsViewModel;
    private VaultViewModel emailViewModel;
    private BreachViewModel breachCountViewModel;
    /**
     * Created in onCreate. It is shown when a request starts and dismissed by each show*
     * navigation method and by onPause.
     */
    private ProgressDialog2 progressDialog;
    /**
     * validateEmailField disables this button while the typed email is already monitored and
     * enables it again otherwise.
     */
    private VZWButton letsCheckButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.identity_enroll_start_screen);

        // initViews runs before the view models exist. It is safe only because setText prefills
        // the field before the text watcher is added. If the watcher were added first,
        // validateEmailField would run while emailViewModel is still null.
        initViews();
        enrollViewModel = new ViewModelProvider(this).get(IdentityViewModel.class);
        emailViewModel = new ViewModelProvider(this).get(VaultViewModel.class);
        settingsViewModel = new ViewModelProvider(this).get(SettingsStoreViewModel.class);
        breachCountViewModel = new ViewModelProvider(this).get(BreachViewModel.class);
        progressDialog = new ProgressDialog2(this);
    }

    /**
     * Reads the extras, wires the three clickable views, prefills the email field with the
     * enrolled email and sends the screen-view report. The text watcher is added last.
     */
    private void initViews() {
        // Runs first so backButtonShown is set before anything asks for it.
        readIntentExtras();
        VZWTextView learnMore = (VZWTextView) findViewById(R.id.subscription_tell_me_more_title);
        learnMore.setOnClickListener(this);
        letsCheckButton = (VZWButton) findViewById(R.id.subscription_confirmation_lets_check);
        letsCheckButton.setOnClickListener(this);
        VZWButton notNow = (VZWButton) findViewById(R.id.subscription_confirmation_not_now);
        notNow.setOnClickListener(this);
        emailField = (EditText) findViewById(R.id.subscription_email_editText);
        emailField.setTypeface(FontLoader.getTypeface(this, getString(com.zenrivio.auth.R.string.vsm_regular_font)));
        invalidEmailText = (TextView) findViewById(R.id.subscription_invalid_email_address);
        emailField.setText(DwsStateManager.getInstance(getApplicationContext()).getEnrolledEmail());
        sendUpgradeScreenEvent();
        addEmailTextWatcher();



    }

    /**
     * Only afterTextChanged does any work. It runs once per edit, including deletions.
     */
    private void addEmailTextWatcher() {
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Clears any earlier error styling on every edit. The call below may then show the
                // "already monitoring" error again.
                invalidEmailText.setVisibility(View.GONE);
                emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        com.zenrivio.auth.R.drawable.search_box_background));

                validateEmailField(editable);
            }
        });
    }

    /**
     * Dispatches on the id of the clicked view. Any other id is ignored.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.subscription_confirmation_lets_check:
                // When offline, only the no-internet dialog is shown. No validation runs and no
                // state is written.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    validateAndEnroll();
                else
                    showNoInternetDialog();
                break;

            case R.id.subscription_confirmation_not_now:
                // "Not now" shares the back-button path, so the user confirms before leaving.
                showEnrollConfirmDialog();
                break;

            case R.id.subscription_tell_me_more_title:
                startActivity(new Intent(this, DarkWebInfoActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Only delegates to the parent class.
     */
    @Override
    public void onAttachFragment(final AppFragment fragment) {
        super.onAttachFragment(fragment);
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        // A missing extra yields false, so the back button is hidden by default.
        backButtonShown = intent.getBooleanExtra("SHOW_BACK_BUTTON", false);
    }

    /**
     * The flags reuse an existing dashboard instance and clear the activities above it. This
     * activity is also finished explicitly.
     */
    private void goToDashboard() {
        startActivity(IntentFactory.create( this, "mcafee.vzwmms.intent.action.dashboard")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen directly. Leaving happens only
        // through the dialog's negative choice or a navigation method.
        showEnrollConfirmDialog();
    }

    /**
     * True only when the intent carries the last-trigger-action extra and its value equals the
     * registration string. requiresOnboarding uses the same condition.
     */
    private boolean isRegistrationTrigger() {
        return getIntent() != null
                && getIntent().hasExtra(getString(R.string.last_trigger_action))
                && getIntent().getStringExtra(getString(R.string.last_trigger_action)).equals(getString(R.string.registration));
    }


    /**
     * Public entry point that takes a View. It does the same as the dialog's negative choice,
     * minus the decline event.
     */
    public void handleContinue(View view) {
       continueEnrollment();
    }

    /**
     * A registration-triggered screen may hand off to the next onboarding step. Every other case
     * goes straight to the dashboard.
     */
    private void continueEnrollment() {
        if (isRegistrationTrigger()) {
            // Go to the dashboard only when no further onboarding screen was started
            if (!launchNextOnboardingStep(this)) {
                goToDashboard();
            }
        } else {
            goToDashboard();
        }
    }

    /**
     * The ResponseListener methods are empty. This screen gets its results through LiveData
     * observers instead.
     */
    @Override
    public AbstractBaseResponse getResponse(final Object object)
            throws Exception {
        return null;
    }

    @Override
    public void onResponse(final Object object, final AbstractBaseResponse response) {

    }

    @Override
    public void onResponseError(final Object object, final AbstractBaseResponse response) {

    }

    /**
     * Used when updating the primary email fails. It passes the error, the previous primary asset
     * id and the typed address to the edit-email error screen, then finishes.
     */
    private void showEditEmailError(final String errorCode,final String assetId) {
        progressDialog.dismiss();
        final Intent intent = QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("edit_email_error_code",errorCode);
        intent.putExtra("edit_email_asset_id",assetId);
        intent.putExtra("edit_email_address",emailField.getText().toString());
        if (Logger.isLoggable(logTag, 3)) {
            Logger.d(logTag, "Failure in edit email to vault, retry again");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Used for enrollment failures, both a non-success code and a request error. It also tags the
     * error screen with the subscription-enroll trigger extra.
     */
    private void showEnrollError(final String errorCode) {
        progressDialog.dismiss();
        final Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("enroll_error_code",errorCode);
        intent.putExtra(getString(R.string.subscription_enroll_trigger_action),getString(R.string.subscription_enroll));

        if (Logger.isLoggable(logTag, 3)) {
            Logger.d(logTag, "Error in enroll or breach count api, show error screen");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Used when the breach count request fails. It passes the error and the typed address so the
     * error screen can retry for that email.
     */
    private void showBreachCountError(final String errorCode) {
        progressDialog.dismiss();
        final Intent intent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("breach_error_code",errorCode);
        intent.putExtra("breach_error_email",emailField.getText().toString());
        if (Logger.isLoggable(logTag, 3)) {
            Logger.d(logTag, "Error is breach count api, show breach error screen");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Success end point of all three paths. It opens the breach report without extras; the count,
     * when non-zero, has already been stored.
     */
    private void showBreachReport() {
        progressDialog.dismiss();
        final Intent intent = QuaveVexIntents.IDENTITY_BREACH_REPORT_ACTIVITY
                .getIntentObj(getApplicationContext());
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (Logger.isLoggable(logTag, 3)) {
            Logger.d(logTag, "Success in breach count api, show breach count screen");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Dismisses a dialog that is still showing so it does not stay attached while the screen is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean showBackButton() {
        return backButtonShown;
    }

    /**
     * Skips onboarding for a registration-triggered launch and defers to the parent otherwise. The
     * condition duplicates isRegistrationTrigger, so the two must change together.
     */
    @Override
    protected boolean requiresOnboarding() {
        return (getIntent() != null && getIntent().hasExtra(getString(R.string.last_trigger_action)) && getIntent()
                .getStringExtra(getString(R.string.last_trigger_action)).equals(getString(R.string.registration)))
                ? false
                : super.requiresOnboarding();
    }

    /**
     * Checks only whether the text is already monitored, not whether it is a well-formed address;
     * the format is checked on tap in validateAndEnroll. Example: typing an address already in the
     * vault shows the error and disables the button. Editing one character re-runs the check and
     * enables it again if the new text is not monitored.
     */
    private void validateEmailField(final Editable editable) {
        final boolean isEmailExists = emailViewModel.isEmailAlreadyMonitored(editable.toString());
        if (isEmailExists) {
            invalidEmailText.setVisibility(View.VISIBLE);
            invalidEmailText.setText(getString(R.string.already_monitoring_this_email));
            invalidEmailText.announceForAccessibility(getString(R.string.already_monitoring_this_email));
            // Makes the next focus select the whole text, so typing replaces the rejected address.
            emailField.setSelectAllOnFocus(true);
            emailField.setBackground(ContextCompat.getDrawable(this,
                    com.zenrivio.auth.R.drawable.search_box_red_background));
            letsCheckButton.setEnabled(false);
        } else {
            invalidEmailText.setVisibility(View.GONE);
            letsCheckButton.setEnabled(true);
        }
    }

    /**
     * On a valid format it picks the request by comparing the typed text with the stored enrolled
     * email. Example: with "a@x" stored, typing "a@x" calls getBreachCount, typing "b@x" calls
     * updatePrimaryEmail, and with nothing stored either one calls enrollToIdtp.
     */
    private void validateAndEnroll() {

        final boolean chkEmail = EmailValidator.isValidEmail(emailField.getText().toString());

        if (chkEmail) {
            invalidEmailText.setVisibility(View.GONE);
            // Focuses the field and asks for the soft keyboard; the null check covers a missing
            // input service.
            emailField.requestFocus();
            final InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);

            if (TextUtils.isEmpty(DwsStateManager.getInstance(getApplicationContext()).getEnrolledEmail())) {
                // The enrolled email is saved only when enrollment succeeds, so a later tap after
                // a failed enrollment enrolls again.
                enrollToIdtp(emailField.getText().toString());
            } else {
                // An exact, case-sensitive match with the enrolled email only refreshes the breach
                // count and skips any enrollment or update.
                if(emailField.getText().toString().equals(DwsStateManager.getInstance(getApplicationContext()).getEnrolledEmail())){
                    getBreachCount(emailField.getText().toString());
                }else{
                updatePrimaryEmail(emailField.getText().toString());}
            }
            // These writes do not depend on how the request above turns out, so the typed email is
            // recorded as last entered and primary even if that request fails.
            DwsStateManager.getInstance(getApplicationContext()).setLastEnteredEmail(emailField.getText().toString());
            DwsStateManager.getInstance(getApplicationContext()).setPrimaryEmail(emailField.getText().toString());
            DwsStateManager.getInstance(getApplicationContext()).setOtpFlow(OTPFlow.ADD_ASSET.getValue());
            // The dialog stays up until one of the show* methods or onPause dismisses it.
            progressDialog.show();
            Logger.d(logTag, "email is valid call enroll api");
        } else {
            // An invalid format starts no request. It styles the field as an error and announces
            // the invalid-address message for accessibility.
            invalidEmailText.setVisibility(View.VISIBLE);
            emailField.requestFocus();
            emailField.setSelectAllOnFocus(true);
            emailField.setBackground(ContextCompat.getDrawable(this,
                    com.zenrivio.auth.R.drawable.search_box_red_background));
            invalidEmailText.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text));
        }
    }

    /**
     * Sends the start events, then observes the enroll request. Each LiveData emission is handled
     * by status, and only SUCCESS with the accepted code continues to the breach count.
     */
    private void enrollToIdtp(final String email) {
        sendEnrollStartEvent(email);
        enrollViewModel.enrollEmail(email, "Disabled").observe(this, new Observer<NetworkResponse<AssetStatusResponse>>() {
            @Override
            public void onChanged(final NetworkResponse<AssetStatusResponse> enrollResponse) {
                switch (enrollResponse.getStatus()) {
                    case SUCCESS:
                        // 1000 is the only code treated as success. Any other code in a SUCCESS
                        // response goes to the enroll error screen, with the code converted to a
                        // string.
                        if (enrollResponse.getData().getCode() == 1000) {
                            // The last argument is stored as the "product_notification_permission"
                            // user attribute: 1 on success, 0 on failure.
                            sendEnrollResultEvent(email, "success", "success", 1);
                            // Saved before the breach count is requested. A later tap with the
                            // same email then takes the breach-count-only branch instead of
                            // enrolling again.
                            DwsStateManager.getInstance(getApplicationContext()).setEnrolledEmail(email);
                            getBreachCount(email);
                            DwsStateManager.getInstance(getApplicationContext()).setEnrolled(true);
                            emailViewModel.refreshAssets();
                            Logger.d(logTag, "enroll to idtp is successful, call breach count API");
                        } else {
                            sendEnrollResultEvent(email, "failure",
                                    enrollResponse.getData().getMessage(), 0);
                            showEnrollError(enrollResponse.getData().getCode().toString());
                        }
                        break;
                    case IN_PROGRESS:
                        // Shows the progress dialog again in case an in-progress emission arrives
                        // after it was dismissed.
                        progressDialog.show();
                        break;
                    case ERROR:
                        showEnrollError(enrollResponse.getError());
                        sendEnrollResultEvent(email, "failure",
                                enrollResponse.getError(), 0);
                        Logger.d(logTag, "enroll to idtp failed, show error screen to retry "+enrollResponse.getError());
                        break;
                }
            }
        });
    }

    /**
     * Observes the breach count request for the given email. Success moves to the report and an
     * error moves to the breach error screen. A SUCCESS with null data does nothing.
     */
    private void getBreachCount(final String emailAddress) {
        breachCountViewModel.getBreachCount(emailAddress).observe(this,
                new Observer<NetworkResponse<Integer>>() {
                    @Override
                    public void onChanged(
                            final NetworkResponse<Integer> breachNetworkResponse) {
                        switch (breachNetworkResponse.getStatus()) {
                            case SUCCESS:
                                if (breachNetworkResponse.getData() != null) {
                                    int breachCount = breachNetworkResponse.getData();
                                    // A count of zero is not written, so the previously stored
                                    // count is left unchanged. Example: 3 is stored and tracked as
                                    // "3", while 0 is only tracked.
                                    if (breachCount != 0)
                                        DwsStateManager.getInstance(getApplicationContext()).setBreachCount(breachCount);
                                    breachCountViewModel.trackBreachCountResult("Identity_Enrollment_Upgrade_Screen", String.valueOf(breachCount), "success");
                                    showBreachReport();
                                    if (Logger.isLoggable(logTag, 3)) {
                                        Logger.d(logTag, "Breach count api success "+breachCount);
                                    }
                                }
                                break;
                            case IN_PROGRESS:
                                if (Logger.isLoggable(logTag, 3)) {
                                    Logger.d(logTag, "getting breach count api in progress");
                                }
                                break;
                            case ERROR:
                                if (Logger.isLoggable(logTag, 3)) {
                                    Logger.d(logTag, "Error in getting breach count api, show error screen to retry" + breachNetworkResponse.getError());
                                }
                                showBreachCountError(breachNetworkResponse.getError());
                                // The failure status is "failure" joined directly to the error
                                // text; an error "timeout" is tracked as "failuretimeout".
                                breachCountViewModel.trackBreachCountResult("Identity_Enrollment_Upgrade_Screen", "", "failure" + breachNetworkResponse.getError());
                                break;

                        }
                    }
                });
    }

    /**
     * Replaces the current primary asset, identified by the stored primary asset id (held in
     * preferredEmail), with the new address. On success it chains to the settings update; on error
     * it opens the edit-email error screen with the old asset id.
     */
    private void updatePrimaryEmail(final String newEmail) {

        String preferredEmail = DwsStateManager.getInstance(getApplicationContext()).getPrimaryAssetId();
        sendEnrollStartEvent(newEmail);
        emailViewModel.updatePrimaryEmail(preferredEmail,newEmail).observe(this, new Observer<NetworkResponse<VaultService.AssetResponse>>() {
            @Override
            public void onChanged(final NetworkResponse<VaultService.AssetResponse> assetResponse) {
                switch (assetResponse.getStatus()){
                    case SUCCESS:
                        if(assetResponse.getData() != null){
                            if (Logger.isLoggable(logTag, 3)) {
                                Logger.d(logTag, "Update primary email success " + assetResponse);
                            }
                            // Stores the value and public id returned by the server, so later
                            // updates target the new asset.
                            DwsStateManager.getInstance(getApplicationContext()).setPrimaryEmail(assetResponse.getData().getValue());
                            DwsStateManager.getInstance(getApplicationContext()).setPrimaryAssetId(assetResponse.getData().getPublicId());
                            sendEnrollResultEvent(newEmail, "success", "success", 1);

                            emailViewModel.refreshAssets();
                           // The breach count is requested only after the settings store responds,
                           // so the report reflects the new primary email.
                           updateSettingsStore(newEmail);
                        }
                        break;
                    case IN_PROGRESS:
                        if (Logger.isLoggable(logTag, 3)) {
                            Logger.d(logTag, "Update primary email in progress");
                        }
                        break;
                    case ERROR:
                        if (Logger.isLoggable(logTag, 3)) {
                            Logger.d(logTag, "Update primary email error "+ assetResponse.getError());
                        }

                        sendEnrollResultEvent(newEmail, "failure",
                                assetResponse.getError(), 0);
                        showEditEmailError(assetResponse.getError(),preferredEmail);
                        break;
                }
            }
        });
    }

    /**
     * Tracks the status change before the request, then updates the preferred email in the
     * settings store. Both SUCCESS and FAILURE continue to getBreachCount, so this step never
     * stops the flow.
     */
    private void updateSettingsStore(String newEmail) {
        updatePreferredEmailStatus(newEmail);
        settingsViewModel.updatePreferredEmail(newEmail, true,true,new AnalyticsTriggerResolver().resolve(this)).observe(this, new Observer<DWMServiceStatus>() {
            @Override
            public void onChanged(DWMServiceStatus settingsStoreResponse) {
                switch (settingsStoreResponse){

                    case SUCCESS:
                        if (Logger.isLoggable(logTag, 3)) {
                            Logger.d(logTag, "Update setting store with new mail success");
                        }
                        sendPreferredEmailStatus(newEmail,"success");
                        // Writes the new email as primary again once the settings store confirms
                        // it.
                        DwsStateManager.getInstance(getApplicationContext()).setPrimaryEmail(newEmail);
                        getBreachCount(newEmail);
                        break;
                    case IN_PROGRESS:
                        if (Logger.isLoggable(logTag, 3)) {
                            Logger.d(logTag, "Update setting store with new mail in progress");
                        }
                        break;
                    // A settings store failure is logged and tracked, then the breach count is
                    // still requested so the flow moves on to the next screen.
                    case FAILURE:
                        if (Logger.isLoggable(logTag, 3)) {
                            Logger.d(logTag, "Update setting store with new mail failed");
                        }
                        sendPreferredEmailStatus(newEmail, "failure");
                        getBreachCount(newEmail);
                        break;
                }
            }
        });
    }

    /**
     * Sends two enroll-start events with different category pairs, plus an "email_add" event
     * carrying the email.
     */
    private void sendEnrollStartEvent(String email){
        enrollViewModel.trackEnrollStarted(email, "Catalog_Purchase_screen", "Identity_Enrollment_Upgrade_Screen");
        enrollViewModel.trackEnrollStarted(email, "life_cycle", "onboarding","Identity_Enrollment_Upgrade_Screen");
        settingsViewModel.trackEvent("email_add", "add", "Identity_Enrollment_Upgrade_Screen","", email);

    }
    /**
     * Mirrors sendEnrollStartEvent for the result. It also records the permission attribute with 1
     * or 0 as passed by the caller.
     */
    private void sendEnrollResultEvent(String email, String status, String errorMessage,int permission){
        enrollViewModel.trackEnrollResult(email, "Catalog_Purchase_screen", "Identity_Enrollment_Upgrade_Screen",status, errorMessage);
        enrollViewModel.trackEnrollResult(email, "life_cycle","onboarding","Identity_Enrollment_Upgrade_Screen", status, errorMessage, "enroll_error_screen");
        Track.userAttribute().add("product_notification_permission",String.valueOf(permission)).finish();
    }

    /**
     * Sent only from the dialog's negative choice, with whatever text is in the field at that
     * moment.
     */
    private void sendDeclineEvent(String email){
        enrollViewModel.trackEnrollDeclined(email,"Catalog_Purchase_screen","Identity_Enrollment_Upgrade_Screen");
        enrollViewModel.trackEnrollDeclined(email,"life_cycle","onboarding","Identity_Enrollment_Upgrade_Screen");
    }

    /**
     * Reports the change from the currently stored primary email to the new one. By this point the
     * stored value has already been overwritten by validateAndEnroll and updatePrimaryEmail.
     */
    private void updatePreferredEmailStatus(String email){
        settingsViewModel.trackEvent("preferred_email_update", "status_change", "Identity_Enrollment_Upgrade_Screen",DwsStateManager.getInstance(getApplicationContext()).getPrimaryEmail(), email);
    }
    private void sendPreferredEmailStatus(String email,String errorMsg){
        settingsViewModel.trackEvent("preferred_email_update", "status_change", "Identity_Enrollment_Upgrade_Screen",DwsStateManager.getInstance(getApplicationContext()).getPrimaryEmail(), email, errorMsg);
    }

    /**
     * Sends the screen-view report only when the report session is enabled. It runs once, from
     * initViews.
     */
    private void sendUpgradeScreenEvent(){
        final ReportSession sender = new ReportSessionImpl(this);
        if (sender.isEnabled()) {
            final Report pageChangeReport = AnalyticsHelper
                    .createReport(this, "Catalog_Purchase_screen", "Identity_Enrollment_Upgrade_Screen", "onboarding",false);
            sender.send(pageChangeReport);
            if (Logger.isLoggable(logTag, 3)) {
                Logger.d(logTag, "sendUpgradeEnrollmentScreenEvent" + pageChangeReport);
            }
        }
    }


    /**
     * The positive choice calls resumeCurrentFlow and keeps the user here. The negative choice
     * records the decline and leaves through continueEnrollment.
     */
    private void showEnrollConfirmDialog() {
        final ConfirmationDialogData data = new ConfirmationDialogData(getString(R.string.enroll_dialog_title),
                getString(R.string.enroll_dialog_content),
                getString(R.string.ok_lets_do_it),
                getString(R.string.no_will_do_later));
        IdentityTwoCTADialog.Companion.newInstance(data, new ConfirmationDialogListener() {
            @Override
            public void onPositiveClick() {
                resumeCurrentFlow();
            }

            @Override
            public void onNegativeClick() {
                sendDeclineEvent(emailField.getText().toString());
                continueEnrollment();

            }
        }).show(getSupportFragmentManager(),logTag);
    }

    /**
     * Informational only. The button just logs, and the user stays on this screen to retry.
     */
    private void showNoInternetDialog(){
        final PrimaryDialogItem primaryDialogItem = new PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(com.zenrivio.auth.R.string.ok_string),
                R.drawable.ic_alert,
                getResources().getColor(com.zenrivio.auth.R.color.text_emphatic_on_dark));
        PrimaryAlertDialog.newInstance(primaryDialogItem, new DialogCallback() {
            @Override
            public void onButtonClicked() {
                if (Logger.isLoggable(logTag, 3)) {
                    Logger.d(logTag, "No internet connection");
                }
            }
        }).show(getSupportFragmentManager(),"Show no internet dialog");
    }
}
