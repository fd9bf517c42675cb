/*
 * Shows the license-agreement welcome screen on top of the base WelcomeActivity, and carries out
 * what must follow once the user accepts. onCreate may first raise an upsell notification, then
 * fills the title, description and legal lines with custom typefaces, underlined links and a bold
 * "continue" word. onClick sends taps to remind-later, learn-more, the in-app web views for terms
 * and privacy, or acceptance. acceptEula turns on the grace-period config, lets the base class
 * accept, stores the acceptance time and sets the go-home config flag. logEulaAccepted tracks the
 * acceptance event and then runs runPostAcceptTasks, which reports analytics, clears the migration
 * notice and may launch a messaging deep link.
 */
package com.zenrivio.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.utils.AppUtils;
import com.zenrivio.utils.CustomTypefaceSpan;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.StatusReporter;
import com.zenrivio.verizon.analytics.GracePeriodNotificationTracker;
import com.zenrivio.verizon.notifications.MigrationEULANotificationManager;
import com.zenrivio.verizon.notifications.UpsellNotificationComponent;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also acts as its own click listener, so every view registered with setOnClickListener(this) ends
 * up in onClick.
 */
public class VerizonWelcomeActivity extends WelcomeActivity implements View.OnClickListener {

    private final static String TAG = VerizonWelcomeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class never calls setContentView, so the findViewById calls in setupEulaViews
        // depend on the layout being in place once the base onCreate returns.
        super.onCreate(savedInstanceState);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isLegacyPackageName = false CurrentPackageName = " + getPackageName());
        }

        // Here shouldShowUpsell always returns true, so the upsell component is told the license
        // changed on every create unless a subclass overrides it.
        if (shouldShowUpsell()) {
            new UpsellNotificationComponent(this, null).onLicenseChanged();
        }
        // Passing false leaves btn_next without this listener at this point, because only the
        // migration path attaches it.
        setupEulaViews(false);
    }

    /**
     * isMigration only decides whether the Continue button is wired here. The choice between
     * migration and normal text comes separately from LaunchIntents.isMigration, so the two can
     * differ.
     */
    protected void setupEulaViews(boolean isMigration) {

        if (isMigration) {
            ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
        }
        final TextView eulaDesc = findViewById(R.id.eula_desc);
        final TextView eulaTitle = findViewById(R.id.eula_title);

        final String desc = LaunchIntents.isMigration(this) ? getString(R.string.eula_migration_desc) : getString(R.string.eula_desc);
        // In the migration case the app name is formatted into the title string. The normal title
        // has no arguments.
        final String title = LaunchIntents.isMigration(this) ? getString(R.string.eula_migration_title, getString(R.string.app_name)) : getString(R.string.eula_title);

        String boldFont = getString(R.string.vsm_bold_font);
        String regularFont = getString(R.string.vsm_regular_font);

        SpannableString descHtml = new SpannableString(desc);
        descHtml.setSpan(new CustomTypefaceSpan(boldFont, FontLoader.getTypeface(this, boldFont)), desc.length(), desc.length(), 0 /*flag*/);
        // The regular typeface spans the whole description text.
        descHtml.setSpan(new CustomTypefaceSpan(regularFont, FontLoader.getTypeface(this, regularFont)), 0, desc.length(), 0 /*flag*/);

        eulaDesc.setText(descHtml);
        eulaTitle.setText(title);

        setupLegalText();
    }

    /**
     * Both legal URLs come from ConfigManager and are formatted into HTML string resources, so the
     * anchors carry the configured addresses. The TextViews also get click listeners, and onClick
     * reads the URLs from config again when opening them.
     */
    protected void setupLegalText() {
        String continueText = getString(R.string.continuee);
        String boldFont = getString(R.string.vsm_bold_font);
        String regularFont = getString(R.string.vsm_regular_font);
        String eulaUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
        String pPUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);

        TextView txtEulaStart = findViewById(R.id.eula_text_start);
        TextView txtTAC = findViewById(R.id.terms_and_conditions);
        TextView txtPPolicy = findViewById(R.id.privacy_policy);

        String sTAC = getString(R.string.eula_text_terms_and_conditions, eulaUrl);
        String sPPolicy = getString(R.string.eula_text_privacy_policy, pPUrl);

        txtTAC.setText(underlineLinks(sTAC));
        // A transparent highlight keeps the tapped link from flashing a background colour, and
        // black link text matches the body text.
        txtTAC.setHighlightColor(Color.TRANSPARENT);
        txtTAC.setLinkTextColor(Color.BLACK);
        txtTAC.setOnClickListener(this);

        txtPPolicy.setText(underlineLinks(sPPolicy));
        txtPPolicy.setHighlightColor(Color.TRANSPARENT);
        txtPPolicy.setLinkTextColor(Color.BLACK);
        txtPPolicy.setOnClickListener(this);


        // eula_text_start holds HTML, so tags are parsed into spans before the typeface spans are
        // added on top.
        Spanned sContent = Html.fromHtml(getString(R.string.eula_text_start));
        Spannable sb1 = new SpannableString(sContent);
        sb1.setSpan(new CustomTypefaceSpan(regularFont, FontLoader.getTypeface(this, regularFont)), 0, sContent.length() - 1, 0 /*flag*/);
        // eula_text_start must contain the continue string. Otherwise spos is -1, and
        // SpannableString.setSpan throws for a start before 0.
        int spos = sContent.toString().indexOf(continueText);
        sb1.setSpan(new CustomTypefaceSpan(boldFont, FontLoader.getTypeface(this, boldFont)), spos, spos + continueText.length(), 0 /*flag*/);
        txtEulaStart.setText(sb1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.remindlater) {
            Logger.debug(TAG, "EULA remind me later clicked");
            // Remind-later is saved before onBackPressed leaves the screen, so it persists even
            // though the EULA was not accepted.
            VerizonSettings.getInstance(this).setRemindLater(true);
            onBackPressed();
        } else if (id == R.id.txtLearnmore) {
            Logger.debug(TAG, "EULA learnmore clicked");
            String learnMoreUrl = getString(R.string.learn_more_url);
            // An empty learn_more_url resource makes the tap do nothing instead of starting a VIEW
            // intent with an empty Uri.
            if (!TextUtils.isEmpty(learnMoreUrl)) {
                Uri uriUrl = Uri.parse(learnMoreUrl);
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchIntent);
            }
        } else if (id == R.id.terms_and_conditions) {
            // The URL is read from config again at tap time. When it is empty the tap is ignored.
            String eulaUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
            if (!TextUtils.isEmpty(eulaUrl)) {
                Intent eulaIntent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getApplicationContext());
                // setFlags replaces any flags the factory intent carried, so the result is exactly
                // SINGLE_TOP plus NEW_TASK.
                eulaIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                eulaIntent.putExtra("url", eulaUrl);
                eulaIntent.putExtra("title", getString(R.string.terms_and_conditions_title));
                startActivity(eulaIntent);
            }
        } else if (id == R.id.privacy_policy) {
            String eulaUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
            if (!TextUtils.isEmpty(eulaUrl)) {
                Intent ppIntent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getApplicationContext());
                ppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ppIntent.putExtra("url", eulaUrl);
                ppIntent.putExtra("title", getString(R.string.eula_text_privacy_policy_desc));
                startActivity(ppIntent);
            }
        } else if (id == R.id.btn_next) {
            Logger.debug(TAG, "EULA Continue clicked");
            acceptEula();
        }
    }

    /**
     * Parses the HTML and underlines each link. For "<a href=x>Terms</a>", the text is "Terms"
     * with one URLSpan over 0..5, and an UnderlineSpan is added over the same 0..5 range.
     */
    private SpannableString underlineLinks(String txt) {
        Spanned sContent = Html.fromHtml(txt);
        SpannableString spanedString = new SpannableString(sContent);
        URLSpan[] urls = spanedString.getSpans(0, spanedString.length(), URLSpan.class);

        for (URLSpan span : urls) {
            // This anonymous UnderlineSpan forces underlining in updateDrawState for the range of
            // each URLSpan found.
            spanedString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(true);
                }
            }, spanedString.getSpanStart(span), spanedString.getSpanEnd(span), 0);
        }

        String regularFont = getString(R.string.vsm_regular_font);
        spanedString.setSpan(new CustomTypefaceSpan(regularFont, FontLoader.getTypeface(this, regularFont)), 0, sContent.length() - 1, 0 /*flag*/);

        return spanedString;
    }

    @Override
    protected void logEulaAccepted(Context ctx) {
        String triggerActionValue = null;

        Intent intent = getIntent();
        if (intent != null) {
            triggerActionValue = intent.getStringExtra(getString(R.string.trigger_action));
        }

        triggerActionValue = (triggerActionValue != null) ? triggerActionValue : getString(R.string.in_app_eula_trigger_text);

        AnalyticsEvents.trackEvent(this, VZGAEvent.EULA_ACCEPTED,
                triggerActionValue, getString(R.string.ap_tutorial_get_start), getString(R.string.application_welcome_screen));

        // Post-accept work runs only after the acceptance event has been tracked.
        runPostAcceptTasks();
    }

    @Override
    protected void acceptEula() {
        // The grace-period config is enabled before the base acceptance runs, and the acceptance
        // time is saved after it.
        GracePeriodConfig.setEnabled(getApplicationContext(), true);
        super.acceptEula();
        saveAcceptanceTime();

        try {
            ConfigManager.getInstance(this).setConfig(ConfigManager.Configuration.GO_HOME_ENABLED, Boolean.TRUE.toString());
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.ERROR))
                Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs, in order: analytics report, migration notification clear, grace-period state, update
     * counters, and then the optional deep link.
     */
    protected void runPostAcceptTasks() {

        com.zenrivio.verizon.analytics.AnalyticsReporter.report(getApplicationContext());
        new MigrationEULANotificationManager(getApplicationContext()).clearNotification();
        recordGracePeriodState();
        trackInAppUpdateCounts();

        // check for MESSAGING and DEEPLINK trigger for post eula action
        Intent intent = getIntent();
        if (intent != null) {
            String isFromDeepLink = intent.getStringExtra("TRIGGER");
            // Only a TRIGGER of "MESSAGING" (any case) launches the deep link. Null or empty
            // triggers skip it, and DEEPLINK or SMARTLINK_URL may be null when handed on.
            if (isFromDeepLink != null && !isFromDeepLink.isEmpty() && isFromDeepLink.equalsIgnoreCase("MESSAGING")) {
                String deeplink = intent.getStringExtra("DEEPLINK");
                String url = intent.getStringExtra("SMARTLINK_URL");
                boolean launchDeepLinkFlow = AppUtils.isDeepLinkEnabled(VerizonSettings.getInstance(getApplicationContext()));
                AppUtils.launchDeepLink(getApplicationContext(), url, deeplink, launchDeepLinkFlow);
            }
        }
    }

    /**
     * Stores the moment of acceptance twice. The first is a 14-digit string from year down to
     * seconds, formatted in the default locale and time zone. The second is epoch milliseconds
     * from a separate clock read, which can be a few milliseconds later.
     */
    private void saveAcceptanceTime() {
        long timeStamp = System.currentTimeMillis();
        Date dtime = new Date(timeStamp);
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(dtime);
        VerizonSettings.getInstance(this).setEulaAcceptedDate(timeStr);
        VerizonSettings.getInstance(this).setEulaAcceptedTime(System.currentTimeMillis());
    }

    @Override
    protected void markSetupComplete() {
        // The status report is sent only while the settings say it has not yet been reported.
        if (!VerizonSettings.getInstance(this).isStatusReported()) {
            new StatusReporter(this).report("2");
        }
    }

    private void recordGracePeriodState() {
        // The grace-period status is set to "Failure" before the MDN is saved and the tracker
        // decides whether to report.
        VerizonSettings.getInstance(this).setGracePeriodStatus("Failure");
        VerizonSettings.getInstance(getApplicationContext()).setMdn(MdnResolver.getMdn(getApplicationContext()));
        new GracePeriodNotificationTracker(getApplicationContext()).reportIfNeeded();
    }

    private void trackInAppUpdateCounts() {
        // Each counter is sent as the event's label in string form, with no trigger and no value.
        AnalyticsEvents.trackEvent(this, VZGAEvent.IN_APP_UPDATE_NOTIFICITATION_SHOWN_COUNT,
                null, String.valueOf(VerizonSettings.getInstance(this).getInAppUpdateNotificationShownCount()), null);
        AnalyticsEvents.trackEvent(this, VZGAEvent.IN_APP_UPDATE_NOTIFICATION_SELECTED_COUNT,
                null, String.valueOf(VerizonSettings.getInstance(this).getInAppUpdateNotificationSelectedCount()), null);
    }

    protected boolean shouldShowUpsell() {
        return true;
    }

    @Override
    protected boolean requiresOnboarding() {
        return false;
    }
}
