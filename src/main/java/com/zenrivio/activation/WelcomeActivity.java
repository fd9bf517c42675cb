/*
 * Shows the licence and privacy terms and records their acceptance. The terms come from the
 * launching intent's URLs, or from defaults when either is missing, and are rendered as clickable
 * HTML. Pressing next runs acceptEula, which stores the accepted and shown flags, marks setup
 * status, returns RESULT_OK, notifies a waiting OOBE call and finishes, while a background task
 * reports the event and the referrer campaign. Pressing back instead reports the terms as not
 * accepted and kills the process.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activation.fragments.EulaUrls;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.StackScope;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.EulaScheduler;

public class WelcomeActivity extends BaseActivity implements ActionBarListener, ActivityPlugin{
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            acceptEula();
        }
    };
    
    private Button nextButton;
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Button btnNext = findViewById(R.id.btn_next);
            btnNext.setEnabled(isChecked);
        }
    };
    
    /**
     * The stored flags and the result are set before finish so the caller and later screens see
     * acceptance; the OOBE service is notified only when a call is waiting for the answer.
     */
    protected void acceptEula() {
        RegistrationStorage.getInstance(this).setEulaAccepted(true);
        RegistrationStorage.getInstance(this).setWelcomeShown(true);
        markSetupComplete();
        setResult(RESULT_OK);
        if (OOBEService.isCallInProgress()) {
            OOBEService.setResultAndNotify(BackgroundRegistrationError.ResultCode.SUCCESS);
        }
        
        // Uses the application context in the background task so it does not depend on this
        // activity, which finishes right away without waiting for the report.
        Context appContext = getApplicationContext();
        BackgroundExecutor.execute(new Runnable() {
            
            @Override
            public void run() {
                logEulaAccepted(appContext);
                GPReferrerHandler.reportCampaignIfNeeded(appContext); 
            }
        });
        
        finish();
    }
    
    protected void markSetupComplete() {
        new EulaScheduler(this).setStatus("2");
    }
    
    protected void logEulaAccepted(Context context) {
        ReportSession reportSession = new ReportSessionImpl(context);
        // Sends the acceptance event only while the report session is enabled; all its fields are
        // fixed values.
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "lifecycle_eulaAccepted");
            report.putField("category", "Lifecycle");
            report.putField("action", "Eula Accepted");
            report.putField("interactive", String.valueOf(true));
            report.putField("feature", "General");

            reportSession.send(report);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* remove the title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.welcome_screen);
        String eulaUrl = getIntent().getStringExtra("eulaurl");
        String privacyUrl = getIntent().getStringExtra("privacyurl");
        
        // If either URL is missing both are replaced from defaults. Example: a given licence URL
        // with an empty privacy URL yields both default URLs.
        if (TextUtils.isEmpty(eulaUrl) || TextUtils.isEmpty(privacyUrl)) {
            eulaUrl = EulaUrls.getEulaUrl(this);
            privacyUrl = EulaUrls.getPrivacyUrl(this);
        }

        // The chosen privacy URL is stored in settings for use elsewhere.
        SettingsStore.getInstance(getApplicationContext()).setPrivacyUrl(privacyUrl);

        // The first text receives the privacy URL twice; the second receives the licence URL then
        // the privacy URL. LinkMovementMethod makes the HTML links tappable.
        String eulaHtmlText = String.format(getString(R.string.eula_text), privacyUrl, privacyUrl);
        TextView textView = findViewById(R.id.eula_text);
        textView.setText(Html.fromHtml(eulaHtmlText));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        
        eulaHtmlText = String.format(getString(R.string.eula_text_second),
                eulaUrl, privacyUrl);
        textView = findViewById(R.id.eula_text_second);
        textView.setText(Html.fromHtml(eulaHtmlText));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(nextClickListener);
        
        PackageManager packageManager = getPackageManager();
        // The data-charge warning is hidden on devices without telephony.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            findViewById(R.id.data_charge_warn).setVisibility(View.GONE);
        }
        
        final ScrollView scrollView = findViewById(R.id.scrollParent);
        
        // Posting, even with zero delay, runs the scroll after the current layout pass so it
        // applies to the measured content.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 0);
    }

    @Override
    public void onBackPressed() {
        // Back clears every activity stack scope, reports the licence as not accepted to a waiting
        // OOBE call, then kills the process.
        new ActivityStackLauncher(getApplicationContext()).clear(StackScope.ALL);
        
        if (OOBEService.isCallInProgress()) {
            OOBEService.setResultAndNotify(BackgroundRegistrationError.ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED);
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
