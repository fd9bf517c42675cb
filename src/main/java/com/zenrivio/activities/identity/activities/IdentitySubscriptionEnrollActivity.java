/*
 * Runs the email-entry screen that enrolls an address for dark-web monitoring, in a basic-scan or
 * a full mode chosen by DarkWebBasicScan. The email field's watcher checks each edit against
 * VaultViewModel and turns the check button on or off. A tap on it checks the network and
 * validates the format, hands the address to IdentityDelegate, saves it in IdentityStorage and
 * shows the shared progress dialog. Back and "not now" both open an exit confirmation whose
 * secondary button declines enrollment and goes to the dashboard. Analytics reports go out through
 * ReportSession only while the session is enabled.
 */
package com.zenrivio.activities.identity.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.elmetor.analytics.api.Track;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan;
import com.zenrivio.activities.identity.delegate.IdentityDelegate;
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog;
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.dialog.ConfirmationDialogData;
import com.zenrivio.dialog.ConfirmationListener2;
import com.zenrivio.dialog.PrimaryAlertDialog;
import com.zenrivio.dialog.PrimaryDialogItem;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.identity.data.repository.OTPFlow;
import com.zenrivio.identity.ui.viewmodel.VaultViewModel;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.utils.ReportLabels;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.view.FontLoader;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;
import com.quavevex.suite.databinding.IdentitySubscriptionEnrollBinding;

public class IdentitySubscriptionEnrollActivity extends BaseActivity implements View.OnClickListener, ActionBarListener2, ActivityPlugin {
    private static final String TAG = IdentitySubscriptionEnrollActivity.class.getSimpleName();
    private IdentitySubscriptionEnrollBinding binding;
    /**
     * Set from the SHOW_BACK_BUTTON extra and returned by showBackButton to the action bar. It is
     * false when the extra is absent.
     */
    private boolean backButtonEnabled;
    /**
     * The same instance is handed to enrollmentDelegate and shown here after submit, and it is
     * dismissed in onPause.
     */
    private EnrollProgressDialog enrollDialog;
    /**
     * Decides basic-scan versus full mode, which is checked again for texts, enrollment calls,
     * storage keys and dialog content.
     */
    private DarkWebBasicScan stateDelegate;
    private IdentityDelegate enrollmentDelegate;

    private VaultViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = IdentitySubscriptionEnrollBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The view model is scoped to this activity. It answers duplicate-email checks and is also
        // passed to the delegate.
        viewModel = new ViewModelProvider(this).get(VaultViewModel.class);
        enrollDialog = new EnrollProgressDialog(this);
        stateDelegate = new DarkWebBasicScan(VerizonSettings.getInstance(this));

        // Built last because it takes the dialog, state delegate and view model created above.
        enrollmentDelegate = new IdentityDelegate(this, enrollDialog, stateDelegate, viewModel);

