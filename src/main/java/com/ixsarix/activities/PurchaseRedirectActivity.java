/*
 * Routes a buy request either to an external uptrade page or into the configured purchase flow.
 * onCreate reports a screen view and marks an upsell notification consumed when the intent says
 * so; with uptrade support it picks a URL from the banner type and message counter, hands it to
 * PermissionRequester and finishes, otherwise launchPurchaseFlow chooses between browser purchase,
 * the go-to-PC dialog, a payment-mode check and starting ODT. Between onStart and onStop it
 * listens for license changes, and price-state callbacks, while the activity is alive, parse the
 * stored price points and add one row per plan.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.resources.ResourceStrings;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SubscriptionModel;

import java.util.ArrayList;

public class PurchaseRedirectActivity extends BaseActivity implements ActivityPlugin, LicenseListener, PriceStateListener {

    private static final String TAG = PurchaseRedirectActivity.class.getSimpleName();

    public static final boolean FEATURE_MENUBAR = true;

    /**
     * Holds the price rows added by showPrices.
     */
    private LinearLayout priceContainer;

    /**
     * Plans parsed from the stored price points JSON; kept across recreation under the "subs" key.
     */
    private ArrayList<SubscriptionModel> subscriptions;

    private boolean initialized = true;

    /**
     * Cleared in onDestroy; price-state callbacks posted to the UI thread check it so they do not
     * touch views afterwards.
     */
    private boolean isActive = true;

    private boolean pricesShown = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reportScreenView();

        Intent intent = getIntent();
        if (intent.getBooleanExtra("upsell_initiated_event", false)) {
            UpsellNotificationManager.getInstance(getApplicationContext()).setActionConsumed(
                    true);
            Logger.debug(TAG, "Upsell event notification consumed.");
        }

        if (ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED)) {
            String uri = "";

            // The extra is a RiskLevel ordinal; the range check keeps values()[bannertype] from
            // throwing. Upsell uses a message URL, any other level the upgrade URL.
            int bannertype = getIntent().getIntExtra("banner_type", -1);
            if (bannertype >= 0 && bannertype < RiskLevel.values().length) {
                if (RiskLevel.values()[bannertype] == RiskLevel.Upsell) {
                    int messageCount = UpsellNotificationManager.getInstance(getApplicationContext()).getIntegerPolicy("msgCounter", 0);

                    String[] hit_urls;
                    // The free-unlimited config selects which URL array is used.
                    if (ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                        hit_urls = getResources().getStringArray(R.array.upsell_bar_messages_full_free_unlimited_hit_url);
                    } else {
                        hit_urls = getResources().getStringArray(R.array.upsell_bar_messages_hit_url);
                    }

                    if (hit_urls != null && hit_urls.length > 0) {
                        // An out-of-range counter falls back to index 0, e.g. a counter of 7 with
                        // three URLs picks the first one.
                        uri = hit_urls[messageCount < hit_urls.length && messageCount >= 0 ? messageCount : 0];
                    }
                }
                else {
                    uri = CommonPhoneUtils.getUpgradeUrl(getApplicationContext());
                }
            }
            else {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.warn(TAG, "Somebody trying to pass wrong ordinal here, should be in limits of RiskLevel enum");
                    uri = CommonPhoneUtils.getUpgradeUrl(getApplicationContext());
                }
            }

            ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
            // Any empty result falls back to the configured uptrade page URL.
            if (TextUtils.isEmpty(uri)) {
                uri = configManager.getStringConfig(ConfigManager.Configuration.UPTRADE_PAGE_URL);
            }

            // The URL is handed on and this activity closes without showing anything.
            PermissionRequester.request(this, uri);
            finish();
        }
        else {
            launchPurchaseFlow();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Listener registration is paired with the removal in onStop.
        final LicenseManager mgr = new LicenseManager(this);
        mgr.addListener(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        final LicenseManager mgr = new LicenseManager(this);
        mgr.removeListener(this);
    }

    /**
     * Invoked by license manager when license status changed.
     */
    @Override
    public void onLicenseChanged(){
        // License changes may arrive off the UI thread, so the refresh is posted to it.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                refreshScreen();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the parsed plans survive recreation; onRestoreInstanceState reads them back.
        outState.putSerializable("subs", subscriptions);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable("subs");
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "getting saved instance " + subscriptions);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    private void refreshScreen() {

    }

    @Override
    public void onStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    switch (state) {
                        case 4:
                            Logger.debug(TAG, "State AVAILABLE");
                            subscriptions = ODTUtils.parseJson(DataStorage.getInstance(PurchaseRedirectActivity.this).getPricePointsJson());
                            showPrices();
                            Logger.debug(TAG, "State AVAILABLE - json parsed");
                            break;
                        case 2:
                            Logger.debug(TAG, "State CHECKING for UPDATE");
                            break;
                        case 5:
                            Logger.debug(TAG, "State Cancel");
                            break;
                        case 1:
                            Logger.debug(TAG, "State idle");
                            break;
                        case 3:
                            Logger.debug(TAG, "network error");
                    }
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 4:
                final String msgTemplate = getString(R.string.ws_payment_go_to_pc);
                final String baseUrl = ConfigManager.getInstance(this).getStringConfig(
                        ConfigManager.Configuration.SERVER_LOGIN_URL);
                final String msg = StringFormatter.format(msgTemplate,
                        new String[] { baseUrl });
                final AlertDialogCompat dlg = new AlertDialogCompat.AlertDialogBuilder(this)
                        .setMessage(msg)
                        .setTitle(ResourceStrings.getString(this, "product_name"))
                        .setNeutralButton(R.string.ok_string, 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface di,
                                                        final int i) {
                                    }
                                }).create();
                dlg.setOnKeyListener(DialogUtils.blockSearchKeyListener);

                return dlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Before choosing a flow it sets SCHEDULE_SQ_COMMAND to "false", logging and ignoring
     * failures. Browser purchase wins if configured; otherwise with ODT enabled, payment method 0
     * shows dialog 4 and others check the payment mode; without ODT, ODT is started.
     */
    private void launchPurchaseFlow() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "launchPurchaseFlow() ");
        }

        StringBuffer callingPackage = new StringBuffer();
        callingPackage.append(CommonPhoneUtils.getCallingPackageName(getApplicationContext(), false));

        try {
            ConfigManager.getInstance(getApplicationContext()).setConfig(ConfigManager.Configuration.SCHEDULE_SQ_COMMAND, "false");

        } catch (Exception e) {
            Logger.error(TAG, "Exception thrown in checkPaymentMode", e);
        }

        final ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());

        if (configManager.isBuyNowInBrowser()) {
            ODTUtils.startBuyCommandInBrowser(this);
        }
        else if (ODTUtils.isODTEnabled(this)) {
            final int method = ODTUtils.getPaymentMethod(this);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "launchPurchaseFlow() method = " + method);
            }

            if (method == 0) {
                showDialog(4);
            }
            else {
                ODTUtils.checkPaymentMode(this, null, true);
            }
        }
        else {
            ODTUtils.startODT(this);
        }
    }

    /**
     * Inflates one text row per parsed plan with the display text from ODTUtils; rows are appended
     * to whatever the container already holds.
     */
    private void showPrices(){
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pricesShown = true;

        for (SubscriptionModel model : subscriptions) {
            final TextView priceTv =
                    (TextView) inflater.inflate(R.layout.upsell_screen_price_item, null);
            priceContainer.addView(priceTv);
            priceTv.setText(ODTUtils.getSubscriptionDisplayText(getApplicationContext(), model));
        }
    }

    /**
     * Sends a screen-view report for the offer screen only when reporting is enabled.
     */
    private void reportScreenView() {
        ReportSession session = new ReportSessionImpl(getApplicationContext());
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("feature", "General");
            report.putField("screen", "Payment - Offer - MMS Premium");
            report.putField("userInitiated", "true");
            session.send(report);
        }
    }
}
