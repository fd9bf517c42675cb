/*
 * Shows a full-screen prompt about the current open Wi-Fi network and turns the user's button
 * press into one of the QueryResult values. The value is kept in the static userSelection, and
 * applySelection acts on it and then closes the screen. onStart reads the network name and wires
 * the buttons, and the analytics reports go through ReportSession. Four receivers are registered
 * in onCreate and unregistered in onDestroy: three close the prompt when connectivity is lost, a
 * VPN starts or a Wi-Fi issue popup is broadcast, and one relays replacement text for the secure
 * button to the main thread.
 */
package com.zenrivio.wifiprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.LinearLayout;
import com.ixsarix.activities.IxsaRixActivity;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;

public class OpenWifiQueryActivity extends IxsaRixActivity {

    private static String logTag = OpenWifiQueryActivity.class.getSimpleName ();

    /**
     * Set true in onCreate and false in onDestroy, so isActive tells other code whether a prompt
     * instance currently exists.
     */
    private static boolean active = false;

    /**
     * Static, so the last choice outlives the instance. It starts as UNKNOWN and is overwritten by
     * a button listener just before applySelection runs.
     */
    protected static QueryResult userSelection = QueryResult.UNKNOWN;
    protected Button disconnectButton;
    protected LinearLayout disconnectLayout;
    protected Button connectButton;
    protected CheckBox rememberCheckBox;
    protected Button secureButton;
    /**
     * Set in onCreate and cleared in onDestroy. wifiIssueReceiver finishes the activity through
     * it, so a broadcast that arrives after destruction does nothing.
     */
    public static WeakReference<OpenWifiQueryActivity> instance;
    /**
     * Captured from the live connection in every onStart and used for the title, the toast and
     * both event reports.
     */
    private String ssid;
    private static final int MSG_SAFE_WIFI_TEXT = 1;
    private static final String KEY_SAFE_WIFI_TEXT = "KEY_SAFE_WIFI_TEXT";

    /**
     * The connect button yields REMAIN_CONNECTED or WHITELIST_IT and the disconnect button yields
     * DISCONNECT_CURRENT or BLACKLIST_IT. UNKNOWN has no branch in applySelection, so that method
     * would only close the screen.
     */
    public enum  QueryResult {
        UNKNOWN,
        REMAIN_CONNECTED,
        DISCONNECT_CURRENT,
        BLACKLIST_IT,
        WHITELIST_IT
    }

