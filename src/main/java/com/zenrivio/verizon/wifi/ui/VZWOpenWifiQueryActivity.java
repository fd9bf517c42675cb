/*
 * Shows an alert about the open Wi-Fi network the device is on, in a transparent window, by
 * extending OpenWifiQueryActivity and reusing its inherited views and userSelection. onCreate
 * binds this screen's extra views. onStart must fetch VpnStorage before unregisterReceivers runs,
 * because that method reads the don't-ask-again flag; it then sets the secure button's label,
 * handler and visibility, wires the inherited remember checkbox, and sends a threat report.
 * applySelection records a whitelist or blacklist entry or disconnects, then finishes the
 * activity. handlePurchaseAction sends the secure button to the VPN screen, the upgrade flow or
 * the collection notice, whichever applies first.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.MessageToast;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.utils.SubscriptionChecker;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;
import com.zenrivio.wifi.WifiRiskType;
import com.zenrivio.wifiprotection.OpenWifiQueryActivity;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWOpenWifiQueryActivity extends OpenWifiQueryActivity implements DialogInterface.OnClickListener, View.OnClickListener {

    private static final String TAG = VZWOpenWifiQueryActivity.class.getSimpleName();
    private TextView rememberTextView;
    private CheckBox rememberCheckBox2;
    private TextView learnMoreView;
    /**
     * Set to this in onCreate and used as the Context for storage, reports and analytics in the
     * later methods.
     */
    private Context activityContext;
    /**
     * Null until onStart assigns it, so unregisterReceivers and the remember-checkbox click both
     * depend on onStart having run first.
     */
    private VpnStorage storageManager;
    private ImageView alertImage;
    private SubscriptionChecker subscriptionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // A transparent window background lets whatever is beneath the activity show around the
        // alert's own layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        subscriptionChecker = new SubscriptionChecker(this);
        // Binds views with findViewById, so the layout holding these ids must already be set by
        // the time this runs.
        registerReceivers();
    }

    private void registerReceivers() {

        alertImage = findViewById(R.id.alert_image);
        alertImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_open));
        rememberTextView = findViewById(R.id.remember_dont_ask_text);
        rememberCheckBox2 = findViewById(R.id.remember_dont_ask);
        rememberCheckBox2.setOnClickListener(this);
        learnMoreView = findViewById(R.id.learn_more);
        learnMoreView.setOnClickListener(this);

        // The string resource holds HTML markup, which Html.fromHtml turns into styled text; link
        // color and highlight are set so the text stays black with no tap highlight.
        String s = getString(R.string.vz_consolidated_permission_needed_learn_more);
        learnMoreView.setText(Html.fromHtml(s));
        learnMoreView.setOnClickListener(this);
        learnMoreView.setHighlightColor(Color.TRANSPARENT);
        learnMoreView.setLinkTextColor(Color.BLACK);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must come before unregisterReceivers, which calls storageManager.isDontAskAgain().
        storageManager = VpnStorage.getInstance(this.activityContext);
        unregisterReceivers();

        // This is exactly the case where handlePurchaseAction would match none of its three
        // branches: the feature is off, no upgrade is possible, and MDN collection is either
        // disabled or already done. The button then has nothing to do, so it is hidden with the
        // checkbox. Because this runs after unregisterReceivers, it overrides the VISIBLE state
        // set there.
        if (!MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext()) && !LaunchIntents.canUpgrade(this)
                && (!subscriptionChecker.isMdnCollectionEnabled() || subscriptionChecker.isMdnCollected())) {
            secureButton.setVisibility(View.GONE);
            rememberCheckBox2.setVisibility(View.GONE);
            rememberTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The inherited rememberCheckBox, which is separate from rememberCheckBox2, is re-enabled
        // on every resume.
        rememberCheckBox.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void unregisterReceivers() {
        Tracer.debug(TAG, "check vpn subscribed status updateUI-->" + MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext()));

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The SSID is read from the current connection once per onStart and used only for the
        // threat report.
        final String ssid = wifiInfo.getSSID();

        // Uses the "not installed" label when ESAFE_WIFI is off and no MDN collection is pending.
        // When collection is enabled and not yet collected, the "installed" label is used even
        // though the feature is off.
        if (!MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())
                && (!subscriptionChecker.isMdnCollectionEnabled() || subscriptionChecker.isMdnCollected())) {
            secureButton.setText(R.string.wifi_open_btn_vpn_purchase_not_installed);
        } else {
            secureButton.setText(R.string.wifi_open_btn_vpn_purchase_installed);
        }
        secureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePurchaseAction(getApplicationContext());
            }
        });

        // A stored don't-ask-again choice hides the checkbox, its text and the secure button.
        // Otherwise all three are shown, though the check in onStart may hide them again.
        boolean isRememberChoiceSet = storageManager.isDontAskAgain();

        if (isRememberChoiceSet) {
            rememberCheckBox2.setVisibility(View.GONE);
            secureButton.setVisibility(View.GONE);
            rememberTextView.setVisibility(View.GONE);
        } else {
            rememberCheckBox2.setVisibility(View.VISIBLE);
            secureButton.setVisibility(View.VISIBLE);
            rememberTextView.setVisibility(View.VISIBLE);
        }

        // Runs on every onStart, so a report is sent each time the alert becomes visible.
        reportThreatEvent(activityContext, ssid);

        // Checking the remember box always disables the secure button. On Android O and later it
        // also disables the disconnect button and dims its layout to half opacity. Below O the
        // disconnect button stays enabled, which matches applySelection disconnecting only below
        // O. Unchecking re-enables both buttons and restores full opacity.
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    if (isOreoOrLater()) {
                        disconnectButton.setEnabled(false);
                        secureButton.setEnabled(false);

                        setViewAlpha(disconnectLayout, 0.5F);

                    } else {
                        disconnectButton.setEnabled(true);
                        secureButton.setEnabled(false);
                    }
                } else {
                    disconnectButton.setEnabled(true);
                    secureButton.setEnabled(true);

                    setViewAlpha(disconnectLayout, 1.0F);

                }
            }
        });
    }

    @Override
    protected void applySelection() {
        // The level check skips building the log string when debug logging is off.
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.debug(TAG, "user selection is [" + (userSelection.toString()) + "]");
        }
        // Nothing is recorded unless the product is both activated and set up. In that case
        // launchSplash runs instead, and this method does not finish the activity itself.
        if (VerizonSettings.getInstance(activityContext).isActivated() && VerizonSettings.getInstance(activityContext).isSetupComplete()) {
            final int riskTypeInt = WifiRiskType.open_wifi.value();

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // The BSSID and SSID are read at selection time, so the entry describes whatever
            // network is connected when the choice is applied.
            final String bssid = wifiInfo.getBSSID();
            final String ssid = wifiInfo.getSSID();

            switch (userSelection) {
                case WHITELIST_IT:
                    final com.zenrivio.wifi.WifiNetworkEntry whiteEntry = new com.zenrivio.wifi.WifiNetworkEntry();
                    whiteEntry.timestamp = System.currentTimeMillis();
                    // The whitelist entry uses listType 2 and the blacklist entry uses 1. Both
                    // carry the open_wifi risk value and the current time in milliseconds.
                    whiteEntry.listType = 2;
                    whiteEntry.riskType = riskTypeInt;
                    whiteEntry.bssid = bssid;
                    whiteEntry.ssid = ssid;

                    WifiNetworkDatabase.getInstance(this).addEntry(whiteEntry);
                    break;

                case BLACKLIST_IT:
                    final com.zenrivio.wifi.WifiNetworkEntry blackEntry = new com.zenrivio.wifi.WifiNetworkEntry();
                    blackEntry.timestamp = System.currentTimeMillis();
                    blackEntry.listType = 1;
                    blackEntry.riskType = riskTypeInt;
                    blackEntry.bssid = bssid;
                    blackEntry.ssid = ssid;

                    // There is no break here, so blacklisting continues into DISCONNECT_CURRENT.
                    // Below Android O it also disconnects and shows the toast.
                    WifiNetworkDatabase.getInstance(this).addEntry(blackEntry);

                case DISCONNECT_CURRENT:

                    // On Android O and later nothing is disconnected here, and these selections
                    // only finish the activity.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        com.zenrivio.wifi.util.WifiUtils.disconnect(getApplicationContext());

                        // The toast is posted through runOnUiThread and names the SSID in its
                        // message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageToast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.open_wifi_disconnect_confirmation, ssid),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
            }

            // On Lollipop and later, finishAndRemoveTask also removes the task from the recents
            // list. Older releases only finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            launchSplash();
        }
    }

    /**
     * Does nothing when the report session is disabled. Otherwise it sends one "event" report with
     * fixed fields, the SSID as label and the product license.
     */
    private void reportThreatEvent(final Context context, final String ssid) {
        ReportSession session = new ReportSessionImpl(context);

        if (!session.isEnabled()) {
            return;
        }

        final Report report = ReportFactory.createReport("event");
        report.putField("event", "wifi_security_threat_alert");
        report.putField("feature", "Security");
        report.putField("category", "Wi-Fi Security");
        report.putField("action", "Wifi Threat Found : Open Wifi");
        report.putField("Event.Label.1", ssid);
        report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("Product_DataUsedBucket", "true");
        report.putField("Product_License", LicenseUtils.getProductLicense(activityContext));
        session.send(report);
        Tracer.debug("REPORT", "reportWifiThreatEvent");

    }

    /**
     * A zero-duration AlphaAnimation with equal start and end values and fillAfter keeps the view
     * drawn at that opacity. It changes only how the view is drawn, so enabling and disabling are
     * done separately with setEnabled.
     */
    private void setViewAlpha(View view, float value) {
        AlphaAnimation alpha = new AlphaAnimation(value, value);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        view.startAnimation(alpha);
    }

    private boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Any dialog button dismisses a non-null dialog and then finishes the activity, whichever
     * button it was.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the configured learn-more URL with an ACTION_VIEW intent.
        if (id == R.id.learn_more) {
            final String url = ConfigManager.getInstance(this)
                    .getStringConfig(ConfigManager.Configuration.WIFI_ALERT_DIALOG_LEARN_MORE_URL);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else if (id == R.id.remember_dont_ask) {

            // Each click stores the checkbox's current state as the don't-ask-again flag, which
            // the next onStart reads.
            if (rememberCheckBox2.isChecked()) {
                storageManager.setDontAskAgain(true);
            } else {
                storageManager.setDontAskAgain(false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Refreshes the secure button label for a new intent, looking only at ESAFE_WIFI. Unlike
        // onStart, it ignores the MDN collection state.
        super.onNewIntent(intent);
        if (null != secureButton) {
            Tracer.debug(TAG, "check vpn subscribed status onNewIntent-->" + MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext()));
            if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
                secureButton.setText(R.string.wifi_open_btn_vpn_purchase_installed);
            } else {
                secureButton.setText(R.string.wifi_open_btn_vpn_purchase_not_installed);
            }
        }
    }

    private void handlePurchaseAction(final Context context) {

        // Only the first matching branch runs: the VPN screen if the feature is enabled, else the
        // upgrade flow, else the MDN notice.
        if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
            final Intent vpnIntent = QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.getIntentObj(context);
            if (null != vpnIntent) {
                vpnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(vpnIntent);
            }
        } else if (LaunchIntents.canUpgrade(context)) {
            AnalyticsEvents.trackEvent(this, VZGAEvent.PURCHASE_DESIRED, getString(R.string.popup_button), null, null);
            final VerizonSettings vSettings = VerizonSettings.getInstance(this);
            vSettings.setLastTriggerAction(getString(R.string.popup_button));
            Intent postActIntent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
            if (null != postActIntent) {
                postActIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                postActIntent.putExtra(getString(R.string.last_trigger_action), getString(R.string.popup_button));
                startActivity(postActIntent);
            }
        } else if (subscriptionChecker.isMdnCollectionEnabled() && (!subscriptionChecker.isMdnCollected())) {
            final Intent dummyIntent = new Intent("mcafee.vzwmms.intent.action.dashboard");
            dummyIntent.putExtra("Key_mdn_collection_notice", true);
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dummyIntent);
            finish();
        }
        // Sent on every call, including when no branch matched.
        AnalyticsEvents.trackEvent(activityContext, VZGAEvent.SAFE_WIFI_UNSECURE_NOTIFICATION_SELECTED, null, null,
                getString(R.string.str_wifi_security_alert));

    }

    @Override
    protected boolean requiresOnboarding() {
        // Onboarding is required until the settings store reports it complete.
        return !SettingsStore.getInstance(this).isOnboardingComplete();
    }

}
