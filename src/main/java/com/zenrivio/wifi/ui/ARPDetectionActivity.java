/*
 * Shows the Wi-Fi spoofing alert pop-up and reports the user's choice. handleResult maps each
 * QueryResult to a disconnect or remain-connected report, marking the remember choices with a
 * Remember label. When the user disconnects and sharing is available, it also reports a share
 * initiation and closes the screen after two seconds. All reporting happens before the base class
 * handles the result. Each report helper checks that the report session is enabled and sends
 * nothing otherwise. A local broadcast receiver only logs what it receives and is unregistered on
 * destroy.
 */
package com.zenrivio.wifi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LicenseUtils;

public class ARPDetectionActivity extends WiFiPopUpBaseActivity {

    private static String TAG = ARPDetectionActivity.class.getSimpleName();

    private boolean receiverRegistered = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents are ignored; any other intent is only logged at debug level.
            if (intent == null) return;

            if (Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG,"onCreate");
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void handleResult(QueryResult result) {
        // for disconnect wifi
        WifiManager wManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID is read before the base class handles the result, so every report names the
        // network the user was on when choosing.
        String wifiName = wManager.getConnectionInfo().getSSID();

        // Both conditions are needed. The share report only follows a plain disconnect, not a
        // remembered one, and only when ShareManager reports the wifi_share entry as available.
        if (QueryResult.DISCONNECT_CURRENT == result &&
                ShareManager.isShareAvailable(ShareManager.getShareInfo(ARPDetectionActivity.this, "wifi_share", 1L))) {

            //report Promotion
            reportShareInitiate(getApplicationContext());

            // The finish is posted with a 2000 ms delay. The rest of handleResult, including the
            // disconnect report and the base class call, runs before the activity closes.
            TaskRunner.postDelayed(new Runnable() {
                public void run() {
                    ARPDetectionActivity.this.finish();
                }
            }, 2000L);
        }

         // Remembered and one-time choices send the same event name; only the Remember label tells
         // them apart.
         if (result == QueryResult.BLACKLIST_IT) {
            reportDisconnectWifi(getApplicationContext(),true,wifiName);                //Remember Wifi disconnection is reported here.
        } else if (result == QueryResult.DISCONNECT_CURRENT) {
             reportDisconnectWifi(getApplicationContext(),false, wifiName);             //New Wifi disconnection is reported here.
        } else if (result == QueryResult.WHITELIST_IT) {
             reportRemainConnectedWifi(getApplicationContext(),true, wifiName);         //Remember to remain connect the Wifi is reported here.
        } else if (result == QueryResult.REMAIN_CONNECTED) {
             reportRemainConnectedWifi(getApplicationContext(),false,wifiName);         //For new Wifi connection reported here.
        }

        // Reached for every result value, including any that none of the branches above match.
        super.handleResult(result);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);
        requestLastLocation();
        super.onDestroy();
    }

    private void requestLastLocation() {
    }

    private void reportDisconnectWifi(Context context, boolean isRemember, String wifiName){
        ReportSession session = new ReportSessionImpl(context);
        if( !session.isEnabled() ){
            return;
        }
        Report event = ReportFactory.createReport( "event" );
        event.putField("event", "wifi_security_disconnect");
        event.putField("feature", "Security");
        event.putField("category", "Web Security");
        event.putField("action", "Disconnect Wi-Fi");
        event.putField("screen", "Wi-Fi Security - Spoof Alert");
        // For a one-time disconnect, the label field is left out entirely rather than set to
        // another value.
        if(isRemember) {
            event.putField("label", "Remember");
        }
        event.putField("Event.Label.1", wifiName);
        event.putField("interactive", "true");
        event.putField("userInitiated", "true");
        event.putField("desired", "true");

        session.send(event);
        Logger.debug(TAG, "reportEventDisconnectWifi");
    }

    private void reportRemainConnectedWifi(Context context, boolean isRemember, String wifiName){
        ReportSession session = new ReportSessionImpl(context);
        if( !session.isEnabled() ){
            return;
        }
        Report event = ReportFactory.createReport( "event" );
        event.putField("event", "wifi_security_remain_connected");
        event.putField("feature", "Security");
        event.putField("category", "Web Security");
        event.putField("action", "Remain On Wi-Fi");
        event.putField("screen", "Wi-Fi Security - Spoof Alert");
        if(isRemember) {
            event.putField("label", "Remember");
        }
        event.putField("Event.Label.1", wifiName);
        event.putField("interactive", "true");
        event.putField("userInitiated", "true");
        event.putField("desired", "true");
        // Unlike the disconnect report, this one also carries the product license.
        event.putField( "Product_License", LicenseUtils.getProductLicense(context));

        session.send(event);
        Logger.debug(TAG, "reportEventConnectWifi");
    }

    private void reportShareInitiate(Context context) {

        ReportSession session = new ReportSessionImpl(context);
        if( !session.isEnabled() ){
            return;
        }
        // The share report carries no Wi-Fi name and no license. Its trigger field is fixed to the
        // spoofing alert.
        Report event = ReportFactory.createReport( "event" );
        event.putField("event", "promotion_share_initiate");
        event.putField("feature", "Promotion");
        event.putField("screen", "Wi-Fi Security - Spoof Alert");
        event.putField("trigger", "Wi-Fi Spoofing Detected");
        event.putField("category", "Share");
        event.putField("action", "Initiate Share");
        event.putField("label", "Out-of-App");

        session.send(event);
        Logger.debug(TAG, "reportEventWifiDisconnect");
    }
}
