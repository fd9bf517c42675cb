/*
 * Shows a subscription offer screen with a formatted header, HTML footer messages and, when
 * configured, a list of price points, plus buy and subscription-key buttons. Price points come
 * either from the saved-instance bundle or from a PaymentModeChecker that reports progress through
 * stateListener. When that listener gets the available state, it parses the JSON held by
 * DataStorage into subscriptions and renders it. Both buy buttons lead to startPurchase and both
 * key buttons lead to openSubKeyEntry, through the single onClick. The inflater and containers
 * must be set in onCreate before any populate method runs, and isActive stops late fetch callbacks
 * from touching views after onDestroy.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PaymentModeChecker;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class PaymentActivityFlex extends BaseActivity implements View.OnClickListener, ActionBarListener2
{
	private static final String		logTag				= PaymentActivityFlex.class.getSimpleName();
	private LayoutInflater inflater;
	private LinearLayout					priceContainer;
	private LinearLayout					footerContainer;
	private PaymentModeChecker	priceFetcher;
	FeatureConfig billingHelper         = null;
	/**
	 * Cleared in onDestroy; the price listener checks it on the UI thread, so a fetch that
	 * finishes after destruction does nothing.
	 */
	private boolean	isActive					= true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		billingHelper = new LicenseManager(PaymentActivityFlex.this);
		setContentView(R.layout.subscription_screen_flex);

		// Set header text
		TextView headerText = findViewById(R.id.title_main);
		// The key stored in SettingsStore is substituted into the format string's placeholder.
		headerText.setText(String.format(getString(R.string.flex_home_title),
				SettingsStore.getInstance(PaymentActivityFlex.this).getStoredKey()));

		// Handling Upsell action notification click
		boolean isUpsellNotificationClicked = getIntent().getBooleanExtra(
				"upsell_initiated_event", false);
		if (isUpsellNotificationClicked) {
			UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager
					.getInstance(getApplicationContext());
			// Runs only when the launching intent carries the flag as true; a missing extra
			// defaults to false and leaves the notification untouched.
			upsellNotificationManager.setActionConsumed(true);
			Logger.debug(logTag, "Consumed Android upsell notification for flex.");
		}

		// Must be set before populateFooter and populatePricePoints, which both inflate rows with
		// it.
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		priceContainer = findViewById(R.id.price_info_container);
		footerContainer = findViewById(R.id.footer_info_container);

		populateFooter();
		reportScreenView();

		FeatureConfig billingHelper1 = new LicenseManager(PaymentActivityFlex.this);
		// With payment mode 4, no price points are restored, fetched or shown.
		if (billingHelper1.getPaymentMode() != 4) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("subs")) {
				// Restores the list written by onSaveInstanceState, so a recreated screen can
				// render prices without a new fetch.
				this.subscriptions = (ArrayList<SubscriptionModel>) savedInstanceState
						.getSerializable("subs");
			}

			if (ConfigManager.getInstance(this).isPricingInfoOnUpsell()) {
				// A null or empty list starts an asynchronous fetch whose result arrives through
				// stateListener; a non-empty list is rendered at once.
				if (this.subscriptions == null || this.subscriptions.size() == 0) {
					priceFetcher = new PaymentModeChecker(getApplicationContext(), stateListener, null);
					priceFetcher.start();
				} else {
					populatePricePoints();
				}
			}
		}

		// Sub key entry panes depend on payment mode and subscription state
		((Button) findViewById(R.id.buyNow1)).setOnClickListener(this);
		((Button) findViewById(R.id.buyNow2)).setOnClickListener(this);
		((Button) findViewById(R.id.enter_subscription_key1)).setOnClickListener(this);
		((Button) findViewById(R.id.enter_subscription_key2)).setOnClickListener(this);

		// Both panes share one rule: they are visible only when freemium or subscribed and
		// SUB_KEY_ENABLED is true. In mode 2, freemium is true, so the config flag alone decides,
		// and isSubscribed comes from getSubscriptionMode() == 1. In mode 1, subscribed is true.
		// In mode 3, both flags are false, so both panes are GONE whatever the config says.
		int nPaymentMode = billingHelper1.getPaymentMode();
		boolean isFreemiumMode = 2 == nPaymentMode;
		boolean isSubscribed = 1 == (isFreemiumMode ? billingHelper1
				.getSubscriptionMode() : nPaymentMode);
		View buy1 = findViewById(R.id.enter_subscription_key1_Pane);
		View buy2 = findViewById(R.id.enter_subscription_key2_Pane);
		buy1.setVisibility((isFreemiumMode || isSubscribed)
				&& ConfigManager.getInstance(getApplicationContext()).getBoolConfig(
						Configuration.SUB_KEY_ENABLED) ? View.VISIBLE : View.GONE);
		buy2.setVisibility((isFreemiumMode || isSubscribed)
				&& ConfigManager.getInstance(getApplicationContext()).getBoolConfig(
						Configuration.SUB_KEY_ENABLED) ? View.VISIBLE : View.GONE);
	}

	private void populateFooter()
	{
		// Each string-array entry becomes its own row, parsed as HTML, in array order; if the
		// container is missing, the footer is skipped.
		String[] datas = getResources().getStringArray(R.array.flex_home_footer_messages);
		if (datas != null && footerContainer != null)
		{
			for (int i = 0; i < datas.length; i++)
			{
				// Inflated with no parent, so the item layout's root layout params are dropped and
				// addView supplies default ones.
				TextView footerMsg = (TextView) inflater.inflate(
						R.layout.flex_home_footer_message_item, null);
				footerContainer.addView(footerMsg);
				footerMsg.setText(Html.fromHtml(datas[i]));
			}
		}
	}

	private void reportScreenView()
	{
		// Sends one "screen" report with three fields, only when the reporting session is enabled;
		// otherwise nothing is sent from here.
		ReportSession reportSession = new ReportSessionImpl(getApplicationContext());
		if (reportSession.isEnabled())
		{
			Report report = ReportFactory.createReport("screen");
			report.putField("feature", "General");
			report.putField("screen", "Payment - Offer - LiveSafe");
			report.putField("userInitiated", "true");
			reportSession.send(report);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes the list even when it is null or empty; onCreate then treats either case as
		// absent and fetches again.
		outState.putSerializable("subs", this.subscriptions);
		super.onSaveInstanceState(outState);
	}

	private ArrayList<SubscriptionModel>	subscriptions;

	/**
	 * Each state change is re-posted with runOnUiThread, so the view work in the handler runs on
	 * the UI thread.
	 */
	private final PriceStateListener	stateListener	= new PriceStateListener()
															{
																@Override
																public void onStateChanged(final int state)
																{
																	runOnUiThread(new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			if (isActive)
																			{
																				switch (state)
																				{
																					// Only state 4 changes anything: it parses the
																					// price-point JSON from DataStorage into
																					// subscriptions and renders it. States 1, 2, 3 and 5
																					// are only logged, and any other value is ignored.
																					case 4:
																					{
																						Logger.debug(logTag, "State AVAILABLE");
																						PaymentActivityFlex.this.subscriptions = ODTUtils
																									.parseJson(DataStorage
																											.getInstance(
																													PaymentActivityFlex.this)
																											.getPricePointsJson());
																						populatePricePoints();
																						Logger.debug(logTag,"getting price points::State AVAILABLE - json parsed");
																					}
																					break;

																					case 3:
																					{
																						Logger.debug(logTag,"getting price points::network error");
																					}
																					break;

																					case 2:
																					{
																						Logger.debug(logTag,"getting price points::State CHECKING for UPDATE");
																					}
																					break;
																					case 5:
																					{
																						Logger.debug(logTag,"getting price points::State Cancel");
																					}
																					break;

																					case 1:
																					{
																						Logger.debug(logTag, "getting price points::State idle");
																					}
																					break;
																				}
																			}
																		}
																	});
																}
															};


	@Override
	protected void onDestroy()
	{
		// Cleared before super.onDestroy, so callbacks queued afterwards see the screen as
		// inactive.
		isActive = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		// Both buy buttons share one action and both key buttons share another; any other view id
		// is ignored.
		int id = view.getId();
		if (id == R.id.buyNow1 || id == R.id.buyNow2)
		{
			startPurchase();
		}
		else if (id == R.id.enter_subscription_key1 || id == R.id.enter_subscription_key2)
		{
			openSubKeyEntry();
		}
	}

	private void populatePricePoints()
	{
		// Expects subscriptions to be non-null. Each model adds one TextView to priceContainer,
		// and rows are appended without clearing earlier ones.
		Logger.debug("MultiTest", "Populate Price Points");
		for (SubscriptionModel model : subscriptions)
		{
			TextView priceItemView = (TextView) inflater.inflate(
					R.layout.upsell_screen_price_item, null);
			priceContainer.addView(priceItemView);

			// The check keeps the display text from being built a second time just for logging
			// when debug output is off.
			if (Logger.isLoggable(logTag, Log.DEBUG))
			{
				Logger.debug("MultiTest",
						ODTUtils.getSubscriptionDisplayText(
								getApplicationContext(), model));
			}
			priceItemView.setText(ODTUtils.getSubscriptionDisplayText(
					getApplicationContext(), model));
		}
	}

	private void openSubKeyEntry()
	{
		// Launches the subscription-key entry screen with the from-activity extra set to false.
		startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY
				.getIntentObj(this).putExtra(
						QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA
								.toString(), false));

	}

	private void startPurchase()
	{
		try
		{
			// Resets SCHEDULE_SQ_COMMAND to the string "false" first; a failure is only logged,
			// and the purchase flow still continues.
			ConfigManager.getInstance(getApplicationContext()).setConfig(
					Configuration.SCHEDULE_SQ_COMMAND, Boolean.toString(false));
		}
		catch (Exception e)
		{
			Logger.error(logTag, "Exception thrown in checkPaymentMode", e);
		}
		// Configuration picks the route: a browser purchase if enabled; otherwise the ODT
		// payment-mode check when ODT is enabled, or starting ODT when it is not.
		if (ConfigManager.getInstance(getApplicationContext())
				.isBuyNowInBrowser())
		{
			ODTUtils.startBuyCommandInBrowser(PaymentActivityFlex.this);
		}
		else
		{
			if(ODTUtils.isODTEnabled(getApplicationContext()))
				ODTUtils.checkPaymentMode(PaymentActivityFlex.this, null, true);
			else
				ODTUtils.startODT(getApplicationContext());
		}
	}
}
