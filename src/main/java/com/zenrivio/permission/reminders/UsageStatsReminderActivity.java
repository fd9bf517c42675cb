/*
 * Shows a reminder asking for usage-stats access, then hands off to an optional redirect intent
 * once that access exists. onCreate reads the "redirect_intent" and "launched_frm" extras, wires
 * the two buttons and reports that the reminder was shown. The settings button sets
 * waitingForGrant and registers a PermissionGrantedListener through the permission manager. The
 * grant callback reports a true result and redirects. onResume re-checks the permission on every
 * resume, unregistering the listener either way. "Not now", and back while access is still
 * missing, postpone the reminder and report a false result.
 */
package com.zenrivio.permission.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.monitor.AppMonitorService;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.utils.PermissionManager;
import com.zenrivio.utils.PermissionUtils;

public class UsageStatsReminderActivity extends BaseActivity implements ActionBarListener {

    private Button gotoSettingsButton;
    private Button notNowButton;

    /**
     * Activity to start once access is granted; when null, launchRedirectAndFinish only finishes.
     */
    private Intent redirectIntent = null;
    private Intent launchIntent = null;
    private PermissionGrantedListener grantListener;
    private PermissionManager permissionManager;
    /**
     * Passed unchanged to every report and forwarded to the redirect intent.
     */
    private String launchedFrom;
    private Context appContext = null;

    /**
     * Set by the settings button and cleared by onResume, so a return from settings without
     * granting can be told apart from the first resume.
     */
    private boolean waitingForGrant=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove the title bar
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        launchIntent = getIntent();
        redirectIntent = (Intent) launchIntent.getParcelableExtra("redirect_intent");
        launchedFrom = launchIntent.getStringExtra("launched_frm");
        permissionManager = new PermissionManager(appContext);
        setContentView(R.layout.usagestats_reminder);

        gotoSettingsButton = findViewById(R.id.btn_gosettings);
        gotoSettingsButton.setOnClickListener(gotoSettingsClickListener);
        notNowButton = findViewById(R.id.btn_notnow);
        notNowButton.setOnClickListener(notNowClickListener);

        PermissionUtils.reportReminderShown(this, launchedFrom);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // True means usage-stats access is still missing.
        boolean usageStatsPermission = permissionManager.isUsageStatsMissing();
        // Example: the user taps the settings button and comes back without granting;
        // waitingForGrant is true and access is missing, so the listener is removed, the flag is
        // cleared and the reminder stays. On the first resume after onCreate, neither branch runs.
        if(waitingForGrant && usageStatsPermission)
        {
            AppMonitorService.getInstance(UsageStatsReminderActivity.this).removePermissionGrantCallback(grantListener);
            waitingForGrant = false;
        }
        else if(!usageStatsPermission)
        {
            // Access was granted, possibly while the user was away in settings, so the callback is
            // dropped and the redirect happens from here.
            AppMonitorService.getInstance(UsageStatsReminderActivity.this).removePermissionGrantCallback(grantListener);
            launchRedirectAndFinish();
        }
    }

    private View.OnClickListener gotoSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            waitingForGrant = true;
            // A new listener on each tap; the field holds the latest one, which is the one
            // onResume removes.
            grantListener = new UsageStatsReminderActivity.PermissionGrantedListener();
            permissionManager.requestUsageStatsPermission(grantListener);
        }
    };

    private View.OnClickListener notNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Declining postpones the reminder and records a false result before closing.
            permissionManager.postponeReminder();
            PermissionUtils.reportUsageStatsResult(UsageStatsReminderActivity.this, launchedFrom,false);
            finish();
        }
    };

    private void launchRedirectAndFinish() {
        // if redirect intent is valid then launch it, to proceed with further process
        if (redirectIntent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the
            // task and clears the activities above it, instead of stacking a new copy.
            redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            redirectIntent.putExtra("launched_frm",launchedFrom);
            startActivity(redirectIntent);
        }
        finish();
    }

    /**
     * notifying when usage stats permission is granted. Once permission is granted by the subscriber,
     * launch redirect intent, from where this request has been made.
     */
    private class PermissionGrantedListener implements AppMonitorService.PermissionGrantCallback {
        @Override
        public void onPermissionGranted() {
            if(Logger.isLoggable("UsageStatsReminderAct",3)){
                Logger.d("UsageStatsReminderAct","in call to onPermissionGranted");
            }
            PermissionUtils.reportUsageStatsResult(UsageStatsReminderActivity.this,launchedFrom,true);
            launchRedirectAndFinish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The default back handling runs first. Access still missing counts as declining, and the
        // same postpone-and-report path as "Not now" runs; if access was granted, nothing is
        // reported here.
        if (permissionManager.isUsageStatsMissing()) {
            permissionManager.postponeReminder();
            PermissionUtils.reportUsageStatsResult(this, launchedFrom,false);
        }
    }


}
