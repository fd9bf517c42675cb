/*
 * Shows the available subscription plans and passes the chosen one to the purchase screen.
 * onCreate reads plans from stored price-point JSON through ODTUtils.parseJson. When that list is
 * empty, it starts a PaymentModeChecker, and the checker's state callbacks refill the list and
 * adapter on the UI thread. Row taps and the button handlers all go through startPurchase, which
 * needs a selectedSubscription and then finishes this activity. License changes arrive only
 * between onStart and onStop and rewrite button labels and visibility in updateButtonsVisibility,
 * while the plan list survives recreation under the "subs" key of the saved state.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PaymentModeChecker;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.features.FeaturesPaneHelper;

import java.util.ArrayList;

public class AvailableSubscriptionsActivity extends BaseActivity implements LicenseListener, SubscriptionListAdapter.OnItemClickListener, PriceStateListener {
    private static final String TAG = AvailableSubscriptionsActivity.class.getCanonicalName();

    private RecyclerView recyclerView;
    private LinearLayout subscriptionsLayout;

    /**
     * Holds the activity itself and serves as the Context when the purchase intent is built.
     */
    private Context context = this;
    /**
     * Null until loaded; readers go through isSubscriptionListEmpty, which treats null and empty
     * alike.
     */
    private ArrayList<SubscriptionModel> subscriptions;
    /**
     * Created only when the stored JSON yields no plans; it reports through stateListener.
     */
    private PaymentModeChecker pricePointsFetcher;
    private ImageView progressView;
    private Button continueButton;
    private Button buyNowButton;
    /**
     * Set to the first plan when price points arrive, or to the tapped row; startPurchase does
     * nothing while it is null.
     */
    private SubscriptionModel selectedSubscription;
    private String premiumFeatureKey;
    /**
     * Cleared in onDestroy; while its delegate is null it keeps the last state instead of
     * forwarding it.
     */
    private AvailableSubscriptionsActivity.DeferredStateListener deferredListener;
    private SubscriptionListAdapter adapter;
    /**
     * Cleared in onDestroy so price-point callbacks that arrive afterwards leave the views alone.
     */
    private boolean active = true;
    /**
     * Taken from freemium feature 4 in onCreate; when false the features pane and buy-now stay
     * hidden, and updateButtonsVisibility keeps buy-now gone.
     */
    private boolean purchaseControlsEnabled = true;

    /**
     * Listener handed to PaymentModeChecker in onCreate; it handles each state the same way as
     * onPricePointsState further down.
     */
    private final PriceStateListener stateListener = new PriceStateListener() {
        @Override
        public void onPricePointsState(final int state) {
            // Posting to the UI thread lets the state be handled where views may be changed,
            // whichever thread reports it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        switch (state) {
                            case 4:
                                Logger.debug(TAG, "State AVAILABLE");
                                // State 4 rereads the stored JSON rather than taking data from the
                                // callback; the adapter and the first selection change only when
                                // the parse yields at least one plan and an adapter exists.
                                subscriptions = ODTUtils.parseJson(DataStorage.getInstance(AvailableSubscriptionsActivity.this).getPricePointsJson());
                                setProgressVisibility(View.GONE);
                                if (adapter != null && !isSubscriptionListEmpty()) {
                                    adapter.setSubscriptions(subscriptions);
                                    adapter.refresh();
                                    selectedSubscription = subscriptions.get(0);
                                }
                                Logger.debug(TAG, "State AVAILABLE - json parsed");
                                break;

                            case 2:
                                Logger.debug(TAG, "getting price points::State CHECKING for UPDATE");
                                break;

                            case 3:
                                // States 3 and 5 only stop the spinner, so whatever list was
                                // shown, even an empty one, stays on screen.
                                setProgressVisibility(View.GONE);
                                Logger.debug(TAG, "getting price points::network error");
                                break;

                            case 5:
                                setProgressVisibility(View.GONE);
                                Logger.debug(TAG, "getting price points::State Cancel");
                                break;

                            case 1:
                                Logger.debug(TAG, "getting price points::State idle");
                                break;

                            default:
                                break;
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_subscriptions);

        recyclerView = findViewById(R.id.payment_subscription_plans_list);
        progressView = findViewById(R.id.progress);
        subscriptionsLayout = findViewById(R.id.google_subscriptions_layout);
        continueButton = findViewById(R.id.button_continue);
        buyNowButton = findViewById(R.id.buyNowBottom);

        // Without a network the plan list is hidden and only the error dialog is shown; no
        // adapter, layout manager or click listeners are set up on this path.
        if (!CommonPhoneUtils.isNetworkAvailable(this)) {
            subscriptionsLayout.setVisibility(View.GONE);
            showNetworkErrorDialog();
            return;
        }

        // Plans are loaded only when the license type is not 4. A saved list is restored first,
        // but when pricing info is shown on the upsell, the stored JSON replaces it.
        if (new LicenseManager(this).getLicenseType() != 4) {
            if (savedInstanceState != null && savedInstanceState.containsKey("subs")) {
                subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable("subs");
            }
            if (ConfigManager.getInstance(this).isPricingInfoOnUpsell()) {
                subscriptions = ODTUtils.parseJson(DataStorage.getInstance(this).getPricePointsJson());
                adapter = new SubscriptionListAdapter(this, subscriptions, this);
                recyclerView.setAdapter(adapter);
                // An empty parse starts a fetch, and its results arrive through stateListener,
                // which updates whichever adapter the field holds by then.
                if (isSubscriptionListEmpty()) {
                    pricePointsFetcher = new PaymentModeChecker(getApplicationContext(), stateListener, null);
                    pricePointsFetcher.check();
                } else {
                    adapter = new SubscriptionListAdapter(this, subscriptions, this);
                    adapter.refresh();
                }
            }
        }

        Intent intent = getIntent();
        // The feature key is only carried along: startPurchase copies it into the purchase intent.
        premiumFeatureKey = intent.getStringExtra("premium_feature_key");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCreate() premiumFeatureKey : " + premiumFeatureKey);
        }

        if (QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.equals(intent)) {
            handleBuyCommand();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The spinner shows while no plans are held; a state callback hides it once the fetch
        // ends.
        setProgressVisibility(isSubscriptionListEmpty() ? View.VISIBLE : View.GONE);
        if (ConfigManager.getInstance(this).isPricingInfoOnUpsell()) {
            // This adapter, built from the current list, replaces the earlier ones and is the one
            // later state callbacks update.
            adapter = new SubscriptionListAdapter(this, subscriptions, this);
            recyclerView.setAdapter(adapter);
        }

        purchaseControlsEnabled = ConfigManager.getInstance(this).hasFreemiumFeature(4);

        View featuresPane = findViewById(R.id.featuresPane);
        // With purchase controls on, the features pane is filled and buy-now starts the same
        // purchase as continue; otherwise both are hidden.
        if (purchaseControlsEnabled) {
            FeaturesPaneHelper.populate(getApplicationContext(), (LinearLayout) featuresPane);

            buyNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase();
                }
            });
        } else {
            featuresPane.setVisibility(View.GONE);
            buyNowButton.setVisibility(View.GONE);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        reportScreenView();
    }

    private void showNetworkErrorDialog() {
        AlertDialogCompat.AlertDialogBuilder alertDialogBuilder = new AlertDialogCompat.AlertDialogBuilder(this);
        // The dialog is not cancellable, so its OK button, which finishes the activity, is the
        // only way out.
        alertDialogBuilder
                .setMessage(getText(com.zenrivio.ixsarix.resources.R.string.ws_purchase_error_network))
                .setTitle(getText(com.zenrivio.ixsarix.resources.R.string.ws_purchase_error_title))
                .setCancelable(false)
                .setButton(getText(com.zenrivio.ixsarix.resources.R.string.ok_string), 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        alertDialogBuilder.create().show();
    }

    /**
     * Null and empty count the same, so callers need no separate null check.
     */
    private boolean isSubscriptionListEmpty() {
        return null == subscriptions || subscriptions.isEmpty();
    }

    /**
     * VISIBLE also installs and starts the frame animation; the background resource must be an
     * AnimationDrawable for the cast to succeed.
     */
    private void setProgressVisibility(int visibility) {
        progressView.setVisibility(visibility);
        if (View.VISIBLE == visibility) {
            progressView.setBackgroundResource(com.zenrivio.ixsarix.resources.R.drawable.progress_dialog_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) progressView.getBackground();
            frameAnimation.start();
        }
    }

    /**
     * Opens the purchase screen with the feature key and the chosen SubscriptionModel as extras,
     * then finishes so the user does not come back to this list; with no selection, taps do
     * nothing.
     */
    private void startPurchase() {
        if (selectedSubscription != null) {
            Intent intent = QuaveVexIntents.SHOW_PURCHASE_ACTIVITY.getIntentObj(context);
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("premium_feature_key", premiumFeatureKey)
                    .putExtra("subscription_selected", selectedSubscription));
            finish();
        }
    }

    /**
     * Picks one buy route in this order: the browser when configured; then, if ODT is enabled,
     * dialog 4 for payment method 0 or ODTUtils.checkPaymentMode otherwise; and ODTUtils.startODT
     * as the fallback.
     */
    protected void handleBuyCommand() {

        StringBuffer ODTInfo = new StringBuffer();
        ODTInfo.append(CommonPhoneUtils.getConfigString(getApplicationContext(), false));

        // A failure to set SCHEDULE_SQ_COMMAND to "false" is only logged, so the buy route below
        // still runs.
        try {
            ConfigManager.getInstance(getApplicationContext()).setConfig(ConfigManager.Configuration.SCHEDULE_SQ_COMMAND, "false");
        } catch (Exception ex) {
            Logger.error(TAG, "Exception thrown in checkPaymentMode", ex);
        }

        if (ConfigManager.getInstance(getApplicationContext()).isBuyNowInBrowser()) {
            ODTUtils.startBuyCommandInBrowser(this);
        } else if (ODTUtils.isODTEnabled(this)) {
            final int paymentMethod = ODTUtils.getPaymentMethod(this);
            if (0 == paymentMethod) {
                AvailableSubscriptionsActivity.this.showDialog(4);
            } else {
                ODTUtils.checkPaymentMode(AvailableSubscriptionsActivity.this, null, true);
            }
        } else {
            ODTUtils.startODT(this);
        }

    }


    /**
     * Registering here and removing in onStop limits license callbacks to the time the activity is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        LicenseManager licenseManager = new LicenseManager(this);
        licenseManager.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LicenseManager licenseManager = new LicenseManager(this);
        licenseManager.removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        // Button changes touch views, so they are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                updateButtonsVisibility();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("subs", subscriptions);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Runs after onCreate and onStart, so the saved list overwrites any list loaded there.
        subscriptions = (ArrayList<SubscriptionModel>) bundle.getSerializable("subs");
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "getting saved instance " + subscriptions);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        // Detaching the delegate makes a deferred listener hold late states instead of forwarding
        // them here; active=false stops both state handlers.
        super.onDestroy();
        if (null != deferredListener) {
            deferredListener.setDelegate(null);
        }
        active = false;
    }

    /**
     * Callback for states delivered to the activity itself; it mirrors stateListener.
     */
    @Override
    public void onPricePointsState(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    switch (state) {
                        case 4:
                            Logger.debug(TAG, "State AVAILABLE");
                            setProgressVisibility(View.GONE);
                            subscriptions = ODTUtils.parseJson(DataStorage.getInstance(AvailableSubscriptionsActivity.this).getPricePointsJson());
                            if (adapter != null && !isSubscriptionListEmpty()) {
                                adapter.setSubscriptions(subscriptions);
                                adapter.refresh();
                                selectedSubscription = subscriptions.get(0);
                            }
                            Logger.debug(TAG, "State AVAILABLE - json parsed");
                            break;

                        case 2:
                            Logger.debug(TAG, "State CHECKING for UPDATE");
                            break;

                        case 3:
                            Logger.debug(TAG, "network error");
                            setProgressVisibility(View.GONE);
                            break;

                        case 5:
                            Logger.debug(TAG, "State Cancel");
                            setProgressVisibility(View.GONE);
                            break;

                        case 1:
                            Logger.debug(TAG, "State idle");
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Recomputes both button labels and visibilities. Only a registered user with license type 2
     * counts as trial; subscription state 1 then asks for renewal, and state 2 asks for an update
     * unless force_registration is set.
     */
    protected void updateButtonsVisibility() {

        boolean is_free_nagbar_btn = false;
        boolean showRenewNow = false;
        boolean showUpdate = false;
        boolean isTrial = false;

        int licType;
        final int purchaseBtnVisible;
        final boolean isRegistered;
        final FeatureConfig featureConfig;
        long expiry;
        long daysLeft;

        featureConfig = new LicenseManager(this);
        SettingsStore.refresh(getApplicationContext());
        isRegistered = PreferenceReader.getBoolean(this, "user_registered");

        if (isRegistered) {
            licType = featureConfig.getLicenseType();

            expiry = featureConfig.getExpiryTime();
            // Milliseconds from now until expiry.
            daysLeft = expiry - System.currentTimeMillis();

            if (0 < daysLeft) {
                // Rounds the remaining milliseconds up to whole days: 1.5 days (129600000 ms)
                // gives (129600000 + 86399999) / 86400000 = 2. Zero or negative values stay in
                // milliseconds.
                daysLeft = (daysLeft + 86400000L - 1) / 86400000L;
            }

            if (2 == licType) {
                isTrial = true;
                int subsState = featureConfig
                        .getSubscriptionState();

                showRenewNow = 1 == subsState;
                showUpdate = 2 == subsState;
            }
        }

        if (showRenewNow || (showUpdate && !PreferenceReader.getBoolean(this.getApplicationContext(), "force_registration"))) {
            is_free_nagbar_btn = true;
        }

        // Both buttons share one label: buy_button when the renew/update case applies, otherwise
        // renew-now.
        continueButton.setText(is_free_nagbar_btn ?
                R.string.buy_button : com.zenrivio.ixsarix.resources.R.string.ws_payment_renew_now);

        buyNowButton.setText(is_free_nagbar_btn ?
                R.string.buy_button : com.zenrivio.ixsarix.resources.R.string.ws_payment_renew_now);

        Boolean promoButtonsEnabledInConfig = ConfigManager.getInstance(this.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);

        // Continue shows for trial or renew/update users when the config flag allows; buy-now also
        // needs purchaseControlsEnabled. Example: a registered type-2 user in subscription state
        // 0, with the flag on, sees continue, but sees buy-now only if freemium feature 4 is
        // present.
        continueButton.setVisibility((isTrial || is_free_nagbar_btn) && promoButtonsEnabledInConfig ? View.VISIBLE : View.GONE);

        purchaseBtnVisible =
                (purchaseControlsEnabled && (isTrial || is_free_nagbar_btn) && promoButtonsEnabledInConfig) ? View.VISIBLE : View.GONE;

        buyNowButton.setVisibility(purchaseBtnVisible);


        if (ConfigManager.getInstance(this.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)
                && featureConfig.getLicenseType() == 2) {
            promoButtonsEnabledInConfig.booleanValue();
        }

        if (ConfigManager.getInstance(this.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
            featureConfig.getLicenseType();
        }

    }

    /**
     * Sends one screen-view report with fixed fields, and only when the report session is enabled.
     */
    private void reportScreenView() {
        ReportSession session = new ReportSessionImpl(getApplicationContext());
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("feature", "General");
            report.putField("screen", "Payment - Options - User Selection");
            report.putField("userInitiated", "true");
            session.send(report);
        }
    }

    @Override
    public void onSubscriptionClicked(View view, int position) {
        if (!isSubscriptionListEmpty()) {
            selectedSubscription = subscriptions.get(position);
            if (adapter != null) {
                View selectedView = adapter.getSelectedView();
                if (selectedView != null)
                    selectedView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.selected_payment_plan));
            startPurchase();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 4:
                // Fills the go-to-PC message with the configured server login URL.
                final String msg = StringFormatter.format(
                        getString(com.zenrivio.ixsarix.resources.R.string.ws_payment_go_to_pc),
                        new String[]{ConfigManager
                                .getInstance(this)
                                .getStringConfig(
                                        ConfigManager.Configuration.SERVER_LOGIN_URL)});
                dialog = new AlertDialogCompat.AlertDialogBuilder(this)
                        .setMessage(msg)
                        .setTitle(PreferenceReader.getString(this,
                                "product_name"))
                        .setButtonResource(
                                com.zenrivio.ixsarix.resources.R.string.ok_string,
                                1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                dialog.setOnKeyListener(DialogUtils.keyListener);
                return dialog;

            case 1:
                // Loading dialog that cannot be cancelled, titled with the stored product name.
                dialog = LoadingDialog.create(this,
                        PreferenceReader.getString(this, "product_name"),
                        getString(com.zenrivio.ixsarix.resources.R.string.ws_payment_check_for_update));
                dialog.setCancelable(false);
                dialog.setOnKeyListener(DialogUtils.keyListener);
                return dialog;

            case 2:

                dialog = new AlertDialogCompat.AlertDialogBuilder(this)
                        .setMessage(getString(com.zenrivio.ixsarix.resources.R.string.ws_payment_update_error))
                        .setTitle(PreferenceReader.getString(this, "product_name"))
                        .setButtonResource(com.zenrivio.ixsarix.resources.R.string.ok_string, 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                dialog.setOnKeyListener(DialogUtils.keyListener);
                return dialog;
            case 3:

                dialog = new AlertDialogCompat.AlertDialogBuilder(this)
                        .setMessage(getString(com.zenrivio.ixsarix.resources.R.string.ws_payment_update_success))
                        .setTitle(PreferenceReader.getString(this, "product_name"))
                        .setButtonResource(com.zenrivio.ixsarix.resources.R.string.ok_string, 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                dialog.setOnKeyListener(DialogUtils.keyListener);
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Buffers price states until a delegate is set. Only the latest undelivered state is kept,
     * earlier ones are overwritten, and setDelegate replays it once. Both methods lock on the
     * instance, so no state can slip in between the null check and the handoff; the delegate runs
     * while that lock is held.
     */
    private static class DeferredStateListener implements PriceStateListener {
        private PriceStateListener delegate;
        private Integer pendingState;

        public void setDelegate(PriceStateListener delegate) {
            synchronized (this) {
                this.delegate = delegate;
                if (delegate != null && pendingState != null) {
                    delegate.onPricePointsState(pendingState);
                    pendingState = null;
                }
            }
        }

        @Override
        public void onPricePointsState(int state) {
            synchronized (this) {
                if (delegate != null) {
                    delegate.onPricePointsState(state);
                    pendingState = null;
                } else {
                    this.pendingState = state;
                }
            }
        }
    }
}