        // setupViews runs before applyBasicScanText so that the basic-scan strings replace the
        // default texts. The screen-load report is sent after both.
        setupViews();
        applyBasicScanText();
        sendScreenLoadEvent();
    }

    private void applyBasicScanText() {

        // In full mode nothing changes here and the layout's own texts remain.
        if (stateDelegate.isBasicScan(this)) {
            binding.tvTitle.setText(R.string.basic_scan_enroll_title);
            binding.tvSubtext1.setText(R.string.basic_scan_check_info_subtext1);
            binding.tvSubtext2.setText(R.string.basic_scan_check_info_subtext2);
            binding.tvTellMeMore.setText(R.string.basic_scan_tell_me_more);
            setTitle(R.string.getting_started);
        }
    }

    private void setupViews() {
        // The back-button extra is read before anything else, so showBackButton returns the
        // intent's value.
        readBackButtonExtra();
        binding.tvTellMeMore.setOnClickListener(this);
        binding.btnLetsCheck.setOnClickListener(this);
        binding.btnNotNow.setOnClickListener(this);
        binding.etEmail.setTypeface(FontLoader.getTypeface(this, getString(R.string.vsm_regular_font)));

        // For a repeat enrollment the stored email is prefilled. The watcher is only added at the
        // end of setupViews, so this prefill does not run the duplicate check.
        if (!stateDelegate.isFirstEnrollment(this)) {
            // set previously entered email address
            binding.etEmail.setText(IdentityStorage.getInstance(getApplicationContext()).getEnrollEmail());
        }
        // The enrolled flag is reset to false each time the screen is set up, before any new
        // enrollment succeeds.
        IdentityStorage.getInstance(getApplicationContext()).setEnrolled(false);
        sendUpgradeScreenEvent();
        setupEmailWatcher();
    }

    private void setupEmailWatcher(){
        binding.etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit clears the previous error and red background first, and
                // onEmailTextChanged may then restore them when the address is a duplicate.
                binding.tvError.setVisibility(View.GONE);
                binding.etEmail.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.search_box_background));
                onEmailTextChanged(s);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        if (vid == R.id.btnLetsCheck) {
            // Connectivity is checked at tap time. When offline nothing is stored or sent apart
            // from showing the dialog.
            final boolean isOnline = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isOnline) {
                submitEmail();
            } else {
                showNoInternetDialog();
            }
        } else if (vid == R.id.btnNotNow) {
            showExitConfirmation();
        } else if (vid == R.id.tvTellMeMore) {
            // Opens the information screen without leaving this one.
            Intent learnMoreIntent = new Intent(this, DarkWebInfoActivity.class);
            startActivity(learnMoreIntent);
        }
    }

    @Override
    public void onAttachFragment(FragmentRef f) {
        super.onAttachFragment(f);
    }

    private void readBackButtonExtra() {
        Intent intent = getIntent();
        // The value defaults to false when the extra is missing.
        backButtonEnabled = intent.getBooleanExtra("SHOW_BACK_BUTTON", false);
    }

    private void openDashboard() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard on the stack instead of stacking
        // a new one, and finish removes this screen.
        Intent intent = IntentFactory.create(this, "mcafee.vzwmms.intent.action.dashboard")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. The user must pick the confirmation's secondary button or
        // continue.
        showExitConfirmation();
    }

    /**
     * Goes to the dashboard without enrolling or declining.
     */
    public void handleContinue(View view) {
        proceedToDashboard();
    }

    private void proceedToDashboard() {
        openDashboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed when the activity pauses and is not shown again on
        // resume.
        if (enrollDialog != null && enrollDialog.isShowing()) {
            enrollDialog.dismiss();
        }
    }

    @Override
    public boolean showBackButton() {
        return backButtonEnabled;
    }

    @Override
    protected boolean requiresOnboarding() {
        if (getIntent() != null) {
            // hasExtra is checked first, so a missing trigger falls through to the base rule. Only
            // the registration trigger skips onboarding.
            if (getIntent().hasExtra(getString(R.string.last_trigger_action)) &&
                    getIntent().getStringExtra(getString(R.string.last_trigger_action)).equals(getString(R.string.registration)))
                return false;
        }
        return super.requiresOnboarding();
    }

    private void onEmailTextChanged(Editable s) {
        // For a duplicate address the error is shown and announced, the field turns red and the
        // check button is disabled. Any other text re-enables the button.
        if (viewModel.isEmailAlreadyAdded(s.toString())) {
            //Email is already added, Display  error message "Email is already added to Monitoring"
            binding.tvError.setVisibility(View.VISIBLE);
            binding.tvError.setText(getString(R.string.already_monitoring_this_email));
            binding.tvError.announceForAccessibility(getString(R.string.already_monitoring_this_email));
            binding.etEmail.setSelectAllOnFocus(true);
            binding.etEmail.setBackground(ContextCompat.getDrawable(this, R.drawable.search_box_red_background));
            binding.btnLetsCheck.setEnabled(false);
        } else {
            binding.tvError.setVisibility(View.GONE);
            binding.btnLetsCheck.setEnabled(true);
        }
    }

    private void submitEmail() {
        // The click event is sent before validation, so both valid and invalid attempts are
        // counted. The validation event then records success or failure.
        sendLetsCheckEvent();

        String emailId = binding.etEmail.getText().toString();
        if (StringFormatter.isValidEmail(emailId)) {
            sendEmailValidationEvent(emailId, "success");
            binding.tvError.setVisibility(View.GONE);
            // Focus goes back to the email field with the keyboard raised. The IMM null check
            // guards against the service being unavailable.
            binding.etEmail.requestFocus();
            // Show soft input
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(binding.etEmail, InputMethodManager.SHOW_IMPLICIT);
            }

            // The previous email must be read before setEnrollEmail overwrites it below, because
            // enroll needs both the old and the new address.
            String previousEmail = IdentityStorage.getInstance(getApplicationContext()).getEnrollEmail();
            if (stateDelegate.isBasicScan(this)) {
                enrollmentDelegate.enrollBasicScan(emailId);
            } else {
                enrollmentDelegate.enroll(previousEmail, emailId);
            }
            IdentityStorage.getInstance(getApplicationContext()).setCurrentMailAddress(emailId);
            // Basic-scan addresses go to their own storage key, so the full-mode enroll email is
            // left untouched in that mode.
            if (stateDelegate.isBasicScan(this)) {
                IdentityStorage.getInstance(getApplicationContext()).setBasicScanEmail(emailId);
            } else {
                IdentityStorage.getInstance(getApplicationContext()).setEnrollEmail(emailId);
            }
            // Marks the pending one-time-password flow as adding an asset for the steps that
            // follow enrollment.
            IdentityStorage.getInstance(getApplicationContext()).setOtpFlow(OTPFlow.ADD_ASSET.getValue());

            // Show enroll progress
            enrollDialog.show();

            Logger.debug(TAG, "email is valid call enroll api");
        } else {
            // An invalid format leaves storage and the delegate untouched. It only shows the
            // error, selects the text on focus, reddens the field and announces the message.
            sendEmailValidationEvent(emailId, "failure");
            binding.tvError.setText(getString(R.string.idtp_invalid_email_address_text));
            binding.tvError.setVisibility(View.VISIBLE);
            binding.etEmail.requestFocus();
            binding.etEmail.setSelectAllOnFocus(true);
            binding.etEmail.setBackground(ContextCompat.getDrawable(this, R.drawable.search_box_red_background));
            binding.tvError.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text));
        }
    }

    private void sendUpgradeScreenEvent() {
        // Each report is built and sent only when the session is enabled, and otherwise nothing
        // happens.
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled()) {
            final Report event = AnalyticsHelper.createReport(this,
                    "Catalog_Purchase_screen",
                    "Identity_Enrollment_Upgrade_Screen",
                    "onboarding",
                    false);
            session.send(event);
            Logger.debug(TAG, "sendUpgradeEnrollmentScreenEvent" + event);
        }
    }

    private void showExitConfirmation() {
        String confirmationDialogContent = getString(R.string.enroll_dialog_content);
        // The title and buttons stay the same and only the body text switches for basic scan.
        if (stateDelegate.isBasicScan(this)) {
            confirmationDialogContent = getString(R.string.basic_scan_dont_stop_content);
        }
        ConfirmationDialogData data = new ConfirmationDialogData(
                getString(R.string.enroll_dialog_title),
                confirmationDialogContent,
                getString(R.string.ok_lets_do_it),
                getString(R.string.no_will_do_later)
        );
        // The primary "let's do it" button does nothing, so the dialog closes and the user stays
        // on the form.
        IdentityTwoCTADialog.Companion.newInstance(data, new ConfirmationListener2() {
            @Override
            public void onSecondaryButtonClick() {
                if (stateDelegate.isBasicScan(IdentitySubscriptionEnrollActivity.this)) {
                    // In basic-scan mode a user attribute records that the basic scan was turned
                    // down before declining.
                    Track.userAttribute().add("basic_breach_scan_status", "false").finish();
                }
                // The current field text is passed even if it is empty or invalid, and the
                // dashboard opens right after.
                enrollmentDelegate.declineEnrollment(binding.etEmail.getText().toString());
                proceedToDashboard();
            }

            @Override
            public void onPrimaryButtonClick() {
            }
        }).show(getSupportFragmentManager(), TAG);
    }

    private void showNoInternetDialog() {
        // The dialog's callback only logs, so the user must tap the check button again once back
        // online.
        PrimaryAlertDialog.newInstance(new PrimaryDialogItem(
                        getString(R.string.no_internet_connection),
                        getString(com.zenrivio.verizon.vpn.R.string.ok_string),
                        R.drawable.ic_alert,
                        getResources().getColor(R.color.text_emphatic_on_dark)),
                () -> {
                    logNoInternetConnection();
                })
                .show(getSupportFragmentManager(), "Show no internet dialog");
    }

    private static void logNoInternetConnection() {
        Logger.debug(TAG, "No internet connection");
    }

    private void sendScreenLoadEvent() {
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled()) {
            final Report event = AnalyticsHelper.createReport(this, "screen");
            event.putField("hit_type", "screen");
            event.putField("event", "mms_screen_load");
            Intent incomingIntent = getIntent();
            // The trigger is null when the extra is absent, and that null is still written into
            // the trigger field.
            String triggerVal = incomingIntent != null ? incomingIntent.getStringExtra(getString(R.string.last_trigger_action)) : null;
            event.putField("trigger", triggerVal);
            event.putField("feature", "activation");
            event.putField("screen", "dwm_scan_offer");
            event.putField("category", "onboarding");
            event.putField("action", "mms_screen_load");
            event.putField("label", "success");
            // An activation time of 0 or below marks a new user, and any positive value marks an
            // existing one.
            event.putField("hit_label_1", VerizonSettings.getInstance(this).getActivationTime() <= 0 ? "new_user" : "existing_user");
            event.putField("hit_label_2", ReportLabels.getUserLabel(this));
            event.putField("hit_label_3", "form");
            event.putField("hit_label_5", "screen");
            event.putField("engagement_interactive", "1");
            event.putField("userInitiated", "1");
            event.putField("desired", "1");
            session.send(event);
        }
    }

    private void sendLetsCheckEvent() {
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled()) {
            final Report event = AnalyticsHelper.createEvent(this);
            event.putField("event", "mms_dwm_lets_check_clicked");
            Intent incomingIntent = getIntent();
            String triggerVal = incomingIntent != null ? incomingIntent.getStringExtra(getString(R.string.last_trigger_action)) : null;
            event.putField("trigger", triggerVal);
            event.putField("feature", "activation");
            event.putField("screen", "dwm_scan_offer");
            event.putField("category", "onboarding");
            event.putField("action", "mms_dwm_lets_check_clicked");
            // Here the user label goes in label and the email tag in hit_label_2. The screen-load
            // report places them differently.
            event.putField("label", ReportLabels.getUserLabel(this));
            event.putField("hit_label_1", VerizonSettings.getInstance(this).getActivationTime() <= 0 ? "new_user" : "existing_user");
            event.putField("hit_label_2", "email");
            event.putField("engagement_interactive", "1");
            event.putField("userInitiated", "1");
            event.putField("desired", "1");
            session.send(event);
        }
    }

    private void sendEmailValidationEvent(final String email, final String status) {
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled()) {
            final Report event = AnalyticsHelper.createEvent(this);
            event.putField("event", "mms_email_validation_complete");
            // The trigger is fixed, because this event only follows a check-button tap, and status
            // fills both label and hit_hash_1.
            event.putField("trigger", "lets_check_button");
            event.putField("feature", "activation");
            event.putField("screen", "dwm_scan_offer");
            event.putField("category", "onboarding");
            event.putField("action", "mms_email_validation_complete");
            event.putField("label", status);
            event.putField("hit_label_1", VerizonSettings.getInstance(this).getActivationTime() <= 0 ? "new_user" : "existing_user");
            event.putField("hit_label_2", "email");
            event.putField("hit_label_3", ReportLabels.getUserLabel(this));
            event.putField("hit_hash_1", status);
            event.putField("engagement_interactive", "1");
            event.putField("userInitiated", "1");
            event.putField("desired", "1");
            session.send(event);
        }
    }
}
