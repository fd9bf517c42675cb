/*
 * Runs the dashboard: on each resume it may restart the VPN on an unlisted network, announces an
 * in-app update that has already downloaded, registers two local receivers, schedules coach-mark
 * dialogs and routes a messaging deep link to another screen. Coach-mark dialogs are built on the
 * main thread from on-screen positions read from the component list and insights fragments. One
 * lazily created AppUpdateManager, plus a listener kept in a field, lets onDestroy undo update
 * registration. Back presses go to the last attached DrawerController fragment, and VPN start
 * results arrive in success and failure, which update the stored VPN flags.
 */
package com.zenrivio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activities.identity.activities.IdentityComponentsActivity;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAComponent;
import com.zenrivio.android.mmssuite.SAComponentHolder;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.vpn.exception.StartVPNException;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.data.ServerCredentials;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.back.DrawerController;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.observers.DetachObserver;
import com.zenrivio.fragments.ComponentListFragment;
import com.zenrivio.fragments.InsightsFragment;
import com.zenrivio.fragments.VZWSecurityAdvisorTileFragment;
import com.zenrivio.fragments.coachmarks.BasicCoachMarkDialog;
import com.zenrivio.fragments.coachmarks.CoachMarkDialogData;
import com.zenrivio.fragments.coachmarks.PremiumCoachMarkDialog;
import com.zenrivio.fragments.coachmarks.SecurityAdvisorCoachMarkDialogData;
import com.zenrivio.fragments.coachmarks.SecurityAdvisorCoachkMarkDialog;
import com.zenrivio.fragments.coachmarks.SecurityHubCoachMarkDialog;
import com.zenrivio.fragments.coachmarks.SecurityHubCoachMarkDialogData;
import com.zenrivio.fragments.coachmarks.UpgradedCoachMarkDialog;
import com.zenrivio.identity.analytics.IdentityAnalytics;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.launch.LifecycleHelper;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.MonitorChecker;
import com.zenrivio.securityadvisor.chat.SecurityAdvisorChatActivity;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.verizon.permissions.activities.PermissionsPrimerGuideActivity;
import com.zenrivio.verizon.rating.AppRatingPrompt;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.services.ConnectionState;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.activity.MainVPNActivity;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import java.util.Set;

/**
 * Dashboard screen showing the component list and insights, with coach marks,
 * deep-link handling, in-app updates and VPN auto restart.
 */