    /**
     * Bound to the main looper, so the button text is always changed on the UI thread, whatever
     * thread delivered the broadcast.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAFE_WIFI_TEXT:
                    Bundle data = msg.getData();
                    if (data != null) {
                        showSafeWifiText(data.getString(KEY_SAFE_WIFI_TEXT));
                    }
                    break;
            }
        }
    };

    private void showSafeWifiText(String text) {
        // A missing extra gives null text and leaves the current label in place. The button check
        // covers a message that arrives before onCreate has looked it up.
        if (secureButton != null && text != null)  {
            secureButton.setText(text);
        }
    }

    /**
     * Registered for the system connectivity action but also accepts the app's own action name.
     * The prompt closes only when the no-connectivity extra is true; a missing extra counts as
     * false and the screen stays.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent  intent) {
            if (Logger.isLoggable(logTag,  Log.DEBUG)) {
                Logger.d(logTag, "Intent recieved [" + intent.getAction() + "]");
            }

            String intentAction = intent.getAction();

            if (intentAction == null)
                return;

            if(intentAction.equals(QuaveVexIntents.VZW_CONNECTIVITY_CHANGE.toString()) ||
                intentAction.equals(QuaveVexIntents.CONNECTIVITY_CHANGE.toString())
                ) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (Logger.isLoggable(logTag,  Log.DEBUG)) {
                    Logger.d(logTag,"No Connectivity is [" + noConnectivity + "]");
                }
                if (noConnectivity) {
                    finish();
                }
            }
        }
    };
    
    /**
     * Any non-null "VPN_START_SUCCESS" local broadcast closes the prompt, whatever extras it
     * carries.
     */
    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "Intent recieved [vpnconnected]");
            }
            finish();
        }
    };

    /**
     * Finishes through the weak instance rather than the enclosing activity, so it acts on
     * whichever prompt onCreate registered last, if one is still alive.
     */
    private final BroadcastReceiver wifiIssueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(logTag,  Log.DEBUG)) {
                Logger.d(logTag, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            if(intent == null ||  intent.getAction() == null) {
                return;
            } else {
                if(instance == null || instance.get() == null) return;
                else {
                    instance.get().finish();
                }
            }
        }

    };

    private final BroadcastReceiver safeWifiTextReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "safe wifi text broadcast listener called");
            }
            // Passed on as is, even when null; showSafeWifiText ignores null.
            String message =
                    intent.getStringExtra("INTENT_UPSELL_TEXT_KEY");
            // Goes through the handler instead of touching the view here, so the update lands on
            // the main thread.
            Message msg = handler.obtainMessage(MSG_SAFE_WIFI_TEXT);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_SAFE_WIFI_TEXT, message);
            msg.setData(bundle);
            handler.sendMessage(msg);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, message);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(logTag, "OpenWifiQueryActivity:: OnCreate");
        super.onCreate(savedInstanceState);

        // Assigned before any receiver is registered, so wifiIssueReceiver can already reach this
        // instance.
        instance = new WeakReference<OpenWifiQueryActivity>(this);

        setContentView(R.layout.open_wifi_query_view);
        registerReceivers();
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only the app's local broadcasts reach this receiver. onDestroy unregisters it with the
        // same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiIssueReceiver,
                new IntentFilter("com.net.wifi.issue.popUp"));
        active = true;
        // Looked up after the receivers are registered. Handler messages are processed only after
        // onCreate returns on the main thread, so a relayed text still finds the button.
        secureButton = findViewById(R.id.button_connect_securely);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The connection is read on every start, so the ssid and the views follow whatever network
        // is current when the screen becomes visible.
        WifiManager wmgr = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wmgr.getConnectionInfo();
        ssid = wifiInfo.getSSID();

        String text = "<font color=\"#%06X\">%s</font> <font color=\"#%06X\">%s</font>";

        // Each colour has its alpha byte masked off, so %06X prints exactly six hex digits: for
        // example 0xFF1A2B3C & 0xFFFFFF = 0x1A2B3C, printed as "1A2B3C".
        Html.fromHtml(String.format(
                text,
                Integer.valueOf( getResources().getColor(R.color.text_black ) & 0xFFFFFF ),
                ssid,
                Integer.valueOf( getResources().getColor(R.color.text_black) & 0xFFFFFF ),
                getString(R.string.vzw_mange_wifi_not_secure)));

        TextView subTitle = findViewById(R.id.ScreenSubTitle);
        subTitle.setText(getString(R.string.vzw_mange_wifi_open));

        TextView connectTo = findViewById(R.id.app_title);
        // The title comes from the captured ssid, which is also passed through when it is null.
        connectTo.setText(com.zenrivio.wifi.util.WifiUtils.buildDescription(ssid));
        
        rememberCheckBox = findViewById(R.id.ws_remember_choice);
        rememberCheckBox.setTextColor(Color.BLACK);
        disconnectButton = findViewById(R.id.button_disconnect);
        disconnectLayout = findViewById(R.id.ll_disconnect);
        // On Android O and later this listener opens the system Wi-Fi settings, shows a toast
        // naming the network, and always records DISCONNECT_CURRENT, so the remember box does not
        // affect what gets stored. On older versions the box chooses between BLACKLIST_IT and
        // DISCONNECT_CURRENT.
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    MessageToast.makeText(OpenWifiQueryActivity.this,
                                        getString(R.string.wifi_tutorial_disconnect,
                                        (ssid != null ? ssid : getString(R.string.wifi_tutorial_disconnect_default))),
                                        Toast.LENGTH_LONG).show();
                    userSelection = QueryResult.DISCONNECT_CURRENT;;
                } else {
                    if (rememberCheckBox.isChecked()) {
                        userSelection = QueryResult.BLACKLIST_IT;
                    } else {
                        userSelection = QueryResult.DISCONNECT_CURRENT;
                    }
                }
                // applySelection finishes the activity, but the listener keeps running and still
                // sends the report with the application context.
                applySelection();
                reportDisconnect(getApplicationContext());
            }

            // Sends nothing when the session is disabled. The "Remember" label is added whenever
            // the box is checked, including on Android O and later, where the choice itself is not
            // stored.
            private void reportDisconnect(Context context) {
                ReportSession session=new ReportSessionImpl(context);
                Report report = null;
                if (!session.isEnabled()) {
                    return;
                }
                report = ReportFactory.createReport("event");
                report.putField("event", "wifi_security_disconnect");
                report.putField("feature", "Security");
                report.putField("category", "Web Security");
                report.putField("action", "Disconnect Wi-Fi");
                report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
                if (rememberCheckBox.isChecked()) {
                    report.putField("label", "Remember");
                }
                report.putField("Event.Label.1", ssid);
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("Product_DataUsedBucket", "true");
                report.putField("Product_License", LicenseUtils.getProductLicense(OpenWifiQueryActivity.this));
                session.send(report);
                Logger.d("REPORT", "reportEventDisconnectWifi");
            }
        });
        connectButton = findViewById(R.id.button_connect);
        // The remember box decides between WHITELIST_IT, which is stored, and REMAIN_CONNECTED,
        // which stores nothing.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rememberCheckBox.isChecked()) {
                    userSelection = QueryResult.WHITELIST_IT;
                }
                else {
                    userSelection = QueryResult.REMAIN_CONNECTED;
                }
                applySelection();
                reportConnect(getApplicationContext());
            }

            // Mirrors reportDisconnect except for the event and action names. The license is
            // looked up with the context that was passed in.
            private void reportConnect(Context context) {
                ReportSession session=new ReportSessionImpl(context);
                Report report = null;
                if (!session.isEnabled()) {
                    return;
                }
                report = ReportFactory.createReport("event");
                report.putField("event", "wifi_security_remain_connected");
                report.putField("feature", "Security");
                report.putField("category", "Web Security");
                report.putField("action", "Remain On Wi-Fi");
                report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
                if (rememberCheckBox.isChecked()) {
                    report.putField("label", "Remember");
                }
                report.putField("Event.Label.1", ssid);
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("Product_DataUsedBucket", "true");
                report.putField("Product_License", LicenseUtils.getProductLicense(context));
                session.send(report);
                Logger.d("REPORT", "reportEventConnectWifi");
            }
        });
        // Runs on every onStart, so one screen report is sent each time the prompt becomes visible
        // again.
        reportScreen(getApplicationContext());
    }

    /**
     * Builds a "screen"-type report and sends it only when the session is enabled.
     */
    protected void reportScreen(Context context) {
        ReportSession session=new ReportSessionImpl(context);
        Report report = null;
        if (!session.isEnabled()) {
            return;
        }
        report = ReportFactory.createReport("screen");
        report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
        report.putField("feature", "Security");
        // Left empty here, while both button reports set it to "true".
        report.putField("userInitiated", "");
        report.putField("Product_License", LicenseUtils.getProductLicense(context));
        session.send(report);
        Logger.d("REPORT", "reportScreenOpenWifiAlert");
        
    }

    public static boolean isActive() {
        return active;
    }

     /**
      * Reads the SSID and BSSID from WifiManager at click time rather than using the cached ssid.
      * WHITELIST_IT saves the SSID with false and BLACKLIST_IT saves the BSSID with true.
      * DISCONNECT_CURRENT hands off to ConnectionStateHelper. Every path then closes the screen.
      */
     protected void applySelection() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "user selection is [" + userSelection.toString() + "]");
        }

        WifiManager wifimgr = (WifiManager) 
            getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        switch (userSelection) {
            case WHITELIST_IT:
                DataStorage dst = DataStorage.getInstance(getApplicationContext());
                dst.saveWifiChoice(wifimgr.getConnectionInfo().getSSID(), false);
                break;
            case BLACKLIST_IT:
                dst = DataStorage.getInstance(getApplicationContext());
                dst.saveWifiChoice(wifimgr.getConnectionInfo().getBSSID(),true);
                break;
            case DISCONNECT_CURRENT:
                ConnectionStateHelper.handleDisconnect(OpenWifiQueryActivity.this);
                int sdktype = Build.VERSION.SDK_INT;
                // On Android O and later the disconnect listener opens the Wi-Fi settings instead,
                // so ARPUtils is called only below O.
                if( sdktype < Build.VERSION_CODES.O) {
                    ARPUtils.disconnectWiFi(wifimgr);
                }
                break;
            case REMAIN_CONNECTED:
                break;
        }
        // From Lollipop on, the task is also removed from recents, not just the activity finished.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
     }

    /**
     * Undoes each registration made in onCreate. The instance is cleared first, so a late
     * wifiIssueReceiver call finds nothing to finish.
     */
    @Override
    protected void onDestroy() {
        active = false;
        if(instance != null) { 
            instance.clear();
            instance = null;
        }
        unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(wifiIssueReceiver);
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerReceivers() {
        LocalBroadcastManager lc = LocalBroadcastManager.getInstance(getApplicationContext());
        lc.registerReceiver(safeWifiTextReceiver, new IntentFilter(
                "LOCAL_BROADCAST_SAFE_WIFI"));
        lc.registerReceiver(vpnReceiver, new IntentFilter("VPN_START_SUCCESS"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcaster.unregisterReceiver(safeWifiTextReceiver);
        localBroadcaster.unregisterReceiver(vpnReceiver);
    }

    /**
     * Back presses are swallowed, so the prompt closes only through a button or one of the
     * receivers.
     */
    @Override
    public void onBackPressed() {
       return;
    }

} //end of OpenWifiQueryActivity
