/*
 * Shows the user's subscription and license status and lets them buy, renew, enter a subscription
 * key or check for a license update. onCreate binds the views, sets up click handlers and may
 * start a price-point fetch, while onStart and every license change call refreshStatus, which
 * works out expired, trial, free and about-to-expire flags and shows or hides each pane from them.
 * Price points come back through stateListener, which on state 4 parses the stored JSON and
 * appends one row per subscription to the price container. Update checks go through PriceQuerier,
 * which holds the latest state while no activity is listening and is carried across activity
 * recreation by a handle stored in ObjectRegistry. Results reach the screen as dialogs created in
 * onCreateDialog, and only while the active flag is still set.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.ObjectRegistry;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PaymentModeChecker;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.LinkHelper;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class PaymentActivity extends BaseActivity implements LicenseListener, PriceStateListener {

    public static final boolean FEATURE_MENUBAR = true;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog
     * for each one.
     */
    private static final int DIALOG_ID_CHECKING_FOR_UPDATE = 1;

    private static final int DIALOG_ID_UPDATE_ERROR = 2;

    private static final int DIALOG_ID_UPDATE_SUCCESS = 3;

    private static final int DIALOG_ID_PAYMENT_GO_TO_PC = 4;

    /**
     * Bundle key for the long handle that ObjectRegistry returns for the running querier, so a
     * recreated activity can take it back.
     */
    private static final String SUBSCRIPTION_PAYMENT_QUERY_ID = "mfe:pa:querier";

    /**
     * Bundle key for the serialized price-point list, so a recreated activity can show prices
     * again without another fetch.
     */
    private static final String SUBSCRIPTIONS_EXTRA = "subs";

    /**
     * Querier for the update check started by the Update Now button or startQuery; it is kept
     * across recreation through ObjectRegistry and detached in onDestroy.
     */
    private PriceQuerier querier;

    private TextView statusView;

    private TextView emailView;

    private TextView deviceEmailView;

    private TextView typeView;

    private TextView dateView;

    private TextView daysView;

    private TextView phoneView;

    private TextView registrationUrlView;

    private TextView licenseStatusView;

    private TextView freeUnlimitedHeadingView;

    private TextView freeUnlimitedPointView;

    private TextView protectOtherDevicesView;

    private LinearLayout priceInfoContainer;

    /**
     * Threshold in days, read in onCreate; refreshStatus treats a license with this many days left
     * or fewer as about to expire.
     */
    private long renewalBannerCheckDay;

    private View multiLicenseContainer;

    private View buyNowPane;

    private View updateNowPane;

    private View enterKeyPane;

    private View featuresPane;

    private View separatorView;

    private View separatorView2;

    private View buyNowPaneBottom;

    private Button buyNowButton;

    /**
     * Price points parsed from stored JSON by stateListener or restored from saved state;
     * addPriceItems iterates it, so it must be non-null there.
     */
    private ArrayList<SubscriptionModel> subscriptions;

    /**
     * Checker started in onCreate when no price points are known; it reports to stateListener, not
     * to the activity itself.
     */
    PaymentModeChecker updateChecker;

    private boolean showPrices = true;

    /**
     * Set to false in onDestroy; both state callbacks check it on the UI thread so a finished
     * activity shows no dialogs and adds no price rows.
     */
    private boolean active = true; // Is active

    private boolean pricesShown = false;

    /**
     * Label of the button that started the buy flow, set just before onBuyClicked so
     * reportPaymentTrigger can send it.
     */
    private String buyTrigger;

    /**
     * Binds the views, reuses or fetches price points, may start the buy flow right away, fills
     * phone, email and registration URL, and wires the buttons; status text is filled later by
     * refreshStatus from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_screen);

        // Get the UI elements
        statusView = (TextView) findViewById(R.id.statusText);
        typeView = findViewById(R.id.typeText);
        dateView = findViewById(R.id.dateText);
        daysView = findViewById(R.id.daysText);
        emailView = findViewById(R.id.emailText);
        deviceEmailView = findViewById(R.id.deviceEmail);
        phoneView = findViewById(R.id.phoneText);
        registrationUrlView = findViewById(R.id.registrationUrlText);
        licenseStatusView = findViewById(R.id.license_status);
        protectOtherDevicesView = findViewById(R.id.protect_other_devices);
        multiLicenseContainer = findViewById(R.id.multi_license_info_container);
        buyNowPane = findViewById(R.id.buyNowPane);
        buyNowPaneBottom = findViewById(R.id.buyNowPaneBottom);
        updateNowPane = findViewById(R.id.updateNowPane);
        enterKeyPane = findViewById(R.id.enterKeyPane);
        featuresPane = findViewById(R.id.featuresPane);
        separatorView = findViewById(R.id.subscription_seperator);
        separatorView2 = findViewById(R.id.subscription_seperator_2);
        freeUnlimitedHeadingView = findViewById(R.id.unlimited_free_point_heading);
        freeUnlimitedPointView = findViewById(R.id.unlimited_free_point);


        LicenseManager licenseManager = new LicenseManager(this);

        priceInfoContainer = findViewById(R.id.price_info_container);

        showPrices = ConfigManager.getInstance(this).hasFreemiumFeature(4);

        // Opens the license info page, passing info_key 1 for flex builds and 0 for all others.
        protectOtherDevicesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int key = 0;
                if (ConfigManager.getInstance(getApplicationContext()).isFlexBuild()) {
                    key = 1;
                }
                Intent intent = QuaveVexIntents.LICENSE_INFO_PAGE.getIntentObj(getApplicationContext());
                intent.putExtra("info_key", key);
                startActivity(intent);
            }
        });

        // Prices are only looked at when the license type isn't 4 and the config wants pricing on
        // this screen; a saved, non-empty list is shown at once, otherwise a PaymentModeChecker
        // fetch is started and its state 4 result fills the prices.
        if (licenseManager.getLicenseType() != 4) {
            if (savedInstanceState != null && savedInstanceState.containsKey(SUBSCRIPTIONS_EXTRA)) {
                subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable(SUBSCRIPTIONS_EXTRA);
            }
            if(ConfigManager.getInstance(this).isPricingInfoOnUpsell()){
	            if (subscriptions == null || subscriptions.size() == 0) {
	                updateChecker = new PaymentModeChecker(getApplicationContext(), stateListener, null);
	                updateChecker.start();
	            } else {
	                addPriceItems();
	            }
            }
        }

        Intent intent = getIntent();
        // An intent asking for the buy screen starts the buy flow straight away, before the rest
        // of the screen is filled in.
        if (QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.equals(intent)) {
            startBuyFlow();
        }

        // Read here because onStart, which runs after onCreate, calls refreshStatus, and that
        // compares days left against this value.
        renewalBannerCheckDay = ConfigManager.getInstance(getApplicationContext())
                .getLongConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);

        // Get service login URL
        String siteUrl = null;
        // If the config read fails, siteUrl stays null and the link step below is skipped.
        try {
            siteUrl = ConfigManager.getInstance(getApplicationContext()).getConfig(
                    ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
        } catch (UseConfigSpecificMethod e) {
            Logger.debug("PaymentActivity", "Error in retrieving server login url");
        }
        RegistrationStorage regInfo = RegistrationStorage.getInstance(getApplicationContext());
        String phone = regInfo.getPhoneNumber();

        // Visibility based on configuration
        if (ConfigManager.getInstance(getApplicationContext()).getBoolConfig(
                ConfigManager.Configuration.SHOW_PHONE_INFO_ON_SUBSCRIPTION_SCREEN)
                && phone != null && phone.length() > 0 && phone.charAt(0) == '+') {
            // The number is shown only when the config allows it and it starts with '+', and the
            // '+' is dropped, so "+15551234" is shown as "15551234".
            phone = phone.substring(1);
            phoneView.setText(getString(R.string.ws_subscription_phone_number) + phone);
        } else {
            phoneView.setVisibility(View.GONE);
        }
        // Get the registration email address
        String email = regInfo.getEmail();
        if (email == null) {
            email = "";
        }

        TextView pageTitle = findViewById(R.id.pageTitle);
        if (pageTitle != null) {
            pageTitle.setText(R.string.ws_subscription_info_title);
        }

        // Tapping the page title opens the contextual help dialog built by showHelp.
        pageTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelp();
            }
        });

        View pageSummary = findViewById(R.id.pageSummary);
        if (pageSummary != null) {
            pageSummary.setVisibility(View.GONE);
        }

        if (ConfigManager.getInstance(getApplicationContext()).getBoolConfig(
                ConfigManager.Configuration.SHOW_EMAIL_INFO_ON_SUBSCRIPTION_SCREEN)) {
            String emailId = regInfo.getEmail();
            emailView.setText(getString(R.string.ws_subscription_email) + emailId);
            
            // The device email is shown only when it is non-empty and differs from the
            // registration email; if there is no device email, the view keeps its layout
            // visibility.
            if(regInfo.hasDeviceEmail()){
                String deviceEmail = regInfo.getDeviceEmail();       
                if (! TextUtils.isEmpty(deviceEmail) && (!emailId.equals(deviceEmail))) {
                    deviceEmailView.setVisibility(View.VISIBLE);
                    deviceEmailView.setText(getString(R.string.ws_subscription_device_email)+ deviceEmail);
                } else {
                    deviceEmailView.setVisibility(View.GONE);
                }                
            }
            
            
        } else {
            emailView.setVisibility(View.GONE);
        }

        String siteText = getString(R.string.ws_subscription_registration_site);
        StringBuilder urlSB = new StringBuilder();
        urlSB.append(siteText);
        urlSB.append(siteUrl);
        registrationUrlView.setText(urlSB.toString());
        // The link span is added only for a non-empty URL; LinkHelper marks the siteUrl part of
        // the text in sb, which then replaces the plain text set above.
        if (!TextUtils.isEmpty(siteUrl)) {
            LinkHelper linkHelper = new LinkHelper(this);

            SpannableStringBuilder sb = new SpannableStringBuilder(urlSB.toString());

            linkHelper.addLink(registrationUrlView, siteUrl, urlSB.toString(), siteUrl, sb);

            registrationUrlView.setText(sb);
        }

        View buyNowView = findViewById(R.id.buyNow);
        buyNowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The trigger label must be set before onBuyClicked, because reportPaymentTrigger
                // reads the field.
                buyTrigger = "Buy Button TOP - Subscription Page";
                onBuyClicked(v);
            }
        });
        // Kept as a Button so refreshStatus can switch its label between buy and renew.
        buyNowButton = (Button) buyNowView;

        View updateNowView = findViewById(R.id.updateNow);
        updateNowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // start updating
                querier = new PriceQuerier();
                querier.query(getApplicationContext(), PaymentActivity.this);
            }
        });

        View enterKeyView = findViewById(R.id.enterKey);
        enterKeyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // start new activity
                Intent intent = QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY
                        .getIntentObj(PaymentActivity.this).putExtra(
                                QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(),
                                false);
                // Opens the subscription key entry screen with the from-activation extra set to
                // false.
                startActivity(intent);
            }
        });

        // The screen view is reported once per onCreate, so a recreated activity reports it again.
        reportScreenView(this.getApplicationContext());
    }

    /**
     * Inflates the help layout, fills both summary texts with the product name, and shows a dialog
     * that can't be cancelled, so only the Got It button closes it.
     */
    private void showHelp() {
        LayoutInflater inflater;
        View helpView;

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helpView = inflater.inflate(R.layout.subscription_contextual_help, null);

        ((TextView) helpView.findViewById(R.id.subscription_summary_1))
                .setText(String
                        .format(getString(R.string.ws_help_subscription_summary),
                                getString(R.string.upsell_premium_label),
                                ProductConfig.getString(this,
                                        "product_name")));

        ((TextView) helpView.findViewById(R.id.subscription_summary_3))
                .setText(String.format(
                        getString(R.string.ws_help_steps_to_cancel_subscription1),
                        ProductConfig.getString(this, "product_name")));

        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this)
                .setIcon(0).setView(helpView)
                .setCancelable(false).setPositiveButton(R.string.got_it, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means license changes repaint the screen
        // only while it is visible; refreshStatus then catches up on any change missed while
        // stopped.
        super.onStart();

        LicenseManager licenseManager = new LicenseManager(this);
        licenseManager.addListener(this);
        refreshStatus();
    }

    @Override
    public void onStop() {
        super.onStop();

        LicenseManager licenseManager = new LicenseManager(this);
        licenseManager.removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        // The status views are changed through runOnUiThread, so the refresh runs on the UI thread
        // whichever thread reports the change.
        runOnUiThread(new Runnable() {
            public void run() {
                refreshStatus();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The querier can't go into a Bundle, so it is registered in ObjectRegistry and only the
        // returned long handle is saved; onRestoreInstanceState looks it up again.
        if (null != querier) {
            outState.putLong(SUBSCRIPTION_PAYMENT_QUERY_ID,
                    ObjectRegistry.register(querier));
        }
        // The list is saved even when null; onCreate and onRestoreInstanceState then read back
        // null.
        outState.putSerializable(SUBSCRIPTIONS_EXTRA, subscriptions);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState.getSerializable(SUBSCRIPTIONS_EXTRA);

        if (savedInstanceState.containsKey(SUBSCRIPTION_PAYMENT_QUERY_ID)) {
            // A querier found under the saved handle gets this activity as its listener, and
            // setListener hands over any state that came in while no activity was attached.
            Object obj = ObjectRegistry.get(savedInstanceState.getLong(SUBSCRIPTION_PAYMENT_QUERY_ID));
            if (null != obj && obj instanceof PriceQuerier) {
                querier = (PriceQuerier) obj;
                querier.setListener(this);
                // Returning here keeps the checking dialog, since the recovered querier will still
                // report a final state that closes it.
                return;
            }
        }
        // With no querier to finish the check, the restored checking dialog would never be
        // dismissed, so it is removed here.
        removeDialog(DIALOG_ID_CHECKING_FOR_UPDATE);
    }

    @Override
    public void onDestroy() {
        // Clearing the querier's listener makes it hold states in pendingState until a new
        // instance attaches, instead of calling into this finished activity.
        super.onDestroy();

        if (null != querier) {
            querier.setListener(null);
        }

        active = false;
    }

    /**
     * State 11 opens the checking dialog; any other state closes it and shows success for 13 and
     * the error dialog for every other value, so a state of 12 shows the error.
     */
    @Override
    public void onUpdateStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!active)
                    return;

                if (11 == state) {
                    showDialog(DIALOG_ID_CHECKING_FOR_UPDATE);
                } else {
                    removeDialog(DIALOG_ID_CHECKING_FOR_UPDATE);

                    showDialog(13 == state
                            ? DIALOG_ID_UPDATE_SUCCESS
                            : DIALOG_ID_UPDATE_ERROR);
                }
            }
        });
    }

    /**
     * Listener for the price-point fetch started in onCreate; only state 4 changes the screen, the
     * other states are just logged.
     */
    private final PriceStateListener stateListener = new PriceStateListener() {

        @Override
        public void onUpdateStateChanged(final int state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					if(!active)
                        return;
					
					switch (state) {
					case 1:
					    Logger.debug("PaymentActivity",
							"getting price points::State idle");
					    break;
					case 2:
					    Logger.debug("PaymentActivity",
							"getting price points::State CHECKING for UPDATE");
					    break;
					case 3:
					    Logger.debug("PaymentActivity",
							"getting price points::network error");
					    break;
					case 4:
					    Logger.debug("PaymentActivity", "State AVAILABLE");						

						// The checker has stored the price JSON in DataStorage by the time state 4
						// arrives; it is parsed here and one row per subscription is added.
						subscriptions = ODTUtils.parseJson(DataStorage.getInstance(
								PaymentActivity.this).getPricePointsJson());				
						addPriceItems();
						Logger.debug("PaymentActivity",
								"getting price points::State AVAILABLE - json parsed");									
						break;
					case 5:
					    Logger.debug("PaymentActivity",
							"getting price points::State Cancel");
					    break;
					default:
					    /* No Action */
					    break;
					  
					}
					
                }
            });
        }
    };

    /**
     * Builds each managed dialog the first time its id is shown; the framework keeps it until
     * removeDialog, which is why the checking dialog is removed between checks.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if(DIALOG_ID_PAYMENT_GO_TO_PC == id) {
            // The message gets the server login URL put into it, pointing the user to pay from a
            // computer.
            String msg = StringFormatter.format(
                    getString(R.string.ws_payment_go_to_pc), new String[] {
                            ConfigManager.getInstance(this).getStringConfig(
                                    ConfigManager.Configuration.SERVER_LOGIN_URL)
                    });
            AlertDialogCompat dlg = new AlertDialogCompat.AlertDialogBuilder(this).setMessage(msg)
                    .setTitle(ProductConfig.getString(this, "product_name"))
                    .setNeutralButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            dlg.setOnKeyListener(DialogUtils.keyListener);

            return dlg;
        }

        if (DIALOG_ID_CHECKING_FOR_UPDATE == id) {
            Dialog dlg = LoadingDialog.create(
                    this,
                    ProductConfig.getString(this, "product_name"),
                    getString(R.string.ws_payment_check_for_update));
            // The checking dialog can't be cancelled, so it stays until onUpdateStateChanged
            // removes it.
            dlg.setCancelable(false);
            dlg.setOnKeyListener(DialogUtils.keyListener);

            return dlg;
        }

        if (DIALOG_ID_UPDATE_ERROR == id) {
            AlertDialogCompat dlg = new AlertDialogCompat.AlertDialogBuilder(this).setMessage(
                    getString(R.string.ws_payment_update_error))
                    .setTitle(ProductConfig.getString(this, "product_name"))
                    .setNeutralButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            dlg.setOnKeyListener(DialogUtils.keyListener);

            return dlg;
        }

        if (DIALOG_ID_UPDATE_SUCCESS == id) {
            AlertDialogCompat dlg = new AlertDialogCompat.AlertDialogBuilder(this).setMessage(
                    getString(R.string.ws_payment_update_success))
                    .setTitle(ProductConfig.getString(this, "product_name"))
                    .setNeutralButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            dlg.setOnKeyListener(DialogUtils.keyListener);

            return dlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Works out the license state from the registered flag, license type, product type and expiry
     * time, then sets every status text, button label and pane visibility from those flags; called
     * from onStart and after each license change.
     */
    protected void refreshStatus()
    {
        LicenseManager licenseManager = new LicenseManager(this);
        SettingsStore settingsManager = SettingsStore.getInstance(getApplicationContext());

        // Get the registered flag
        boolean isRegistered = PreferenceReader.getBoolean(this,
                "user_registered");

        // Set default status
        int statusTextId = R.string.ws_subscription_status_inactive;
        // These defaults, inactive text in risk colour, stay in place when the user isn't
        // registered.
        RiskLevel statusLevel = RiskLevel.Risk;

        int statusColorId = R.color.text_risk;
        String dateStr = null;
        String daysStr = null;

        boolean isFree = false;
        boolean isTrial = false;
        boolean isExpired = false;
        boolean isAboutToExpire = false;

        // Visibility based on configuration
        boolean showExpiryDate = ConfigManager.getInstance(this).getBoolConfig(
                ConfigManager.Configuration.SHOW_EXPIRY_DATE);
        boolean showDaysLeft = ConfigManager.getInstance(this).getBoolConfig(
                ConfigManager.Configuration.SHOW_DAYS_LEFT_SUBSCRIPTION_INFO);

        // Registered?
        if (isRegistered) {
            // Get the license type
            int licenseType = licenseManager.getLicenseType();
            long expiry = licenseManager.getExpiryTime();
            long currentTime = System.currentTimeMillis();
            // Days left are rounded up: with 36 hours left, (129600000 + 86399999) / 86400000
            // gives 2; a past or present expiry keeps the floor of 1.
            long days = 1; // Don't show as negative!
            if (0 < (expiry - currentTime)) {
                long dayInMS = 24 * 60 * 60 * 1000;
                days = (expiry - currentTime + dayInMS - 1) / dayInMS;
            }

            // Expired?
            if (2 == licenseType) {
                isExpired = true;
            }

            // Not expired
            if (!isExpired) {
                // Trial?
                if (1 == licenseType) {
                    isTrial = true;
                }

                // Within the renewal banner period?
                if (days <= renewalBannerCheckDay) {
                    // About to expire
                    isAboutToExpire = true;
                    // For example, with a threshold of 7 and 5 days left the license counts as
                    // about to expire; with 8 days left it is active.
                    statusTextId = R.string.ws_subscription_status_about_to_expire;
                    statusLevel = RiskLevel.Reminding;

                    statusColorId = R.color.text_reminder;
                } else {
                    // Set as active
                    statusTextId = R.string.ws_subscription_status_active;
                    statusLevel = RiskLevel.Safe;

                    statusColorId = R.color.text_safe;
                }

                // Expiry text, days left left
                if (!isExpired) {
                    dateStr = getString(R.string.ws_expires_on)
                            + DateFormatUtils.formatDate(this, expiry);
                }
                // The days text is set even when the expiry date setting is off; visibility is
                // decided further down.
                daysStr = getString(R.string.ws_days_remains, days);
                dateView.setText(dateStr);
                daysView.setText(daysStr);
            }

            // Is expired
            else {
                // Set the expired text
                int pType = licenseManager.getProductType();
                // For an expired license, product type 1 still counts as trial and 2 as free; only
                // the free case changes the status text.
                if (1 == pType) {
                    isTrial = true;
                }

                // Free edition?
                else if (2 == pType) {
                    isFree = true;
                }

                // Update status text
                statusTextId = isFree ? R.string.ws_type_free
                        : R.string.ws_subscription_info_status_expired;
            }
        }

        // Trial, or free without forced registration
        boolean freeOrExpired = isTrial
                || (isFree && !ProductConfig.getBoolean(
                        getApplicationContext(), "force_registration"));

        // Set the status text as HTML
        StringBuilder sb = new StringBuilder();
        // The status line is built as HTML so the status word can be coloured: the label in one
        // font tag, then the status text in a second tag with a colour attribute.
        sb.append("<font>").append(getString(R.string.ws_status)).append("</font>");
        // The mask drops the alpha byte so the colour fits six hex digits, e.g. 0xFF2E7D32 becomes
        // "2E7D32".
        int statusColor = getResources().getColor(statusColorId)
                & 0x00FFFFFF;
        sb.append("<font color=\"#").append(String.format("%06X", statusColor));
        sb.append("\">").append(getString(statusTextId)).append("</font>");
        Spanned status = Html.fromHtml(sb.toString());

        // Build the product type text
        sb = new StringBuilder();
        // Trial, or free without forced registration, shows the trial type; everything else shows
        // full.
        sb.append(getString(R.string.ws_type)).append(
                getString(freeOrExpired ? R.string.ws_type_trial : R.string.ws_type_full));
        // License type 2 always shows the free type, whatever freeOrExpired says.
        if (2 == licenseManager.getLicenseType())
        {
            sb = new StringBuilder();
            sb.append(getString(R.string.ws_type)).append(getString(R.string.ws_type_free));
        }
        String type = sb.toString();

        // Counts are stored as strings and parsed; with 5 total and 2 available the status reads 3
        // of 5 in use, and a total of 1 or less hides the container.
        int totalLicenses = Integer.parseInt(settingsManager.getLicenseCount());
        if (totalLicenses > 1) {
            multiLicenseContainer.setVisibility(View.VISIBLE);
            int availableLicenses = Integer.parseInt(settingsManager.getAvailableLicenses());
            int num1 = totalLicenses - availableLicenses;
            int num2 = totalLicenses;
            String licenseStatus = StringFormatter.format(
                    getResources().getString(R.string.ws_license_status),
                    new String[] {
                            "" + num1, "" + num2
                    });
            licenseStatusView.setText(licenseStatus);
        } else {
            multiLicenseContainer.setVisibility(View.GONE);
        }

        statusView.setText(status);
        typeView.setText(type);
        // The same freeOrExpired flag picks the buy label for trial or free users and the renew
        // label for everyone else.
        buyNowButton.setText(freeOrExpired ? R.string.buy_button : R.string.ws_payment_renew_now);
        typeView.setVisibility(isRegistered ? View.VISIBLE : View.GONE);

        if (showExpiryDate) {
            // The expiry date shows only when the config allows it, the user is registered, the
            // license isn't expired and its type isn't 4; the days-left view below follows the
            // same rule.
            dateView.setVisibility((isRegistered && !isExpired
                    && (licenseManager.getLicenseType() != 4)) ? View.VISIBLE : View.GONE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        if (showDaysLeft) {
            daysView.setVisibility((isRegistered && !isExpired
                    && (licenseManager.getLicenseType() != 4)) ? View.VISIBLE : View.GONE);
        } else {
            daysView.setVisibility(View.GONE);
        }

        Boolean enablePurchaseSectionInSubscription = ConfigManager.getInstance(
                getApplicationContext()).getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);

        // Show only when expired, trial or about to expire
        if ((isExpired || freeOrExpired || isAboutToExpire) && enablePurchaseSectionInSubscription) {
            // The buy pane needs both a reason to buy (expired, trial or unforced free, or about
            // to expire) and the purchase controls config.
            buyNowPane.setVisibility(View.VISIBLE);
        } else {
            buyNowPane.setVisibility(View.GONE);
        }

        // Enable only when registered
        updateNowPane.setVisibility(isRegistered && licenseManager.getLicenseType() != 4 ? View.VISIBLE
                : View.GONE);
        // The enter-key pane shows only for expired or trial/unforced-free licenses and only when
        // subscription keys are enabled in config.
        Boolean enableEnterKeyControlsInSubscription = ConfigManager.getInstance(
                getApplicationContext()).getBoolConfig(ConfigManager.Configuration.SUB_KEY_ENABLED);
        enterKeyPane.setVisibility((isExpired || freeOrExpired)
                && enableEnterKeyControlsInSubscription ? View.VISIBLE : View.GONE);
        separatorView.setVisibility(isRegistered && licenseManager.getLicenseType() != 4 ? View.VISIBLE
                : View.GONE);
        separatorView2.setVisibility(isRegistered && licenseManager.getLicenseType() != 4 ? View.VISIBLE
                : View.GONE);

        // The features pane and the bottom buy pane are hidden on every refresh, whatever the
        // license state.
        featuresPane.setVisibility(View.GONE);
        buyNowPaneBottom.setVisibility(View.GONE); //always gone

        // The price container follows the same license conditions as the buy pane but ignores the
        // purchase controls config.
        priceInfoContainer.setVisibility(isExpired || freeOrExpired
                || isAboutToExpire ? View.VISIBLE : View.GONE);

        // show/hide free unlimited info
        int freeUnlimitedPointViewVisibility =
                ConfigManager.getInstance(getApplicationContext()).getBoolConfig(
                        ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT) &&
                        licenseManager.getLicenseType() == 2 && enablePurchaseSectionInSubscription ?
                        View.VISIBLE :
                        View.GONE;

        // Both free-unlimited views are null-checked before use; they show only for a
        // free-unlimited product with license type 2 and purchase controls enabled.
        if (null != freeUnlimitedHeadingView) {
            freeUnlimitedHeadingView.setVisibility(freeUnlimitedPointViewVisibility);
        }

        if (null != freeUnlimitedPointView) {
            String spaceLimitInMB = ConfigManager.getInstance(
                    getApplicationContext()).getStringConfig(ConfigManager.Configuration.MEDIA_UPLOAD_SPACE_LIMIT);

            // The note has the media upload space limit from config put into it, and is filled
            // even when the view is then hidden.
            String note = StringFormatter.format(
                    getString(R.string.purchase_screen_bullets_for_unlimited_free),
                    new String[] {
                            spaceLimitInMB
                    });
            freeUnlimitedPointView.setText(note);
            freeUnlimitedPointView.setVisibility(freeUnlimitedPointViewVisibility);
        }

        // For a free-unlimited product with license type 2 the status line is hidden, and the
        // free-unlimited note takes its place.
        int statusViewVisibility = ConfigManager.getInstance(
                getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT) &&
                licenseManager.getLicenseType() == 2 ?
                View.GONE :
                View.VISIBLE;
        if (null != statusView) {
            statusView.setVisibility(statusViewVisibility);
        }

    }

    /**
     * Starts the purchase first and then reports it, using the buyTrigger set by the button that
     * was tapped.
     */
    private void onBuyClicked(View v) {
        startBuyFlow();
        reportPaymentTrigger();
    }

    /**
     * Clears the SCHEDULE_SQ_COMMAND config, logging any failure and carrying on, then picks a
     * purchase path: the browser if configured; otherwise, with ODT enabled, the go-to-PC dialog
     * for payment method 0 or a payment mode check; with ODT disabled, startODT.
     */
    protected void startBuyFlow() {
        StringBuffer partnerString = new StringBuffer();
        partnerString.append(CommonPhoneUtils.getConfigString(getApplicationContext(), false));

        try {
            ConfigManager.getInstance(getApplicationContext()).setConfig(
                    ConfigManager.Configuration.SCHEDULE_SQ_COMMAND, "false");
        } catch (Exception e) {
            Logger.error("PaymentActivity", "Exception thrown in checkPaymentMode", e);
        }

        if (ConfigManager.getInstance(getApplicationContext()).isBuyNowInBrowser()) {
            ODTUtils.startBuyCommandInBrowser(this);
        } else {
            if (ODTUtils.isODTEnabled(this)) {
                if (ODTUtils.getPaymentMethod(this) == 0) {
                    showDialog(DIALOG_ID_PAYMENT_GO_TO_PC);
                } else {
                    ODTUtils.checkPaymentMode(this, null, true);
                }
            } else {
                ODTUtils.startODT(this);
            }
        }
    }

    /**
     * Inflates one price row per subscription and appends it to priceInfoContainer, adding to any
     * rows already there; subscriptions must be non-null.
     */
    private void addPriceItems(){
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pricesShown = true;
		
		for(SubscriptionModel  subscription: subscriptions){
			TextView subsPriceView = (TextView) inflater.inflate(R.layout.upsell_screen_price_item, null);
			priceInfoContainer.addView(subsPriceView);
			String priceTxt=ODTUtils.getSubscriptionDisplayText(getApplicationContext(), subscription);
			subsPriceView.setText(priceTxt);
		}
	}

    /**
     * Sends one screen view event for the subscription info screen, with feature "General" and the
     * interactive flag set.
     */
    protected void reportScreenView(Context context) {
        String screenProductInfo = "Application - Subscription Info";
        ReportFactory.reportScreen(context, screenProductInfo, "General", null, Boolean.TRUE, null);
        Logger.debug("REPORT", "PaymentActivity: reportScreenSubscription");
    }

    private void reportPaymentTrigger() {
        ReportSession reportSession = new ReportSessionImpl(this);

        // When reporting is turned off the method returns and no event is built or sent.
        if(!reportSession.isEnabled()) {
            return;
        }

        Report report;

        report = ReportFactory.createReport("event");
        report.putField("event", "payment_flow_trigger");
        report.putField("feature", "General");
        report.putField("category", "Payment");
        report.putField("action", "Payment Triggered");
        // buyTrigger is whatever the last button tap set; it is null if the buy flow was started
        // by the launch intent.
        report.putField("trigger", buyTrigger);
        report.putField("interactive", String.valueOf(true));
        report.putField("userInitiated", String.valueOf(true));
        reportSession.send(report);
    }

    /**
     * Starts an update check reporting to the given listener and replaces any querier held before,
     * so saved state keeps only the newest one.
     */
    protected void startQuery(PriceStateListener priceStatelistener) {
        querier = new PriceQuerier();
        querier.query(getApplicationContext(), priceStatelistener);
    }

    /**
     * Passes PaymentModeChecker states on to a listener that can change or be null; being static,
     * it keeps no reference to the activity, so it can outlive one instance and be picked up by
     * the next.
     */
    private static class PriceQuerier implements PriceStateListener {

        private PriceStateListener listener;

        /**
         * Holds only the latest state that came in while no listener was set; a newer state
         * replaces an older one, and delivery clears it.
         */
        private Integer pendingState;

        /**
         * The checker gets this querier, not the caller, as its listener, so every state passes
         * through the buffering below.
         */
        public void query(Context context, PriceStateListener listener) {
            setListener(listener);
            PaymentModeChecker updater = new PaymentModeChecker(
                    context.getApplicationContext(), this, null);
            updater.start();
        }

        /**
         * Setting a listener under the lock delivers any held state right away, so a state that
         * arrives while the activity is being recreated isn't lost; setting null only detaches.
         */
        public void setListener(PriceStateListener listener) {
            synchronized (this) {
                this.listener = listener;

                if (null != this.listener && null != pendingState) {
                    this.listener.onUpdateStateChanged(pendingState.intValue());
                    pendingState = null;
                }
            }
        }

        @Override
        public void onUpdateStateChanged(int state) {
            synchronized (this) {
                if (null != listener) {
                    listener.onUpdateStateChanged(state);
                    pendingState = null;
                } else {
                    pendingState = Integer.valueOf(state);
                }
            }

        }
    }
}
