/*
 * Shows a pop-up warning about the Wi-Fi network the device is on and turns the user's choice into
 * an action. onCreate and onNewIntent both run handleIntent, which reads ssid, bssid and risk type
 * from the intent, falling back to the live connection. It then styles the header for the risk and
 * wires the buttons. Button clicks go through onDisconnectChoice or onConnectChoice, and a repeat
 * of the same choice for the same network within three days goes through checkRememberedAction and
 * a confirmation dialog. Every choice except the API 26+ disconnect ends in handleResult, which
 * records the decision, reports telemetry and finishes the activity.
 */
package com.zenrivio.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.sdk.wifi.result.WifiRisk.RiskType;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.LocationPermissions;
import com.zenrivio.wifi.util.WifiActionRecord;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wifisecurity.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class WiFiPopUpBaseActivity extends BaseActivity
{
    /**
     * Network name from the intent or the live connection; onResume checks it, and it is part of
     * the remembered-action key.
     */
    protected String ssid;
    
    protected String bssid;
    
    /**
     * Set only when the intent carries the extra_info bundle; otherwise it keeps any value from an
     * earlier intent. updateThreatView switches on it.
     */
    protected RiskType riskType;
    
    /**
     * Falls back to -1 when the extra_info bundle has no id.
     */
    protected long threatId;
    
    private static String TAG = "WiFiPopUpBaseActivity";
    
    /**
     * Assigned in checkRememberedAction before wasRecentlyActed and saveActionTime read it, so
     * those two must not run before that method.
     */
    private SharedPreferences prefs;
    
    /**
     * Decisions that handleResult acts on; UNKNOWN has no case there and only finishes the
     * activity.
     */
    protected static enum QueryResult {
        UNKNOWN, REMAIN_CONNECTED, DISCONNECT_CURRENT, BLACKLIST_IT, DISABLE_ALERT, WHITELIST_IT
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        
        initContentView();
        handleIntent(getIntent());
        // Location is read only when permissions are already granted; none are requested here.
        if(PermissionUtils.hasPermissions(this, LocationPermissions.getPermissions())){
            requestLastLocation();
        }
    }
    
    /**
     * Reads the last known location and stores it for the current BSSID.
     */
    private void requestLastLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        handleLocation(location);
                    }
            
                    void handleLocation(Location location) {
                        // A null location means no cached fix, so nothing is stored.
                        if (location != null) {
                            try {
                                Thread.sleep(250);
                            } catch(InterruptedException ignored) {
                            }
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            if(Logger.isLoggable(TAG,Log.DEBUG)) {
                                Logger.d(TAG, "Lattitude, Longitude " + latitude + " >>>" + longitude);
                            }
                            // A new store is created and initialized for each save. The location
                            // is keyed by the bssid field as it stands when the callback runs,
                            // which a later intent may already have replaced.
                            TelemetryStore telemetryStore = new TelemetryStore(WiFiPopUpBaseActivity.this);
                            telemetryStore.init();
                            telemetryStore.saveLocation(bssid, latitude, longitude);
                        }
                    }
                });
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        
        handleIntent(intent);
    }
    
    protected void initContentView() {
        setContentView(R.layout.wifi_open_query_dialog);
    }
    
    private void handleIntent(Intent intent) {
        // Parsing fails on a null intent, the finish flag, or missing connection info, and any
        // failure closes the pop-up.
        if (!parseIntent(intent)) {
            finish();
            return;
        }
        updateThreatView(intent);
        // Tapping outside the window is the only way out other than the buttons, because
        // onBackPressed is swallowed.
        setFinishOnTouchOutside(true);
    }
    
    protected boolean parseIntent(Intent intent) {
        if (intent == null)
            return false;
        
        // A sender can close an open pop-up by delivering an intent with this flag through
        // onNewIntent.
        if (intent.getBooleanExtra("finish activity", false)) {
            return false;
        }
        
        ssid = intent.getStringExtra("wifi ssid");
        bssid = intent.getStringExtra("wifi bssid");
        
        // If either extra is empty, both values are replaced from the current connection, so a
        // partial intent never mixes two networks.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            
            if (wifiManager == null)
                return false;
            
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            if (wifiInfo == null)
                return false;
            
            ssid = wifiInfo.getSSID();
            
            // A null BSSID means the device is not associated, so parsing fails.
            if ((bssid = wifiInfo.getBSSID()) == null)
                return false;
        }
        
        Bundle extras = intent.getBundleExtra("extra_info");
        if (extras != null) {
            // A missing type defaults to OpenWifi.
            riskType = RiskType.valueOf(extras.getString("detection_threat_type", RiskType.OpenWifi.name()));
            threatId = extras.getLong("detection_threat_id", -1);
        }
        if(Logger.isLoggable(TAG,Log.DEBUG)) {
            Logger.d(TAG, "Threat type: " + riskType);
        }
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Closes the pop-up once the device is no longer on the warned network, for example after
        // the user disconnects in system settings.
        if (!WifiUtils.isConnectedTo(this, ssid)) {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls clear() on the shared pop-up manager whenever this screen is destroyed, including
        // the finish after a choice.
        WifiPopUpManager.getInstance(this).clear();
        Logger.d(TAG, "onDestroy");
    }
    
    protected void updateThreatView(Intent intent) {
        View threatInfo = findViewById(R.id.state_part_view);
        
        // ARP and neighbour spoofing and the SSL attacks share the red attack style and the attack
        // recommendation. OpenWifi gets orange and its own suggestion. Any other type leaves the
        // header unstyled but still gets buttons.
        switch (riskType) {
            case ARPSpoofing:
            case NeighborSpoofing:
                showArpSpoofingView(threatInfo);
                showRecommendation(WifiUtils.getAttackRecommendation(this));
                break;
            case SSLSplit:
            case SSLStrip:
            case Karma:
                showSslAttackView(threatInfo);
                showRecommendation(WifiUtils.getAttackRecommendation(this));
                break;
            case OpenWifi:
                showOpenWifiView(threatInfo);
                showRecommendation(getString(R.string.open_wifi_suggestion));
                break;
        }
        
        setupButtons();
    }
    
    protected void showArpSpoofingView(View rootView) {
        applyThreatStyle(rootView, R.color.wifi_top_color_red,
                R.drawable.ic_wifi_exclaimation,
                R.string.wifi_general_description_attack, ssid,
                R.string.wifi_threat_type_attack);
    }
    
    protected void showOpenWifiView(View rootView) {
        applyThreatStyle(rootView, R.color.wifi_top_color_orange,
                R.drawable.ic_wifi_exclaimation,
                R.string.wifi_general_description_unsecured, ssid,
                R.string.wifi_threat_type_open);
    }
    
    protected void showSslAttackView(View rootView) {
        applyThreatStyle(rootView, R.color.wifi_top_color_red,
                R.drawable.ic_wifi_exclaimation,
                R.string.wifi_general_description_attack, ssid,
                R.string.wifi_threat_type_attack);
    }
    
    protected void showRecommendation(String recommendation) {
        TextView textApprove = findViewById(R.id.recommendations);
        // The recommendation is set as HTML, and tapping anywhere on the text opens the help
        // screen.
        CommonPhoneUtils.setHtmlText(this, textApprove, recommendation);
        textApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
    }
    
    protected void setupButtons() {
        // Disconnect passes false, so it may go through the remember check. Connect passes true,
        // so onConnectChoice goes straight to WHITELIST_IT.
        Button diconnButton = findViewById(R.id.button_disconnect);
        diconnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnectChoice(false);
            }
        });
        
        Button connButton = findViewById(R.id.button_connect);
        // The connect button is optional in a layout; the disconnect and disable-alert buttons are
        // looked up without a null check.
        if (connButton != null) {
            connButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onConnectChoice(true);
                }
            });
        }
        
        Button disableButton = findViewById(R.id.button_disable_alert);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleResult(QueryResult.DISABLE_ALERT);
            }
        });
        
    }
    
    /**
     * Expects the up-part background to be a LayerDrawable whose rectangle_up layer is a
     * GradientDrawable. Returns silently when the layout has no up-part view.
     */
    protected void applyThreatStyle(View rootView, int bgColorId, int attackImgId, int description, String ssid,
            int threatTypeId) {
        View upPartView = rootView.findViewById(R.id.state_part_view_up);
        if (upPartView == null)
            return;
        
        LayerDrawable layerDrawable = (LayerDrawable) upPartView.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.rectangle_up);
        gradientDrawable.setColor(ContextCompat.getColor(this, bgColorId));
        
        ImageView iconView = upPartView.findViewById(R.id.threat_icon);
        iconView.setImageResource(attackImgId);
        
        TextView threatTypeView = upPartView.findViewById(R.id.activity_title);
        // The description resource becomes the title, and WifiUtils builds the SSID-based text
        // shown as the description.
        threatTypeView.setText(description);
        
        TextView descView = upPartView.findViewById(R.id.activity_description);
        descView.setText(WifiUtils.buildDescription(ssid));
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored, so the user must pick an option or tap outside.
        return;
    }
    
    protected void openHelp() {
        WifiAttackHelpOutActivity.startHelpActivity(this);
    }
    
    /**
     * Worked case: a first disconnect on "Cafe" finds no stored time, so it disconnects directly
     * and saves the time. A second disconnect on "Cafe" a day later finds a delta under three days
     * and shows the confirmation dialog instead.
     */
    protected void checkRememberedAction(boolean isMalicious, String countKey,
            DialogInterface.OnClickListener listener) {
        prefs = this.getSharedPreferences("action_storage", Context.MODE_PRIVATE);
        String actionKey = buildActionKey(ssid, countKey);
        
        boolean remember = wasRecentlyActed(actionKey);
        if(Logger.isLoggable(TAG,Log.DEBUG)) {
            Logger.d(TAG, "Show remember dialog: " + remember);
        }
        // The time is saved only after the check, so the current tap never counts as its own
        // earlier action.
        saveActionTime(actionKey);
        
        if (remember) {
            showConfirmDialog(countKey, listener);
        } else if ("unchecked_disconnect_counter".equals(countKey)) {
            handleResult(isMalicious ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT);
        } else if ("unchecked_connect_counter".equals(countKey)) {
            handleResult(isMalicious ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED);
        }
    }
    
    private String buildActionKey(String ssid, String countKey) {
        // Joins the subclass simple name, the SSID and the counter key with colons, as in
        // Name:Cafe:unchecked_connect_counter, so each subclass, network and choice is tracked
        // separately.
        return new StringBuilder().append(this.getClass().getSimpleName()).append(':').append(ssid)
                .append(':').append(countKey).toString();
    }
    
    private boolean wasRecentlyActed(String actionKey) {
        long mTime = System.currentTimeMillis();
        // Defaulting to now gives a delta of zero for a missing key, so a first action is never
        // counted as recent.
        long lastMck = this.prefs.getLong(actionKey, mTime);
        long delta = (mTime - lastMck);
        // three days
        boolean confirm = 0 < delta && delta < 259200000L;
        if(Logger.isLoggable(TAG,Log.DEBUG)) {
            Logger.d(TAG,
                    "current action: " + actionKey + ", last action time: "
                            + DateFormat.getDateTimeInstance().format(new Date(lastMck)));
        }
        
        return confirm;
    }
    
    private void saveActionTime(final String actionKey) {
        // Runs on the background executor. It prunes every Long entry in action_storage older than
        // three days, then stores the new time, all through a single apply.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long currentTimeM = System.currentTimeMillis();
                Map<String, ?> all = prefs.getAll();
                SharedPreferences.Editor editor = prefs.edit();
                if (all != null) {
                    // Drop entries older than three days
                    List<String> toDelete = new LinkedList<String>();
                    // Keys are collected first and removed through the editor rather than from the
                    // map that getAll returned, which must not be modified.
                    for (String key : all.keySet()) {
                        Object value = all.get(key);
                        if (value instanceof Long) {
                            long delta = currentTimeM - (Long) value;
                            if (delta > 259200000L) {
                                toDelete.add(key);
                            }
                        }
                    }
                    for (String key : toDelete) {
                        editor.remove(key);
                    }
                }
                editor.putLong(actionKey, currentTimeM).apply();
            }
        });
    }
    
    /**
     * confirmType picks the dialog text. The disconnect case also relabels yes and no for
     * blocking, while the connect case keeps the layout's labels. Yes maps to BUTTON_POSITIVE and
     * no to BUTTON_NEGATIVE, and the dialog is passed on so the listener can dismiss it.
     */
    private void showConfirmDialog(String confirmType, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own shape show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        View contentView = View.inflate(getApplicationContext(), R.layout.choice_confirmation_dialog, null);
        
        if ("unchecked_disconnect_counter".equals(confirmType)) {
            TextView content = contentView.findViewById(R.id.confirmation_content);
            content.setText(getResources().getString(R.string.open_wifi_connect_confirmation_block, ssid));
            
            ((Button) contentView.findViewById(R.id.wifi_yes)).setText(R.string.wifi_yes_block);
            ((Button) contentView.findViewById(R.id.wifi_no)).setText(R.string.wifi_no_block);
            
        } else if ("unchecked_connect_counter".equals(confirmType)) {
            TextView content = contentView.findViewById(R.id.confirmation_content);
            content.setText(getResources().getString(R.string.open_wifi_connect_confirmation_trust, ssid));
        }
        
        contentView.findViewById(R.id.wifi_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        
        contentView.findViewById(R.id.wifi_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        
        dialog.setContentView(contentView);
        dialog.show();
    }
    
    protected void onDisconnectChoice(boolean isMalicious) {
        // On API 26 (O) and above, this branch opens the system Wi-Fi settings for a manual
        // disconnect and shows a toast naming the network, or a default label when ssid is null.
        // It also reports telemetry, without calling handleResult or finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            
            String content = getString(R.string.wifi_tutorial_disconnect, ssid == null ? getString(R.string.wifi_tutorial_disconnect_default) : ssid);
            MessageToast.makeText(this, content, Toast.LENGTH_LONG).show();

            TelemetryStore telemetryStore = new TelemetryStore(this);
            telemetryStore.init();
            telemetryStore.reportAction("Disconnect Wi-Fi");

        } else if (isMalicious) {
            // A network already known to be malicious is blacklisted without the remember check.
            handleResult(QueryResult.BLACKLIST_IT);
        } else {
            checkRememberedAction(isMalicious, "unchecked_disconnect_counter",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean reallyBlock = DialogInterface.BUTTON_POSITIVE == which;
                            handleResult(
                                    reallyBlock ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT);
                            dialog.dismiss();
                        }
                    });
        }
    }
    
    protected void onConnectChoice(boolean isMalicious) {
        // Same split as onDisconnectChoice: malicious goes straight to whitelisting. Otherwise, a
        // repeat within three days asks whether to trust the network.
        if (isMalicious) {
            handleResult(QueryResult.WHITELIST_IT);
        } else {
            checkRememberedAction(isMalicious, "unchecked_connect_counter", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean reallyTrust = DialogInterface.BUTTON_POSITIVE == which;
                    handleResult(reallyTrust ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED);
                    dialog.dismiss();
                }
            });
        }
    }
    
    /**
     * Finishes the activity after every result, including UNKNOWN.
     */
    protected void handleResult(QueryResult result) {
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "user selection is [" + result.toString() + "]");
        }
        TelemetryStore telemetryStore = new TelemetryStore(WiFiPopUpBaseActivity.this);
        telemetryStore.init();
        WifiActionRecord wifiActionRecord;
        switch (result) {
            // Blacklisting stores a WifiActionRecord with action 1 and falls through to the
            // disconnect case. On API 26+ only telemetry is reported here, because that case's
            // disconnect block is skipped.
            case BLACKLIST_IT:
                wifiActionRecord = new WifiActionRecord();
                wifiActionRecord.timestamp = System.currentTimeMillis();
                wifiActionRecord.action = 1;
                wifiActionRecord.riskType = riskType;
                wifiActionRecord.bssid = bssid;
                wifiActionRecord.ssid = ssid;
                WifiActionRecorder.getInstance(this).save(wifiActionRecord);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    telemetryStore.reportAction("Disconnect Wi-Fi");
                }
                // falls through to disconnect
            case DISCONNECT_CURRENT:
                // The app disconnects by itself only below API 26. A duration of 1 equals
                // Toast.LENGTH_LONG.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    WifiUtils.disconnect(getApplicationContext());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageToast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.open_wifi_disconnect_confirmation, ssid),
                                    1).show();
                        }
                    });

                    telemetryStore.reportAction("Disconnect Wi-Fi");
                }
                break;
            case REMAIN_CONNECTED:
                telemetryStore.reportAction("Remain On Wi-Fi");
                break;
            case WHITELIST_IT:
                // Whitelisting stores action 2 and is reported the same way as remaining
                // connected.
                wifiActionRecord = new WifiActionRecord();
                wifiActionRecord.timestamp = System.currentTimeMillis();
                wifiActionRecord.action = 2;
                wifiActionRecord.riskType = riskType;
                wifiActionRecord.bssid = bssid;
                wifiActionRecord.ssid = ssid;
                WifiActionRecorder.getInstance(this).save(wifiActionRecord);
                
                telemetryStore.reportAction("Remain On Wi-Fi");
                break;
                
            case DISABLE_ALERT:
                Intent it = QuaveVexIntents.VIEW_WIFI_SECURITY_SETTINGS
                        .getIntentObj(WiFiPopUpBaseActivity.this);
                // CLEAR_TOP makes an existing settings screen in the task come back with the
                // activities above it cleared, instead of stacking a new one.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                break;
                
            default:
                break;
        }
        finish();
    }
    
}
