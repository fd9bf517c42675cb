/*
 * Shows a prompt when ARP spoofing is detected on the current Wi-Fi, so the user can disconnect or
 * stay connected and can tick a box to remember the choice. onCreate reads the access-point extras
 * and wires two buttons. Each button sets queryResult or opens system settings, then calls
 * applyUserSelection, which acts on the result and then calls the overridable
 * onUserSelectionApplied hook. A static weak reference and isActive flag expose the live instance,
 * and both are cleared in onDestroy. Receivers close the screen when connectivity is lost or a VPN
 * starts, and they relabel the secure-connect button when upsell text arrives.
 */
package com.zenrivio.wifiprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.LinearLayout;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.IxsaRixActivity;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class ARPDetectionQueryActivity extends IxsaRixActivity {

    private static String TAG = ARPDetectionQueryActivity.class.getSimpleName();
    protected CheckBox rememberChoice;
    protected Button disconnectButton;
    protected Button connectButton;
    protected Button connectSecurelyButton;
    protected LinearLayout disconnectLayout;
    private String ssid;
    private boolean prefWearSettings = false;
    /**
     * Set true in onCreate and false in onDestroy, and read by other code through isActive().
     */
    private static boolean isActive = false;
    /**
     * Held weakly so this static field does not keep a destroyed activity in memory;
     * connectivityReceiver finishes the screen through it.
     */
    public static WeakReference<ARPDetectionQueryActivity> currentInstance = null;

    /**
     * Bound to the main looper so the button label is changed on the UI thread; only what value 1,
     * posted by safeWifiReceiver with the text under KEY_SAFE_WIFI_TEXT, is handled, and other
     * values are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    String text = bundle.getString("KEY_SAFE_WIFI_TEXT");
                    setSafeWifiText(text);
                    break;
                default:
                    break;
            }
        }
    };

    private void setSafeWifiText(String text) {
        // A missing upsell extra arrives as null, and the button then keeps its current label.
        if (text == null) {
            return;
        }
        connectSecurelyButton.setText(String.valueOf(text));
    }

    /**
     * UNKNOWN is only the starting value; the remember checkbox turns a plain stay or disconnect
     * into WHITELIST_IT or BLACKLIST_IT.
     */
    public static enum QueryResult {
        UNKNOWN, REMAIN_CONNECTED, DISCONNECT_CURRENT, BLACKLIST_IT, WHITELIST_IT
    }

    /**
     * applyUserSelection switches on whatever value this holds when it is called; the button
     * handlers assign it just before that call.
     */
    protected QueryResult queryResult = QueryResult.UNKNOWN;

    /**
     * Both stay empty unless the launching intent carries the connect_AP and clashed_AP extras;
     * connectAp is the logging fallback when the SSID is empty.
     */
    private String connectAp = "";
    private String clashedAp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.d(TAG, "ARPDetectionQueryActivity:: OnCreate");
        super.onCreate(savedInstanceState);
        // Published before the receivers are registered, so a connectivity broadcast can already
        // find this instance.
        ARPDetectionQueryActivity.currentInstance = new WeakReference<ARPDetectionQueryActivity>(this);
        ARPDetectionQueryActivity.isActive = true;

        setContentView(R.layout.open_wifi_query_view);

        // Must stay paired with the unregisterReceiver call in onDestroy, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        registerLocalReceivers();

        Intent intent = getIntent();

        // Extras are read only on a fresh launch. After a recreation, savedInstanceState is
        // non-null and these fields are not restored, so they keep their empty defaults.
        if (savedInstanceState == null && intent != null && intent.getExtras() != null) {

            String rawData = intent.getExtras().getString("connect_AP");
            connectAp = rawData;
            rawData = intent.getExtras().getString("clashed_AP");
            clashedAp = rawData;
        }

        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        connectSecurelyButton = findViewById(R.id.button_connect_securely);
        // This SSID is the one shown in the title, the disconnect toast and both analytics events.
        ssid = wifiManager.getConnectionInfo().getSSID();
        TextView appTitle = findViewById(R.id.app_title);
        appTitle.setText(com.zenrivio.wifi.util.WifiUtils.buildDescription(ssid));
        // For example, an empty SSID with connect_AP "Cafe" logs "Cafe"; the fallback affects only
        // this log line.
        String ssidVal = TextUtils.isEmpty(ssid) ? connectAp : ssid;
        Logger.d(TAG, "ARP spoofing detected on WiFi: " + ssidVal);

        ConfigManager.getInstance(this)
                .getBoolConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);
        // getBooleanPref returns true when the key has never been stored.
        prefWearSettings = getBooleanPref("pref_wear_settings");
        SettingsStore settings = SettingsStore.getInstance(this);
        settings.markWifiQueryShown();
        TextView siteInfo = findViewById(R.id.ScreenSubTitle);
        siteInfo.setText(this.getString(R.string.vzw_mange_wifi_not_secure));

        rememberChoice = findViewById(R.id.ws_remember_choice);
        rememberChoice.setTextColor(Color.BLACK);

        disconnectButton = findViewById(R.id.button_disconnect);

        disconnectLayout = findViewById(R.id.ll_disconnect);

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On Android O and above, the user is sent to the system Wi-Fi settings with a
                // toast naming the SSID, or a default string when ssid is null. queryResult is
                // left untouched on this path, and no disconnect event is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    MessageToast.makeText(
                            ARPDetectionQueryActivity.this,
                            getString(R.string.wifi_tutorial_disconnect,
                                    (ssid != null) ? ssid
                                            : getString(R.string.wifi_tutorial_disconnect_default)),
                            1).show();
                    applyUserSelection();

                } else {

                    // Below O, a ticked box gives BLACKLIST_IT and an unticked one
                    // DISCONNECT_CURRENT; applyUserSelection disconnects from Wi-Fi in both cases.
                    if (rememberChoice.isChecked()) {

                        queryResult = QueryResult.BLACKLIST_IT;

                    } else {
                        queryResult = QueryResult.DISCONNECT_CURRENT;
                    }
                    applyUserSelection();

                    reportDisconnectWifi(getApplicationContext(), ssid);
                }
            }

            // Sends nothing when the report session is disabled. The Remember label is added only
            // when the box is ticked, and Event.Label.1 carries the SSID.
            private void reportDisconnectWifi(Context context, String ssidVal) {
                ReportSession session = new ReportSessionImpl(context);
                if (!session.isEnabled()) {
		        	return;
		        }
                
                Report report = ReportFactory.createReport("event");
                report.putField("event", "wifi_security_disconnect");
                report.putField("feature", "Security");
                report.putField("category", "Web Security");
                report.putField("action", "Disconnect Wi-Fi");
                report.putField("screen", "Wi-Fi Security - Spoof Alert");
                if (rememberChoice.isChecked()) {
                    report.putField("label", "Remember");
                }
                report.putField("Event.Label.1", ssidVal);
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("Product_DataUsedBucket", "true");
                session.send(report);
                Logger.d("REPORT", "reportEventDisconnectWifi");
            }

        });

        connectButton = findViewById(R.id.button_connect);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // WHITELIST_IT has no case in applyUserSelection, so it goes straight to the hook;
                // only REMAIN_CONNECTED sets the remain-connected state.
                if (rememberChoice.isChecked()) {

                    queryResult = QueryResult.WHITELIST_IT;

                } else {
                    queryResult = QueryResult.REMAIN_CONNECTED;
                }
                applyUserSelection();

                reportConnectWifi(getApplicationContext(), ssid);
            }

            // Same fields as the disconnect event, plus the product license read from the context.
            private void reportConnectWifi(Context context, String ssidVal) {
                ReportSession session = new ReportSessionImpl(context);
                if (!session.isEnabled()) {
		        	return;
		        }
                
                Report report = ReportFactory.createReport("event");
                report.putField("event", "wifi_security_remain_connected");
                report.putField("feature", "Security");
                report.putField("category", "Web Security");
                report.putField("action", "Remain On Wi-Fi");
                report.putField("screen", "Wi-Fi Security - Spoof Alert");
                if (rememberChoice.isChecked()) {
                    report.putField("label", "Remember");
                }
                report.putField("Event.Label.1", ssidVal);
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("Product_DataUsedBucket", "true");
                report.putField("Product_License", LicenseUtils.getProductLicense(context));
                session.send(report);
                Logger.d("REPORT", "reportEventConnectWifi");
            }
        });

        // Sent on every onCreate, so a recreated activity reports the screen again.
        reportSpoofAlertScreen(getApplicationContext());
    }

    /**
     * Screen-view event for this alert; it is skipped when the report session is disabled.
     */
    protected void reportSpoofAlertScreen(Context context) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
			return;
		}
        
        Report report = ReportFactory.createReport("screen");
        report.putField("screen", "Wi-Fi Security - Spoof Alert");
        report.putField("feature", "Security");
        report.putField("userInitiated", "");
        session.send(report);
        Logger.d("REPORT", "reportScreenSpoofAlert");
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Acts on queryResult and always ends by calling onUserSelectionApplied. REMAIN_CONNECTED
     * records the choice in StateManager, while UNKNOWN and WHITELIST_IT only reach the hook.
     */
    protected void applyUserSelection() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "user selection is [" + this.queryResult.toString() + "]");
        }
        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        switch (queryResult) {
            case REMAIN_CONNECTED: {
                StateManager.getInstance(getApplicationContext()).setRemainConnected(true);
                break;
            }
            // The empty BLACKLIST_IT block has no break, so it falls through and runs exactly the
            // DISCONNECT_CURRENT steps.
            case BLACKLIST_IT: {
            }
            case DISCONNECT_CURRENT:
                ConnectionStateHelper.reset(this);

                // From O onward, disconnecting is left to the user in system settings, so the app
                // disconnects only on older releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ARPUtils.disconnectWiFi(wifiManager);
                }

                ShareManager.ShareInfo upsell = ShareManager.getShareInfo(this, "wifi_share", 1L);
                // When sharing is available, the share-initiate event is sent and a second hook
                // call is queued for 2000 ms later.
                if (ShareManager.isShareAvailable(upsell)) {

                    reportShareInitiate(getApplicationContext());
                    TaskRunner.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            onUserSelectionApplied();
                        }
                    }, 2000L);
                }

        }

        // This runs right away in every case, so with sharing available the hook runs twice: now
        // and again after 2 seconds.
        onUserSelectionApplied();
    }

    /**
     * Empty here; subclasses can override it to react once the selection has been applied, and it
     * must tolerate being called twice.
     */
    protected void onUserSelectionApplied() {

    }

    @Override
    protected void onDestroy() {
        // Make sure we clear our current instance
        this.isActive = false;
        if (ARPDetectionQueryActivity.currentInstance != null) {
            ARPDetectionQueryActivity.currentInstance.clear();
            ARPDetectionQueryActivity.currentInstance = null;
        }
        // Both the system receiver and the local receivers are released here, matching their
        // registration in onCreate.
        unregisterReceiver(connectivityReceiver);
        unregisterLocalReceivers();
        super.onDestroy();
    }

    /**
     * Left empty so the back key cannot dismiss the prompt; the screen closes only through the
     * receivers or code that finishes it.
     */
    @Override
    public void onBackPressed() {

    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Intent recieved [" + intent.getAction() + "]");
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Only the two QuaveVexIntents connectivity actions are acted on. Any other action
            // delivered under the filter is ignored.
            if (action.equals(QuaveVexIntents.VZW_CONNECTIVITY_CHANGE.toString())
                    || action.equals(QuaveVexIntents.CONNECTIVITY_CHANGE.toString())) {

                // A missing extra counts as connected, and the screen then stays open.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                        false);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "No Connectivity is [" + noConnectivity + "]");
                }

                if (noConnectivity) {

                    // The instance is looked up through the weak reference and checked for null,
                    // because the referent may already have been collected.
                    if (ARPDetectionQueryActivity.currentInstance != null
                            && ARPDetectionQueryActivity.currentInstance.get() != null) {
                        ARPDetectionQueryActivity.currentInstance.get().finish();
                    }
                }
            }
        }
    };

    private boolean getBooleanPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
    }

    /**
     * Only reached from applyUserSelection when sharing is available; it sends nothing if the
     * report session is disabled.
     */
    private void reportShareInitiate(Context context) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
			return;
		}
        
        Report report = ReportFactory.createReport("event");
        report.putField("event", "promotion_share_initiate");
        report.putField("feature", "Promotion");
        report.putField("screen", "Wi-Fi Security - Spoof Alert");
        report.putField("trigger", "Wi-Fi Spoofing Detected");
        report.putField("category", "Share");
        report.putField("action", "Initiate Share");
        report.putField("label", "Out-of-App");
        session.send(report);
        Logger.d("REPORT", "reportEventWifiDisconnect");
    }

    private final BroadcastReceiver safeWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "safe wifi text broadcast listener called");
            }

            // The extra may be absent, and the null then passes through the handler;
            // setSafeWifiText ignores it.
            String safeWifiText = intent.getStringExtra("INTENT_UPSELL_TEXT_KEY");
            Message msg = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("KEY_SAFE_WIFI_TEXT", safeWifiText);
            msg.setData(bundle);

            handler.sendMessage(msg);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, safeWifiText);
            }
        }
    };

    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {

        // Any intent matching VPN_START_SUCCESS closes the screen; no extras are read.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Intent recieved [vpnconnected]");
                }
                // On VPN connected lets finish the current activity
                finish();
            }
        }
    };

    /**
     * Registered on the application-context LocalBroadcastManager, the same instance
     * unregisterLocalReceivers uses to remove them.
     */
    private void registerLocalReceivers() {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcaster.registerReceiver(safeWifiReceiver, new IntentFilter("LOCAL_BROADCAST_SAFE_WIFI"));
        localBroadcaster.registerReceiver(vpnReceiver, new IntentFilter("VPN_START_SUCCESS"));
    }

    private void unregisterLocalReceivers() {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcaster.unregisterReceiver(safeWifiReceiver);
        localBroadcaster.unregisterReceiver(vpnReceiver);
    }
}
