/*
 * Shows a feedback prompt with accept and reject buttons. When the launching intent sets the
 * "trigger messaging" extra, it skips the prompt and tries to start the survey at once, finishing
 * if it cannot. onCreate reads the extras and builds the prompt. It then stores the current survey
 * time in DataStorage, derives displayDays and sends a request event and a screen view; every
 * later survey event reuses that same day count. In prompt mode, a top-app listener closes the
 * screen when another app or an unlisted activity comes to the front, and onDestroy removes that
 * listener.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.mms.resources.R;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.SurveyHelper;

public class SurveyActivity extends BaseActivity implements ActionBarListener {

    private static final String LOG_TAG = "SurveyActivity";

    public static String affIdKey = "aff_id";
    public static String productNameKey = "product_name";
    private static String emailIdKey = "email_id";
    private static String countryCodeKey = "country_code";
    private static String deviceLanguageKey = "device_language";
    private static String deviceOsKey = "device_os";
    private static String packageNameKey = "package_name";
    private static String packageIdKey = "package_id";
    private static String productVersionKey = "product_version";
    private static String consentCohortKey = "consent_cohort";
    private static String mhsCohortKey = "mhs_cohort";
    private static String licTypeKey = "lic_type";
    private Button acceptButton = null;
    private Button rejectButton = null;
    private View guideView = null;
    private View contentView = null;
    private Animation popupInAnimation = null;
    private Animation popupOutAnimation = null;
    /**
     * Set from the "survey_hash" extra only when that extra is non-empty; otherwise it keeps its
     * null default and launchSurvey passes null on to loadSurvey.
     */
    private String surveyHash = null;
    /**
     * True only when the intent carries "trigger messaging" set to true. In that mode no layout is
     * inflated, so the button, view and animation fields stay null and showGuide and hideGuide are
     * never reached.
     */
    private boolean shouldAutoRedirect = false;
    DataStorage dataStorage;

    private SurveyHelper surveyHelper;
    /**
     * Days from activation to the current survey time, computed once in onCreate and attached to
     * every survey event; 99 when the stored activation time is 0.
     */
    int displayDays;
    /**
     * Registered only in prompt mode. Finishes the screen when the foreground package is not this
     * app, or when it is this app but the top activity matches none of the allowed names; it
     * always returns false.
     */
    MonitorRegistry.TopAppListener topAppListener = new MonitorRegistry.TopAppListener() {
        @Override
        public boolean onTopAppChanged(MonitorRegistry.TopAppInfo top) {
            if (!top.packageName.equals(getApplicationContext().getPackageName())
                    || !isAllowedTopActivity(top)) {
                finish();
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surveyHelper = new SurveyHelper(this);

        if (!TextUtils.isEmpty(getIntent().getStringExtra("survey_hash")))
            surveyHash = getIntent().getStringExtra("survey_hash");

        // When the extra is absent, shouldAutoRedirect stays false and the prompt is shown.
        if (getIntent().hasExtra("trigger messaging"))
            shouldAutoRedirect = getIntent().getBooleanExtra("trigger messaging", false);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.d(LOG_TAG, "shouldAutoRedirectToSurvey " + Boolean.toString(shouldAutoRedirect));
        dataStorage = DataStorage.getInstance(SurveyActivity.this);
        if (!shouldAutoRedirect) {
            setContentView(R.layout.survey_layout);

            acceptButton = findViewById(R.id.accept_survey_centerBtn);
            rejectButton = findViewById(R.id.reject_survey_centerBtn);
            popupInAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_bottom_in);
            popupOutAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_bottom_out);
            contentView = findViewById(R.id.survey_content_view);
            guideView = findViewById(R.id.survey_guide);

            // Giving the panel a click listener makes it clickable, so taps on it are consumed
            // instead of reaching views behind it. The null checks let the layout omit these
            // views.
            if (this.contentView != null) {
                this.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ignore the click event
                    }
                });
            }

            if (this.guideView != null) {
                this.guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ignore the click event
                    }
                });
            }

            if (this.acceptButton != null) {
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DataStorage dataStorage =
                                DataStorage.getInstance(getApplicationContext());
                        // Accept does nothing once the survey is completed. Otherwise it launches
                        // only when online, reports an accepted event with desired=true and slides
                        // the guide out.
                        if (!dataStorage.isSurveyCompleted()) {
                            if (surveyHelper.isOnline()) {

                                launchSurvey();
                                reportSurveyEvent("feedback_accepted", "Feedback - Accepted", true);
                                hideGuide();
                            }
                        }
                        // Checked apart from the branch above, so an offline tap shows the
                        // no-internet dialog whether or not the survey is completed; that dialog's
                        // Close button finishes the screen.
                        if (!surveyHelper.isOnline()) {
                            showDialog(1);
                        }
                    }
                });
            }

            if (this.rejectButton != null) {
                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataStorage dataStorage =
                                DataStorage.getInstance(getApplicationContext());
                        // Reject acts only while the survey is not completed: it dismisses the
                        // prompt, reports a declined event with desired=false and finishes. After
                        // completion the tap is ignored.
                        if (!dataStorage.isSurveyCompleted()) {
                            surveyHelper.dismissPrompt();
                            hideGuide();
                            reportSurveyEvent("feedback_declined", "Feedback - Declined", false);
                            finish();
                        }
                    }
                });
            }
            // Reached only in prompt mode, right after guideView and the animations were looked
            // up.
            showGuide();
        }
        // The current time is stored first and then read back, so daysBetween measures from the
        // stored activation time to this display. For example, it computes
        // daysBetween(activationTime, now).
        dataStorage.setLastSurveyTime(System.currentTimeMillis());
        long activationTime = dataStorage.getActivationTime();
        long lastSurvyTime = dataStorage.getLastSurveyTime();
        // An activation time of 0 is treated as absent, and displayDays is fixed at 99 instead of
        // being counted from the epoch.
        if (activationTime == 0)
            displayDays = Math.abs(-99);
        else
            displayDays = DateFormatUtils.daysBetween(activationTime, lastSurvyTime);
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "SurveyDisplayDays" + displayDays);
        }
        // Both reports run in either mode and only after displayDays is set, so the request event
        // already carries the day count.
        reportSurveyEvent("feedback_request", "Feedback - Requested", false);
        reportScreenView();
        // Auto-redirect mode launches the survey only when it is not completed and the device is
        // online. Otherwise the screen finishes. No top-app listener is registered in this mode.
        if (shouldAutoRedirect) {
            DataStorage dataStorage = DataStorage.getInstance(getApplicationContext());
            boolean launched = false;
            if (!dataStorage.isSurveyCompleted()) {
                if (surveyHelper.isOnline()) {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
                        Logger.d(LOG_TAG, "Will call survey");
                    launchSurvey();
                    reportSurveyEvent("feedback_accepted", "Feedback - Accepted", true);
                    launched = true;
                }
            }
            if (!launched) {
                finish();
            }
        } else {
            // Only prompt mode watches the foreground app; onDestroy calls removeTopAppListener in
            // both modes.
            MonitorRegistry.getInstance(this).addTopAppListener(topAppListener, 1);
        }

    }

    /**
     * Dismisses the prompt and resets the helper state before loading, so the accept tap and
     * auto-redirect start from the same state.
     */
    private void launchSurvey() {
        surveyHelper.dismissPrompt();
        surveyHelper.resetState();
        loadSurvey(surveyHash);
    }

    @Override
    protected void onDestroy() {
        MonitorRegistry.getInstance(this).removeTopAppListener(topAppListener);
        super.onDestroy();
    }

    /**
     * Matches by substring of the top activity's component string, so each entry also matches any
     * longer name that contains it. SIZE has to equal the array length: a longer array leaves
     * trailing entries unchecked, and a shorter one throws ArrayIndexOutOfBoundsException.
     */
    private boolean isAllowedTopActivity(MonitorRegistry.TopAppInfo top) {
        int SIZE = 5;
        boolean retValue = false;
        String[] allowedActivities = new String[]{
                "com.zenrivio.app.MainActivity",
                "com.zenrivio.app.SurveyActivity",
                "com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity",
                "com.quavevex.suite/android.app.ProgressDialog",
                "com.zenrivio.app.AlertDialog"};

        for (int i = 0; i < SIZE; i++) {
            if (top.taskInfo.topActivity.toString().contains(allowedActivities[i])) {
                retValue = true;
                break;
            }
        }

        return retValue;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // No dialog is built while the activity is finishing, so a showDialog call after finish()
        // gets null.
        if (isFinishing()) {
            return null;
        }

        super.onCreateDialog(id);

        String msg;

        // Only id 1, the no-internet case raised by the accept button, has a message. Any other id
        // leaves msg empty, and the method returns null.
        switch (id) {
            case 1:
                msg = getString(R.string.ws_error_no_internet);
                break;
            default:
                msg = "";
        }

        Dialog dialog = null;
        if (!TextUtils.isEmpty(msg)) {
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this)
                    .setTitle(SettingsStore.getInstance(this).getInternetErrorMessage())
                    .setMessage(msg)
                    .setButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    });
            Dialog dlg = builder.create();
            // Not cancelable, so Close, which finishes the activity, is the only way out of this
            // dialog.
            dlg.setCancelable(false);
            dialog = dlg;
        }

        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key's down event so back cannot close the prompt; the screen is left
        // through its buttons, the dialog or the top-app listener. Every other key goes to the
        // superclass.
        boolean isBack = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    isBack = true;
                }
                break;
        }

        if (isBack) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showGuide() {
        guideView.startAnimation(popupInAnimation);
    }

    /**
     * A new listener is attached on each call. When the out animation ends, the guide is set
     * INVISIBLE so it stays hidden afterwards.
     */
    private void hideGuide() {
        guideView.startAnimation(popupOutAnimation);
        popupOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                guideView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private void loadSurvey(String surveyHash) {
        // Intentionally empty.
    }

    /**
     * Returns early when reporting is disabled. Each call builds a new session and an "event"
     * report. surveyActions goes into "action", desired is true only for the accepted event, and
     * displayDays is sent as text, e.g. "99" without an activation time.
     */
    private void reportSurveyEvent(String surveyEvent, String surveyActions, boolean desired) {

        ReportSession rs = new ReportSessionImpl(getApplicationContext());
        if (!rs.isEnabled())
            return;
        Report report = ReportFactory.createReport("event");
        report.putField("event", surveyEvent);
        report.putField("category", "Application");
        report.putField("action", surveyActions);
        report.putField("feature", "Feedback");
        report.putField("trigger", "NPS Survey");
        report.putField("interactive", String.valueOf(true));
        report.putField("userInitiated", String.valueOf(true));
        report.putField("desired", String.valueOf(desired));
        report.putField("Product_DaysSinceActivation", String.valueOf(displayDays));
        rs.send(report);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.d(LOG_TAG, "survey event: " + surveyEvent);
    }

    /**
     * Sends one "screen" report per onCreate, in both modes, when reporting is enabled.
     */
    private void reportScreenView() {

        ReportSession rs = new ReportSessionImpl(getApplicationContext());

        if (!rs.isEnabled())
            return;

        //app screen view

        Report report = ReportFactory.createReport("screen");
        report.putField("screen", "NPS Survey - Main Screen");
        report.putField("feature", "Feedback");
        report.putField("userInitiated", "true");
        rs.send(report);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.d("REPORT", "Screen: NPS Survey - Main Screen");
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.d(LOG_TAG, "resultCode: " + resultCode);
        // Any result other than RESULT_CANCELED shows the thanks toast. Only RESULT_OK reads the
        // "smRespondent" extra, which is just logged. The screen finishes whatever the result.
        if (resultCode != Activity.RESULT_CANCELED) {
            MessageToast.makeText(this, R.string.user_feedback_thanks_msg, Toast.LENGTH_LONG).show();
        }
        if (Activity.RESULT_OK == resultCode) {
            String respumsePayload = data.getStringExtra("smRespondent");
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
                Logger.d(LOG_TAG, "Survey response: " + respumsePayload);

        }

        finish();
    }

}
