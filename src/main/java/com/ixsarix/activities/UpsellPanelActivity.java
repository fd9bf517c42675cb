package com.ixsarix.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PaymentModeChecker;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.features.FeaturesPaneHelper;

import java.util.ArrayList;

/**
 * When uptrade is supported, this screen only opens an upgrade URL and closes. Otherwise it shows
 * the feature list, fetched subscription prices and the buy buttons.
 */
public class UpsellPanelActivity extends BaseActivity implements ActionBarListener2, ActivityPlugin, LicenseListener,
        PriceStateListener {
    private static final String logTag = UpsellPanelActivity.class.getSimpleName();
    private ArrayList<SubscriptionModel> subscriptions;
    private LinearLayout priceInfoContainer;
    private TextView titleView;
    private TextView descriptionView;

    private Button buyNowTopButton;
    private Button buyNowBottomButton;
    PaymentModeChecker subscriptionFetcher;
    private boolean featuresEnabled = true;
    private boolean isActive = true;
    public static final boolean FEATURE_MENUBAR = true;

    private boolean pricesAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reportScreenView();

        Intent intent = getIntent();
        boolean isUpsellEvent = intent.getBooleanExtra("upsell_initiated_event", false);
        if (isUpsellEvent) {
            // Opening the screen from the upsell notification marks that notification's action as
            // consumed.
            UpsellNotificationManager.getInstance(getApplicationContext()).setActionConsumed(true);
            Logger.debug(logTag, "Upsell event notification consumed.");
        }

        boolean isUpTradeSupported = ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
        if (isUpTradeSupported) {
            String url = "";

            // "banner_type" carries a RiskLevel ordinal. The default -1 falls outside the range
            // checked below.
            int riskOrdinal = getIntent().getIntExtra("banner_type", -1);
            // default value here does not matter
            RiskLevel aheartBeatRisk = RiskLevel.Info;

            // The bounds check keeps values()[riskOrdinal] from throwing on a bad ordinal.
            if (riskOrdinal >= 0 && riskOrdinal < RiskLevel.values().length) {
                if (RiskLevel.values()[riskOrdinal] == RiskLevel.Upsell) {
                    // "msgCounter" selects which URL in the array is opened.
                    int index = UpsellNotificationManager.getInstance(getApplicationContext()).getIntegerPolicy(
                            "msgCounter", 0);
                    String[] upgradeUrls = null;
                    ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());
                    boolean isFreeUnlimited = configMgr.getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                    if (isFreeUnlimited) {
                        upgradeUrls = getResources().getStringArray(R.array.upsell_bar_messages_full_free_unlimited_hit_url);
                    } else {
                        upgradeUrls = getResources().getStringArray(R.array.upsell_bar_messages_hit_url);
                    }

                    if (upgradeUrls != null && upgradeUrls.length > 0) {
                        // A counter that is out of range or negative falls back to the first URL.
                        // For example, a counter of 5 with three URLs uses index 0.
                        int adjustedIndex = index < upgradeUrls.length && index >= 0 ? index : 0;
                        url = upgradeUrls[adjustedIndex];
                    }
                } else {
                    url = CommonPhoneUtils.getUpgradeUrl(getApplicationContext());
                }
            } else {
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    String msg = "Somebody trying to pass wrong ordinal here, "
                            + "should be in limits of RiskLevel enum";
                    Logger.warn(logTag, msg);
                    url = CommonPhoneUtils.getUpgradeUrl(getApplicationContext());
                }
            }
            ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());
            // An empty URL falls back to the configured UPTRADE_PAGE_URL.
            PermissionRequester.request(this, TextUtils.isEmpty(url) ? configMgr
                    .getStringConfig(ConfigManager.Configuration.UPTRADE_PAGE_URL) : url);
            finish();
            return;
        }

        setContentView(R.layout.upsell_screen);

        boolean isFreeUnlimited = ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);

        priceInfoContainer = findViewById(R.id.price_info_container);

        featuresEnabled = ConfigManager.getInstance(this).isFeatureEnabled(2);
        View featureHolder = findViewById(R.id.featuresPane);

        if (featuresEnabled) {
            FeaturesPaneHelper.populate(getApplicationContext(), (LinearLayout) featureHolder);
        } else {
            featureHolder.setVisibility(View.GONE);
        }

        // Subscriptions restored from a saved state are shown without fetching them again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("subs")) {
                subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable("subs");
            }
        }

        ConfigManager configManager = ConfigManager.getInstance(this);
        boolean isODTEnabled = ODTUtils.isODTEnabled(this);
        // Prices are fetched only when ODT is enabled and none were restored. The result arrives
        // later through onStateChanged.
        if (isODTEnabled) {
            if (subscriptions == null || subscriptions.size() == 0) {
                subscriptionFetcher = new PaymentModeChecker(getApplicationContext(), this, null);
                subscriptionFetcher.start();
            } else {
                addSubscriptionPrices();
            }
        }

        titleView = findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(R.string.upsell_screen_title);
        }

        descriptionView = findViewById(R.id.description);
        if (descriptionView != null) {
            String currentPremiumLicenses = SettingsStore.getInstance(getApplicationContext()).getLicenseCount();
            // A count above 1 uses the multi-license text with the count filled in. For example,
            // "3" is shown as 3.
            int premiumLicenses = Integer.parseInt(currentPremiumLicenses);
            if (isFreeUnlimited) {
                descriptionView.setText(R.string.upsell_page_subheading);
            } else if (premiumLicenses > 1) {
                String message = getString(R.string.upsell_screen_description_multi_license);
                String descriptionText = StringFormatter.format(message, new String[]{premiumLicenses + ""});
                descriptionView.setText(descriptionText);
            } else {
                descriptionView.setText(R.string.upsell_screen_description);
            }

        }

        TextView mPointView = findViewById(R.id.unlimited_free_point);
        if (mPointView != null && !isFreeUnlimited) {
            mPointView.setVisibility(View.GONE);
        } else {
            String uploadLimit = ConfigManager.getInstance(getApplicationContext()).getStringConfig(ConfigManager.Configuration.MEDIA_UPLOAD_SPACE_LIMIT);
            mPointView.setText(StringFormatter.format(
                    getString(R.string.purchase_screen_bullets_for_unlimited_free), new String[]{uploadLimit}));
        }

        buyNowTopButton = findViewById(R.id.buyNowTop);
        buyNowTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyNowClicked(v);
            }
        });

        buyNowBottomButton = findViewById(R.id.buyNowBottom);
        if (featuresEnabled) {
            buyNowBottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyNowClicked(v);
                }
            });
        } else {
            buyNowBottomButton.setVisibility(View.GONE);
        }

        ConfigManager configmngr = ConfigManager.getInstance(getApplicationContext());
        boolean isScreenPromotionOn = configmngr.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);

        // With promotion controls off, both buy buttons are hidden even though their listeners are
        // already set.
        if (!isScreenPromotionOn) {

            buyNowTopButton.setVisibility(View.GONE);
            buyNowBottomButton.setVisibility(View.GONE);

        }
    }

    private void reportScreenView() {
        ReportSession session = new ReportSessionImpl(getApplicationContext());

        if (session.isEnabled()) {
            Report record = ReportFactory.createReport("screen");
            record.putField("feature", "General");
            record.putField("screen", "Payment - Offer - MMS Premium");
            record.putField("userInitiated", "true");
            session.send(record);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added in onStart and removed in onStop, which limits license callbacks
        // to that span.
        LicenseManager lm = new LicenseManager(this);
        lm.addListener(this);

        refreshState();
    }

    @Override
    public void onStop() {
        super.onStop();

        LicenseManager lm = new LicenseManager(this);
        lm.removeListener(this);
    }

    private void refreshState() {

    }

    @Override
    public void onLicenseChanged() {
        // refreshState is posted to the UI thread because the callback thread is not fixed here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list is saved even when it is null, for example when no fetch has finished.
        savedInstanceState.putSerializable("subs", subscriptions);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable("subs");
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "getting saved instance " + subscriptions);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that fetch callbacks already posted to the UI thread leave the views alone
        // after destroy.
        isActive = false;
    }

    @Override
    public void onStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    // Only state 4 changes anything. It parses the stored prices JSON and adds
                    // price rows; all other states are just logged.
                    switch (state) {
                        case 3:
                            Logger.debug(logTag, "network error");
                            break;
                        case 5:
                            Logger.debug(logTag, "State Cancel");
                            break;
                        case 4:
                            Logger.debug(logTag, "State AVAILABLE");
                            subscriptions = ODTUtils.parseJson(DataStorage.getInstance(UpsellPanelActivity.this).getPricePointsJson());

                            addSubscriptionPrices();
                            Logger.debug(logTag, "State AVAILABLE - json parsed");
                            break;
                        case 2:
                            Logger.debug(logTag, "State CHECKING for UPDATE");
                            break;
                        case 1:
                            Logger.debug(logTag, "State idle");
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 4 is shown when the payment method is 0. The server login URL is filled into
            // its message.
            case 4:
                String msg = getString(R.string.ws_payment_go_to_pc);

                ConfigManager configManager = ConfigManager.getInstance(this);
                String url = configManager.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
                String replacementArray[] = new String[1];
                replacementArray[0] = url;

                msg = StringFormatter.format(msg, replacementArray);
                AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this);
                builder.setMessage(msg);
                builder.setTitle(ProductConfig.getString(this, "product_name"));
                builder.setNeutralButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialogCompat alert = builder.create();
                alert.setOnKeyListener(DialogUtils.keyListener);
                return alert;

        }
        return super.onCreateDialog(id);
    }

    private void onBuyNowClicked(View target) {
        startPurchaseFlow();
    }

    /**
     * Starts the purchase in the browser, on the payment dialog or through ODT, depending on the
     * configuration and the payment method.
     */
    private void startPurchaseFlow() {
        final StringBuffer logParms = new StringBuffer();
        String curSKU = CommonPhoneUtils.getConfigString(getApplicationContext(), false);
        logParms.append(curSKU);
        try {
            ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
            // This flag is cleared before any purchase path runs. A failure is only logged, and
            // the purchase continues.
            configManager.setConfig(ConfigManager.Configuration.SCHEDULE_SQ_COMMAND, "false");
        } catch (Exception e) {
            Logger.error(logTag, "Exception thrown in checkPaymentMode", e);
        }

        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());

        // Browser checkout takes priority over ODT. Under ODT, payment method 0 shows dialog 4 and
        // any other method checks the payment mode. Without either, ODT is started directly.
        if (configManager.isBuyNowInBrowser()) {
            ODTUtils.startBuyCommandInBrowser(this);
        } else if (ODTUtils.isODTEnabled(this)) {
            int paysMethod = ODTUtils.getPaymentMethod(this);
            if (paysMethod == 0) {
                showDialog(4);
            } else {
                ODTUtils.checkPaymentMode(this, null, true);
            }
        } else {
            ODTUtils.startODT(this);
        }
    }

    private void addSubscriptionPrices() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        TextView priceItemView;
        // Rows are appended to whatever the container already holds.
        pricesAdded = true;
        for (SubscriptionModel subscription : subscriptions) {
            priceItemView = (TextView) inflater.inflate(R.layout.upsell_screen_price_item, null);
            priceInfoContainer.addView(priceItemView);
            String pricesAndTerms = ODTUtils.getSubscriptionDisplayText(getApplicationContext(), subscription);
            priceItemView.setText(pricesAndTerms);
        }
    }
}