public class DashboardActivity extends BaseActivity
        implements ActionBarListener2, ActivityPlugin, StartVPNCallback, DrawerController, DetachObserver, MMSAccessibilityService.AccessibilityServiceListener {
    private static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Obtained in onCreate; this activity is added to it as a listener in onStart and removed in
     * onDestroy.
     */
    private MonitorChecker accessibilityMonitor;
    /**
     * Found in onCreate; its window position is one of the points handed to the premium and basic
     * coach-mark dialogs.
     */
    private View navigationMenuView;
    /**
     * Set by onAttachFragment to the most recently attached fragment that implements
     * DrawerController; while it is null, back handling falls through to the base class.
     */
    private DrawerController backHandler = null;
    /**
     * Created on first use by getAppUpdateManager; onDestroy touches it only when it was actually
     * created.
     */
    private AppUpdateManager appUpdateManager = null;
    /**
     * Holds the update listener registered in checkInAppUpdate so onDestroy can unregister it if
     * INSTALLED never arrived.
     */
    private InstallStateUpdatedListener installListener = null;
    /**
     * VPN singleton used to read the current state and to start the VPN with this activity as the
     * result callback.
     */
    private VpnManager vpnConnectionManager;
    private LifecycleHelper lifecycleHelper;

    /**
     * Starts the dashboard activity
     *
     * @param context The context from which to start activity
     */
    public static void launch(Context context) {
        context.startActivity(IntentFactory.create(context, DashboardActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        navigationMenuView = findViewById(R.id.navigation_menu);
        vpnConnectionManager = VpnManager.getInstance(this);

        // Clears the splash-active flag once the dashboard is created; mode 0 is
        // Context.MODE_PRIVATE.
        getSharedPreferences("key_lifecycle_prefs", 0).edit()
                .putBoolean("key_splash_active", false)
                .apply();

        lifecycleHelper = new LifecycleHelper(this);

        // The update check runs once per activity creation, not on each resume, and the pending
        // action is recorded right after the check starts, before its asynchronous query returns.
        if (VerizonSettings.getInstance(this).isInAppUpdateEnabled()) {
            checkInAppUpdate();
            VerizonSettings.getInstance(this).setPendingAction("launchInAppUpdate");
        }

        // Campaign tracking reads the intent that created the activity, so it runs only here and
        // only when EIDTP is enabled.
        if (MSSComponentConfig.EIDTP.isEnabled(this)) {
            trackCampaignAnalytics();
        }
        // Must be assigned before onStart, which adds this activity as a listener on it.
        accessibilityMonitor = MonitorChecker.getInstance(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the following onResume read the TRIGGER and SCREEN
        // extras of the new intent instead of those of the intent that created the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onAttachFragment(FragmentRef fref) {
        super.onAttachFragment(fref);
        // Each attaching DrawerController replaces the previous one, so back is always offered to
        // the latest such fragment.
        if (fref.get() instanceof DrawerController) {
            this.backHandler = (DrawerController) fref.get();
        }
    }

    @Override
    public void onFragmentEvent(FragmentRef fref) {

    }

    /**
     * Starts the VPN only from UNKNOWN, ERROR or DISCONNECTING; any other VPNState is just logged.
     * The outcome arrives later, asynchronously, in success or failure.
     */
    private void restartVpn() {
        VPNState state = vpnConnectionManager.getVpnState();
        switch (state) {
            case UNKNOWN:
            case ERROR:
            case DISCONNECTING:
                // The location comes from LocationUtils, and this activity receives the result
                // through StartVPNCallback.
                vpnConnectionManager.startVpn(LocationUtils.getVpnLocation(this), this);
                if(Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "re start vpn in progress ");
                }
                break;
            default:
                break;
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Current state " + state);
        }
    }

    /**
     * Decides on resume whether the VPN should be brought back after an app upgrade, using stored
     * VPN flags, the current SSID and the live VPN state.
     */
    private void reconnectVpnIfUntrusted() {
        VpnStorage vpnStorage =  VpnStorage.getInstance(this);
        // The SSID may be null or empty; isTrustedNetwork2 then returns false, so such a network
        // is treated as not listed.
        String mCurrentSSID  = ConnectionState.getInstance().getSsid();
        // The debug block evaluates every condition again, including a second pass over the stored
        // networks, but only when debug logging is on.
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "mVerizonVPNStateManager.isVpnConnectedPreviously()" + vpnStorage.isVpnConnectedPreviously());
            Logger.debug(TAG, "MSSComponentConfig.ESAFE_WIFI.isEnabled(this): " + MSSComponentConfig.ESAFE_WIFI.isEnabled(this));
            Logger.debug(TAG, "mVpnConnectionManager.isVPNStarted(): " + vpnConnectionManager.isVpnStarted());
            Logger.debug(TAG, "isTrustedNetwork(this,mCurrentSSID): " + isTrustedNetwork2(DashboardActivity.this,mCurrentSSID));
            Logger.debug(TAG, "mVerizonVPNStateManager.isAppUpgradeSuccess(): " + vpnStorage.isAppUpgradeSuccess());
        }

        // All five must hold: ESAFE_WIFI enabled, upgrade-success stored true, VPN connected
        // before, SSID not in the scanned list, VPN not started. Because success clears the
        // upgrade-success flag, one successful restart stops further restarts until that flag is
        // set true again elsewhere.
        if (MSSComponentConfig.ESAFE_WIFI.isEnabled(this) && vpnStorage.isAppUpgradeSuccess() && vpnStorage.isVpnConnectedPreviously()
                && !isTrustedNetwork2(DashboardActivity.this,mCurrentSSID)
                && !vpnConnectionManager.isVpnStarted()) {

            restartVpn();

        }
    }

    /**
     * @return true if the given SSID is one of the stored scanned Wi-Fi networks
     */
    private boolean isTrustedNetwork2(Context context,String mCurrentSSID) {
        // Each stored entry is parsed from JSON into a ScannedWiFi and compared by exact,
        // case-sensitive SSID; an empty set or an empty current SSID yields false.
        Set<String> scannedWifiSet = VpnStorage.getInstance(context).getScannedWifiList();
        for(String scannedWifi : scannedWifiSet) {
            ScannedWiFi wifi = ScannedWiFi.fromJson(scannedWifi);
            if(!TextUtils.isEmpty(mCurrentSSID) && mCurrentSSID.equals(wifi.getSsid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on every start and removed only in onDestroy, so status callbacks reach
        // onAccessibilityServiceStatusChanged from the first start until destruction.
        accessibilityMonitor.addListener((MMSAccessibilityService.AccessibilityServiceListener) this);
        VerizonSettings.getInstance(this).refreshSessionState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The automatic reconnect check runs only on API 26 (Android O) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            reconnectVpnIfUntrusted();
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "OnResume called");
        }
        // Runs on every resume whatever the in-app update setting, so an update that finished
        // downloading while the activity was away is announced again through
        // IN_APP_UPDATE_DOWNLOADED.
        AppUpdateManager appUpdateManager = getAppUpdateManager();
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.installStatus() == InstallStatus.DOWNLOADED) {
                    broadcastUpdateDownloaded();
                }
            }
        });

        // Registered here and unregistered in onPause, so both broadcasts are handled only while
        // the activity is resumed.
        registerReceivers();
        // Coach marks are decided again on every resume from the current settings flags.
        showCoachMarks();
        // getIntent returns the latest intent set in onNewIntent, or the empty one that
        // launchScreen leaves behind.
        String trigger = getIntent().getStringExtra("TRIGGER");
        Logger.debug(TAG,"Trigger value:"+trigger);
        // Only a non-empty TRIGGER equal to MESSAGING in any letter case opens a screen; for
        // example TRIGGER=messaging with SCREEN=vpn starts MainVPNActivity.
        if (null != trigger && !trigger.isEmpty()) {
            if (trigger.equalsIgnoreCase("MESSAGING")) {
                String vpnScreen = getIntent().getStringExtra("SCREEN");
                launchScreen(trigger,vpnScreen);
            }
        }
        // The rating prompt appears when either the show flag or the timer flag is true; both are
        // read fresh on every resume.
        VerizonSettings settings = VerizonSettings.getInstance(this);
        boolean isShowAppRateDialog = settings.isAppRateDialogToShow();
        boolean isTimerCompleted = settings.isAppRateTimerCompleted();
        Logger.debug(TAG, "isAppRateDialogToShow : " +isShowAppRateDialog + "  isAppRateTimerCompleted : "+isTimerCompleted);
        if(isShowAppRateDialog || isTimerCompleted){
            Logger.debug(TAG, "AppReviewRating call");
            new AppRatingPrompt(this).show();
        }
    }

    /**
     * Maps a SCREEN value to an intent and starts it. A null or unknown screen starts nothing,
     * chat launches through its own helper, and catalog starts nothing when suppressed.
     */
    private void launchScreen(String trigger, String screen) {
        Logger.debug(TAG,"Screen value:"+screen);
        // The trigger is removed and the stored intent replaced before anything launches, so the
        // next onResume finds no TRIGGER and does not open the same screen twice.
        getIntent().removeExtra("TRIGGER");
        setIntent(new Intent());
        Intent launchIntent = null;
        if (null != screen) {

            switch (screen) {
                case "security":
                    launchIntent = IntentFactory.create(this, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "wifisecurity":
                case "privacy":
                case "websecurity":
                    // Three screens share this branch; the screen name itself becomes the
                    // FRAG_TO_LAUNCH extra.
                    launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("FRAG_TO_LAUNCH",screen);
                    break;
                case "vpn":
                    launchIntent = IntentFactory.create(this, MainVPNActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "idtp":
                    launchIntent = IntentFactory.create(this, IdentityComponentsActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "idtpcsid":
                    launchIntent = IntentFactory.create(this, IdentityComponentsActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra key is the trigger as received, so TRIGGER=messaging stores the
                    // key messaging rather than MESSAGING.
                    launchIntent.putExtra(trigger, "MESSAGING");
                    launchIntent.putExtra("FRAG_TO_LAUNCH", "idtpcsid");
                    break;
                case "vpnhistory":
                    launchIntent = IntentFactory.create(this, MainVPNActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("FRAG_TO_LAUNCH", screen);
                    break;
                case "scanhistory":
                    // An implicit action intent with SINGLE_TOP and no NEW_TASK, unlike the
                    // explicit cases; key_launch_history is set false.
                    launchIntent = new Intent("mcafee.intent.action.actr");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtra("key_launch_history", false);
                    launchIntent.putExtra("FRAG_TO_LAUNCH", screen);
                    break;
                case "securityreport":
                    launchIntent = new Intent("mcafee.intent.action.actr");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtra("key_launch_history", false);
                    break;
                case "chat":
                    // Chat starts through its own launcher, so launchIntent stays null and the
                    // start below is skipped.
                    SecurityAdvisorChatActivity.launchChat(this, getString(R.string.push_notification_chat_trigger));
                    break;
                case "knowledge":
                    // setClassName with a Context resolves the named class inside this app's
                    // package when the intent starts.
                    launchIntent = new Intent().setClassName(this, "com.zenrivio.securityadvisor.knowledgeportal.KnowledgePortalActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(trigger, "MESSAGING");
                    break;
                case "catalog":
                    // When the catalog is suppressed the intent stays null and nothing launches;
                    // otherwise the extra key comes from a string resource instead of the trigger.
                    if (!LaunchIntents.isCatalogSuppressed(this)) {
                        launchIntent = new Intent().setClassName(this, "com.zenrivio.activities.PostRegistrationDelegateActivity");
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra(this.getString(R.string.last_trigger_action), "MESSAGING");
                    }
                    break;
                case "notifications":
                    launchIntent = IntentFactory.create(this, VZWNotificationsActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "settings_vpn":
                    // The four settings cases differ only in FRAG_TO_LAUNCH, which repeats the
                    // screen name.
                    launchIntent = new Intent().setClassName(this, "com.zenrivio.activities.SettingsDeeplinkEntryActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(trigger, "MESSAGING");
                    launchIntent.putExtra("FRAG_TO_LAUNCH", "settings_vpn");
                    break;
                case "settings_security":
                    launchIntent = new Intent().setClassName(this, "com.zenrivio.activities.SettingsDeeplinkEntryActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(trigger, "MESSAGING");
                    launchIntent.putExtra("FRAG_TO_LAUNCH", "settings_security");
                    break;
                case "settings_idtp":
                    launchIntent = new Intent().setClassName(this, "com.zenrivio.activities.SettingsDeeplinkEntryActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(trigger, "MESSAGING");
                    launchIntent.putExtra("FRAG_TO_LAUNCH", "settings_idtp");
                    break;
                case "settings_support":
                    launchIntent = new Intent().setClassName(this, "com.zenrivio.activities.SettingsDeeplinkEntryActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(trigger, "MESSAGING");
                    launchIntent.putExtra("FRAG_TO_LAUNCH", "settings_support");
                    break;
                case "protectmore":
                    // Last case in the switch, so leaving it needs no break.
                    launchIntent= new Intent().setClassName(this, "com.alvavo.cdc.ui.CDCSliderActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            }
            // Reached for every non-null screen; only a built intent is started.
            if (launchIntent != null)
                startActivity(launchIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceivers in onResume so the receivers are never left registered
        // while paused.
        unregisterReceivers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flexible update flow, started with request code 1066, reports back here, and its
        // result is only passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean canHandleBack() {
        // With no back-handling fragment attached, the answer is false.
        return backHandler != null ? backHandler.canHandleBack() : false;
    }

    @Override
    public void handleBack() {
        if (backHandler != null) {
            backHandler.handleBack();
        }
    }

    @Override
    protected boolean onCustomBackPressed() {
        // The fragment consumes back only when it says it can; otherwise the base class decides
        // the result.
        if (backHandler != null && backHandler.canHandleBack()) {
            backHandler.handleBack();
            return true;
        }
        return super.onCustomBackPressed();
    }

    /**
     * @return navigation menu
     */
    public View getNavigationMenuView() {
        return navigationMenuView;
    }


    /**
     * Schedules at most one coach-mark set. With onboarding complete and hub marks pending, basic
     * marks show with the advisor when basic is pending and the advisor is available. Otherwise
     * upgraded marks show during an active upgrade flow, and premium marks show when any of
     * ESAFE_WIFI, EIDTP or ESECURITY_ADVISOR is enabled; each needs its own pending flag. Failing
     * all that, basic marks show without the advisor. Hub marks alone show when onboarding is
     * incomplete; advisor marks need the hub not pending.
     */
    private void showCoachMarks() {
        boolean isSetupCompleted = VerizonSettings.getInstance(getApplicationContext()).isOnboardingComplete();
        boolean newUserCoachMarksPending = VerizonSettings.getInstance(getApplicationContext()).isBasicCoachMarkPending();
        boolean premiumCoachMarksPending = VerizonSettings.getInstance(getApplicationContext()).isPremiumCoachMarkPending();
        boolean upgradeCoachMarksPending = VerizonSettings.getInstance(getApplicationContext()).isUpgradedCoachMarkPending();
        boolean securityHubCoachMarksPending = VerizonSettings.getInstance(getApplicationContext()).isSecurityHubPending();
        boolean securityAdvisorCoachMarksPending = VerizonSettings.getInstance(getApplicationContext()).isAdvisorPending();

        if (isSetupCompleted && securityHubCoachMarksPending) {
            if(newUserCoachMarksPending && LaunchIntents.isAdvisorAvailable(this)) {
                // Passing true adds the advisor tile to the basic set.
                showBasicCoachMarks(true);
            } else if (VerizonSettings.getInstance(getApplicationContext()).isUpgradeFlowActive()) {
                if (upgradeCoachMarksPending
                        && (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())
                        || MSSComponentConfig.EIDTP.isEnabled(getApplicationContext())
                        || MSSComponentConfig.ESECURITY_ADVISOR.isEnabled(getApplicationContext()))) {
                    showUpgradedCoachMarks();
                }
            } else if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())
                    || MSSComponentConfig.EIDTP.isEnabled(getApplicationContext())
                    || MSSComponentConfig.ESECURITY_ADVISOR.isEnabled(getApplicationContext())) {
                if (premiumCoachMarksPending) {
                    showPremiumCoachMarks();
                }
            } else if (VerizonSettings.getInstance(this).isBasicCoachMarkSkipped() && !LaunchIntents.isBasicCoachMarkExempt(this)) {
                showBasicCoachMarks(false);
            } else {
                showBasicCoachMarks(false);
            }
            // Logged whenever this branch is taken, even when the chosen set's pending flag was
            // false and nothing was scheduled.
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Showing coach marks");
        } else if (securityHubCoachMarksPending) {
            // Hub marks wait 500 ms here, then showSecurityHubCoachMarks posts once more to the
            // main looper before it reads any positions.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    showSecurityHubCoachMarks();
                }
            }, 500);
        } else if (isSetupCompleted && securityAdvisorCoachMarksPending) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    showSecurityAdvisorCoachMarks();
                }
            }, 500);
        }
    }

    /**
     * After 500 ms, and only if both fragments are resumed and visible, it focuses two titles,
     * reads nine positions and adds a PremiumCoachMarkDialog to the component list's child
     * fragment manager. If either fragment fails the check, nothing is shown and there is no
     * retry.
     */
    private void showPremiumCoachMarks() {
        // The dialog is built 500 ms later on the main thread, so the positions reflect the layout
        // at that moment rather than at resume time.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ComponentListFragment componentListFragment = (ComponentListFragment) getSupportFragmentManager().findFragmentById(R.id.component_list);
                InsightsFragment insightsFragment = (InsightsFragment) getSupportFragmentManager().findFragmentById(R.id.insights);
                if (componentListFragment != null && componentListFragment.isResumed() && componentListFragment.isVisible()
                        && insightsFragment != null && insightsFragment.isResumed() && insightsFragment.isVisible()) {

                    View activityReportTitle = componentListFragment.getActivityReportTitle();
                    // requestChildFocus is called before any location is read, so any scrolling it
                    // causes is already reflected in the coordinates.
                    activityReportTitle.getParent().requestChildFocus(activityReportTitle, activityReportTitle);
                    VZWSecurityAdvisorTileFragment fragment = (VZWSecurityAdvisorTileFragment) componentListFragment.getChildFragmentManager().findFragmentById(R.id.security_advisor);
                    if (fragment != null) {
                        View tileTitleView = fragment.getTileTitleView();
                        tileTitleView.getParent().requestChildFocus(tileTitleView, tileTitleView);
                    }

                    // getLocationInWindow fills index 0 with x and index 1 with y, in window
                    // coordinates.
                    int[] navLocation = new int[2];
                    getNavigationMenuView().getLocationInWindow(navLocation);

                    int[] securityLocation = componentListFragment.getSecurityTileLocation();
                    int[] safeWifiLocation = componentListFragment.getSafeWifiTileLocation();
                    int[] IDTPLocation = componentListFragment.getIdtpTileLocation();
                    int[] activityLocation = new int[2];
                    componentListFragment.getActivityReportTitle().getLocationInWindow(activityLocation);
                    int[] breachLocation = new int[2];
                    insightsFragment.getBreachesCountView().getLocationInWindow(breachLocation);
                    int[] threatsLocation = new int[2];
                    insightsFragment.getThreatsCountView().getLocationInWindow(threatsLocation);
                    int[] visitedLocation = new int[2];
                    insightsFragment.getNetworksTextView().getLocationInWindow(visitedLocation);
                    int[] advisorLocation = componentListFragment.getSecurityAdvisorTileLocation();

                    // Positions go in this order: security, Safe Wi-Fi, IDTP, activity report,
                    // navigation, breaches, threats, networks visited, advisor.
                    CoachMarkDialogData dialogData = new CoachMarkDialogData(securityLocation, safeWifiLocation,
                            IDTPLocation,
                            activityLocation,
                            navLocation,
                            breachLocation,
                            threatsLocation,
                            visitedLocation,
                            advisorLocation);

                    PremiumCoachMarkDialog dialog = PremiumCoachMarkDialog.create(dialogData);
                    dialog.setStyle(1, android.R.style.Theme_Black);
                    // The dialog belongs to the component list fragment's child manager, and this
                    // commit is reached only while that fragment is resumed.
                    componentListFragment.getChildFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commit();
                }
            }
        }, 500);

        // Logged when the runnable is scheduled, before it decides whether anything is shown.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "shown premium coach marks");
        }
    }

    /**
     * advisorVisible chooses between nine-argument data with the Safe Wi-Fi action and advisor
     * positions and eight-argument data without them; breaches and networks visited are measured
     * but passed as null in both.
     */
    private void showBasicCoachMarks(final boolean advisorVisible) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InsightsFragment insightsFragment = (InsightsFragment) getSupportFragmentManager().findFragmentById(R.id.insights);
                ComponentListFragment componentListFragment = (ComponentListFragment) getSupportFragmentManager().findFragmentById(R.id.component_list);

                if (componentListFragment != null && componentListFragment.isResumed() && componentListFragment.isVisible()
                        && insightsFragment != null && insightsFragment.isResumed() && insightsFragment.isVisible()) {
                    View activityReportTitle = componentListFragment.getActivityReportTitle();
                    activityReportTitle.getParent().requestChildFocus(activityReportTitle, activityReportTitle);

                    // The advisor tile is focused only when it belongs to this set.
                    if (advisorVisible) {
                        VZWSecurityAdvisorTileFragment fragment = (VZWSecurityAdvisorTileFragment) componentListFragment.getChildFragmentManager().findFragmentById(R.id.security_advisor);
                        if (fragment != null) {
                            View tileTitleView = fragment.getTileTitleView();
                            tileTitleView.getParent().requestChildFocus(tileTitleView, tileTitleView);
                        }
                    }
                    int[] securityLocation = componentListFragment.getSecurityTileLocation();
                    int[] navLocation = new int[2];
                    getNavigationMenuView().getLocationInWindow(navLocation);
                    // Uses the Safe Wi-Fi action location, not the tile location that the premium
                    // and upgraded sets use.
                    int[] safeWifiLocation = componentListFragment.getSafeWifiActionLocation();
                    int[] activityLocation = new int[2];
                    componentListFragment.getActivityReportTitle().getLocationInWindow(activityLocation);
                    int[] breachLocation = new int[2];
                    insightsFragment.getBreachesCountView().getLocationInWindow(breachLocation);
                    int[] threatsLocation = new int[2];
                    insightsFragment.getThreatsCountView().getLocationInWindow(threatsLocation);
                    int[] visitedLocation = new int[2];
                    insightsFragment.getNetworksTextView().getLocationInWindow(visitedLocation);
                    int[] advisorLocation = componentListFragment.getSecurityAdvisorTileLocation();
                    CoachMarkDialogData dialogData;
                    if (advisorVisible) {
                        dialogData = new CoachMarkDialogData(securityLocation,
                                safeWifiLocation,
                                null,
                                activityLocation,
                                navLocation,
                                null,
                                threatsLocation,
                                null,
                                advisorLocation);
                    } else {
                        dialogData = new CoachMarkDialogData(securityLocation,
                                null,
                                null,
                                activityLocation,
                                navLocation,
                                null,
                                threatsLocation,
                                null);
                    }
                    BasicCoachMarkDialog dialog = BasicCoachMarkDialog.factory.create(dialogData);
                    dialog.setStyle(1, android.R.style.Theme_Black);
                    componentListFragment.getChildFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commit();
                }
            }
        }, 500);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "shown basic coach marks");
        }
    }

    /**
     * Focuses the insights title rather than the activity report, then passes only the Safe Wi-Fi,
     * IDTP, breaches, networks visited and advisor positions, with security, activity report,
     * navigation and threats left null.
     */
    private void showUpgradedCoachMarks() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InsightsFragment insightsFragment = (InsightsFragment) getSupportFragmentManager().findFragmentById(R.id.insights);
                ComponentListFragment componentListFragment = (ComponentListFragment) getSupportFragmentManager().findFragmentById(R.id.component_list);
                if (componentListFragment != null && componentListFragment.isResumed() && componentListFragment.isVisible()
                        && insightsFragment != null && insightsFragment.isResumed() && insightsFragment.isVisible()) {
                    View insightsTitle = insightsFragment.getInsightsTitle();
                    insightsTitle.getParent().requestChildFocus(insightsTitle, insightsTitle);
                    VZWSecurityAdvisorTileFragment fragment = (VZWSecurityAdvisorTileFragment) componentListFragment.getChildFragmentManager().findFragmentById(R.id.security_advisor);
                    if (fragment != null) {
                        View tileTitleView = fragment.getTileTitleView();
                        tileTitleView.getParent().requestChildFocus(tileTitleView, tileTitleView);
                    }
                    int[] safeWifiLocation = componentListFragment.getSafeWifiTileLocation();
                    int[] IDTPLocation = componentListFragment.getIdtpTileLocation();
                    int[] breachLocation = new int[2];
                    insightsFragment.getBreachesCountView().getLocationInWindow(breachLocation);
                    int[] threatsLocation = new int[2];
                    insightsFragment.getThreatsCountView().getLocationInWindow(threatsLocation);
                    int[] visitedLocation = new int[2];
                    insightsFragment.getNetworksTextView().getLocationInWindow(visitedLocation);
                    int[] advisorLocation = componentListFragment.getSecurityAdvisorTileLocation();

                    CoachMarkDialogData dialogData = new CoachMarkDialogData(null,
                            safeWifiLocation,
                            IDTPLocation,
                            null,
                            null,
                            breachLocation,
                            null,
                            visitedLocation,
                            advisorLocation);

                    UpgradedCoachMarkDialog dialog = UpgradedCoachMarkDialog.create(dialogData);
                    dialog.setStyle(1, android.R.style.Theme_Black);
                    componentListFragment.getChildFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commit();
                }
            }
        }, 500);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "shown upgraded coach marks");
        }
    }


    /**
     * Needs only the insights fragment and checks no pending flag. It posts without delay, so a
     * call from the scroll broadcast runs on the next main-loop pass.
     */
    private void showSecurityHubCoachMarks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {

                InsightsFragment insightsFragment = (InsightsFragment) getSupportFragmentManager().findFragmentById(R.id.insights);
                if (insightsFragment != null && insightsFragment.isResumed() && insightsFragment.isVisible()) {

                    View insightsTitle = insightsFragment.getInsightsTitle();
                    insightsTitle.getParent().requestChildFocus(insightsTitle, insightsTitle);

                    int[] breachLocation = new int[2];
                    insightsFragment.getBreachesCountView().getLocationInWindow(breachLocation);
                    int[] threatsLocation = new int[2];
                    insightsFragment.getThreatsCountView().getLocationInWindow(threatsLocation);
                    int[] visitedLocation = new int[2];
                    insightsFragment.getNetworksTextView().getLocationInWindow(visitedLocation);
                    SecurityHubCoachMarkDialogData dialogData = new SecurityHubCoachMarkDialogData(
                            breachLocation, threatsLocation, visitedLocation);

                    SecurityHubCoachMarkDialog dialog = SecurityHubCoachMarkDialog.factory.create(dialogData);
                    dialog.setStyle(1, android.R.style.Theme_Black);
                    // Added to the insights fragment's child manager, unlike the other sets, which
                    // use the component list.
                    insightsFragment.getChildFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commit();

                }
            }
        });
    }

    /**
     * Returns early unless the component list is resumed and visible. The advisor title is focused
     * only when its child fragment exists, yet the dialog is still built from the tile location.
     */
    private void showSecurityAdvisorCoachMarks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                final ComponentListFragment componentListFragment =
                        (ComponentListFragment) getSupportFragmentManager().findFragmentById(R.id.component_list);
                // Leaves without showing anything, and without any retry, when the fragment is
                // absent or not on screen.
                if (componentListFragment == null || !componentListFragment.isResumed() || !componentListFragment.isVisible()) return;
                VZWSecurityAdvisorTileFragment fragment = (VZWSecurityAdvisorTileFragment) componentListFragment.getChildFragmentManager().findFragmentById(R.id.security_advisor);
                if (fragment != null) {
                    View tileTitleView = fragment.getTileTitleView();
                    tileTitleView.getParent().requestChildFocus(tileTitleView, tileTitleView);
                }
                int[] advisorLocation = componentListFragment.getSecurityAdvisorTileLocation();
                SecurityAdvisorCoachkMarkDialog dialog = SecurityAdvisorCoachkMarkDialog.create(
                        new SecurityAdvisorCoachMarkDialogData(advisorLocation));
                dialog.setStyle(1, android.R.style.Theme_Black);
                componentListFragment.getChildFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commit();
            }
        });
    }

    /**
     * Opens the primer only when MdnResolver reports activation; CLEAR_TOP with SINGLE_TOP reuses
     * an existing primer instance instead of stacking another, and DISABLE_CLOSE_BUTTON is passed
     * as true.
     */
    public void openPermissionsPrimer() {
        if (MdnResolver.isActivated(this)) {
            Intent primerIntent = new Intent(this, PermissionsPrimerGuideActivity.class);
            primerIntent.putExtra("DISABLE_CLOSE_BUTTON", true);
            primerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(primerIntent);
        }
    }

    /**
     * Handles SCROLL_DASHBOARD_TO_TOP by showing security hub coach marks whether or not they are
     * pending.
     */
    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSecurityHubCoachMarks();
        }
    };

    /**
     * Handles COACHMARKS_COMPLETED by opening the permissions primer; local broadcasts are
     * delivered on the main thread, so runOnUiThread runs the call at once.
     */
    private final BroadcastReceiver coachMarksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    openPermissionsPrimer();
                }
            });
        }
    };

    /**
     * The same receiver instances are used to register and to unregister, so onPause removes
     * exactly what onResume added.
     */
    private void registerReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(
                scrollToTopReceiver, new IntentFilter("SCROLL_DASHBOARD_TO_TOP"));
        localBroadcastManager.registerReceiver(
                coachMarksReceiver, new IntentFilter("COACHMARKS_COMPLETED"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(scrollToTopReceiver);
        localBroadcastManager.unregisterReceiver(coachMarksReceiver);
    }

    /**
     * The listener is registered before the availability query so that state changes from the flow
     * started by that query are seen. Only DOWNLOADED and INSTALLED are acted on. On INSTALLED the
     * listener removes itself; otherwise it stays registered until onDestroy.
     */
    private void checkInAppUpdate() {

        final AppUpdateManager appUpdateManager = getAppUpdateManager();
        // The listener is stored in the field inside the register call, so the registered object
        // and the one kept for onDestroy are the same.
        appUpdateManager.registerListener(installListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                switch(state.installStatus()) {
                    case InstallStatus.DOWNLOADED :
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "update downloaded");
                        }
                        broadcastUpdateDownloaded();
                        break;
                    case InstallStatus.INSTALLED:
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "install completed");
                        }
                        appUpdateManager.unregisterListener(this);
                        break;
                    default :
                        break;
                }

            }
        });


        // The query resolves asynchronously and only success is handled, so a failed query starts
        // no update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {

                // Only a flexible update reported as available starts the flow; immediate updates
                // and other availability states are ignored.
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    startInAppUpdate(result);
                }
            }
        });
    }

    /**
     * Sent to local receivers only; both the install listener and the onResume check use it.
     */
    private void broadcastUpdateDownloaded() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("IN_APP_UPDATE_DOWNLOADED"));
    }

    /**
     * Starts the flexible update flow on this activity, and its result returns to onActivityResult
     * with request code 1066. A SendIntentException is logged at error level and otherwise
     * ignored.
     */
    private void startInAppUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "starting the in-app update");
            }
            AppUpdateManager appUpdateManager = getAppUpdateManager();
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.FLEXIBLE, this, 1066);
        } catch (IntentSender.SendIntentException e) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }
    /**
     * @return in app update manager
     */
    private AppUpdateManager getAppUpdateManager() {

        // Lazy creation keeps one instance, so the listener registered in checkInAppUpdate is
        // unregistered in onDestroy on the same manager.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory
                    .create(this);
        }
        return appUpdateManager;
    }
    /**
     * Two independent intent flags drive tracking: the messaging flag sends CAMPAIGN_ID, and the
     * second launch-source flag sends the cid extra through two tracker calls. A missing ID is
     * sent as an empty string, and both can fire for one intent.
     */
    private void trackCampaignAnalytics(){
        Intent campaignIntent = getIntent();
        boolean campaignIntentCid = campaignIntent.getBooleanExtra("launched from messaging",false);
        boolean launchedFromAppsFlyer = false;

        // The second flag is read from the raw extras and cast to Boolean; the scheme extra is
        // read only for the debug log.
        if((campaignIntent.getExtras() != null) && campaignIntent.getExtras().get("launched from appsflyer") != null){
            launchedFromAppsFlyer = (Boolean)campaignIntent.getExtras().get("launched from appsflyer");
            String appsFlyerScheme = (String)campaignIntent.getExtras().get("apps_flyer_scheme");

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "object value "+launchedFromAppsFlyer+appsFlyerScheme);
            }
        }
        if(campaignIntentCid) {
            String CampaignId = campaignIntent.getStringExtra("CAMPAIGN_ID");
            if (CampaignId != null)
                IdentityAnalytics.tracker.trackCampaignId(this, CampaignId);
            else
                IdentityAnalytics.tracker.trackCampaignId(this, "");

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "messaging Campaign analytics sent");
            }

        }
        if(launchedFromAppsFlyer){
            String appsFlyerCid = campaignIntent.getStringExtra("cid");
            if (appsFlyerCid != null) {
                IdentityAnalytics.tracker.trackAppsFlyerCid(this, appsFlyerCid);
                IdentityAnalytics.tracker.trackAppsFlyerCampaign(this, appsFlyerCid);
            }else {
                IdentityAnalytics.tracker.trackAppsFlyerCid(this, "");
                IdentityAnalytics.tracker.trackAppsFlyerCampaign(this, "");
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "apps flyer Campaign analytics sent");
            }

        }


    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean status) {
        // Protection counts only if the stored protection setting is true and the SA config exists
        // and is enabled. Status 1 is written only when the service is on as well; otherwise
        // nothing is written, so this callback never lowers the stored status.
        SAComponentHolder settingsHolder = SAStorageAgent.getSettingsStorage(this);
        boolean protect = settingsHolder.getBoolean("protection", false)
                && SAComponent.getSaConfig(this) != null
                && SAComponent.getSaConfig(this).isSaEnabled();
        Logger.debug(TAG, "Accessibility : " + status + " WP : " + protect);
        if (status && protect) {
            VerizonSettings.getInstance(this).setProtectionStatus(1);
        }
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent event) {
    }

    @Override
    public boolean showBackButton() {
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onStart.
        accessibilityMonitor.removeListener(this);
        // Both checks are needed: the manager exists only if update code ran, and the listener
        // only if checkInAppUpdate ran.
        if (appUpdateManager != null && installListener != null) appUpdateManager.unregisterListener(installListener);
    }

    @Override
    public void success(ServerCredentials serverCredentials) {
        if(Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "VPN started successfully" + serverCredentials.toString());
        VpnStorage vpnStorage = VpnStorage.getInstance(this);
        // Clearing upgrade-success makes reconnectVpnIfUntrusted skip later restarts until that
        // flag is set true again; the previous-connection flag is set and the pending reconnect is
        // cleared.
        vpnStorage.setVpnAutoStart(false);
        vpnStorage.setAppUpgradeSuccess(false);
        vpnStorage.setVpnConnectedPreviously(true);
        vpnStorage.setReconnectPending(false);

        onVpnStartSuccess();
    }

    private void onVpnStartSuccess() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "VPN start is successful");
        }
        SettingsStore.getInstance(this).setVpnEnabled(true);
        WifiHelper.getInstance(this).onVpnStarted();
        // Stores the VPN as enabled, notifies WifiHelper, and announces VPN_START_SUCCESS to local
        // receivers.
        LocalBroadcastManager.getInstance(this) .sendBroadcast(new Intent("VPN_START_SUCCESS"));
    }

    @Override
    public void failure(StartVPNException e) {
        // Only logs; the stored flags stay as they were, so the next resume on API 26 and above
        // can try the restart again if all its conditions still hold.
        if(Logger.isLoggable(TAG, Log.ERROR)) {
            Logger.error(TAG, "Failure starting VPN: " +
                    (e != null ? e.getErrorMessage() : "Exception is null"));
        }
    }
}
