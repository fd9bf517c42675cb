/*
 * Shows the main VPN screen, schedules ConnectivitySchedulerWorkerService through JobScheduler2 on
 * every creation, and routes launch intents. Notification taps are tracked as analytics events
 * through onNewIntent, which onCreate also calls for the launch intent. A FRAG_TO_LAUNCH extra of
 * "vpnhistory" opens NetworkProtectedActivity. Whether the back button shows, and whether back
 * navigates to the dashboard, depends on isVpnPackage, which checks this app's package name.
 */
package com.zenrivio.verizon.vpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.services.jobScheduler.ConnectivitySchedulerWorkerService;
import com.zenrivio.verizon.vpn.ui.networkProtected.NetworkProtectedActivity;

public class MainVPNActivity extends BaseActivity implements ActionBarListener2, ActivityPlugin {
    private static String logTag = MainVPNActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_vpn_screen);

        AnalyticsEvents.trackScreen(getApplicationContext(), getString(R.string.safe_wifi_home_screen), null);

        JobScheduler2.schedule(getApplicationContext(), ConnectivitySchedulerWorkerService.class, 1, 5000L, true);

        Intent intent = getIntent();
        // Calling onNewIntent by hand applies the notification check to the first launch as well
        // as to later intents delivered to this instance.
        onNewIntent(intent);
        if (intent.hasExtra("FRAG_TO_LAUNCH")) {
            String launchFragTag = intent.getStringExtra("FRAG_TO_LAUNCH");
            // The match ignores case, so "VPNHistory" also opens the history screen; the null
            // check covers an extra that is present with a non-string value.
            if (launchFragTag != null && launchFragTag.equalsIgnoreCase("vpnhistory")) {
                Intent i = new Intent(MainVPNActivity.this, NetworkProtectedActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean showBackButton() {
        return isVpnPackage();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isVpnPackage()) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("SafeWifiNotification")) {
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "User clicked on Safe Wifi notification send analytics");
                }
                AnalyticsEvents.trackEvent(this, VZGAEvent.CAMPAIGN_SAFE_WIFI_ON_NOTIFICATION, "inapp", null, getString(R.string.safe_wifi));
            }
        }

    }

    @Override
    public void onBackPressed() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "User clicked back button, land on dashboard");
        }

        if (isVpnPackage()) {
            Intent intent = IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard");
            // CLEAR_TOP removes activities above an existing dashboard instead of stacking a new
            // one, and super.onBackPressed then finishes this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Returns true only for the two package names listed, compared ignoring case; any other
     * package hides the back button and skips the dashboard hop and the notification analytics.
     */
    private boolean isVpnPackage() {
        String vpnPackageName = getPackageName();
        if (vpnPackageName == null) {
            return false;
        }
        return vpnPackageName.equalsIgnoreCase("com.renratro.android.verizon.vms") ||
                vpnPackageName.equalsIgnoreCase("com.securityandprivacy.android.verizon.vms");
    }

    @Override
    protected boolean requiresOnboarding() {
        return false;
    }

}
