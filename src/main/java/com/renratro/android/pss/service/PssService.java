package com.renratro.android.pss.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.pss.reporting.ReportNames;
import com.renratro.android.pss.gcm.requests.ReportRequestHandler;
import com.renratro.android.pss.gcm.requests.validation.RequestValidator;
import com.renratro.android.pss.initialization.PssInitializer;
import com.renratro.android.pss.notification.NotificationBuilder;
import com.renratro.android.pss.notification.NotificationCanceller;
import com.renratro.android.pss.sharedentities.AndroidRequestType;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.psscore.communication.validators.IsDataSendingAllowedOnCurrentNetworkValidator;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PssService extends IntentService {

	final private AnalyticsDispatcher dispatcher;
	private static final Logger logger = LoggerFactory.getLogger(PssService.class);
	/**
	 * Analytics, redelivery and the listener are all set up once, at construction.
	 */
	public PssService() {
		super(PssService.class.getName());
		this.dispatcher = Analytics.Instance.createDispatcher("PssService");
		
		// Self-request redelivery in case this services crashes before completion
		this.setIntentRedelivery(true);

        ReportRegistry.register("reports", new ReportsListener(this));
	}

	// ~ Overriden methods ----------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null action makes the first equalsIgnoreCase throw, landing in the catch below.
		String action = intent.getAction();

		try {
			// Actions are compared case-insensitively; an unknown action falls through and does
			// nothing.
			if (action.equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE"))
				handleGcmMessage(intent);

			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_ADD_STICKY_NOTIFICATION_ACTION))
				showNotification();

			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_REMOVE_STICKY_NOTIFICATION_ACTION))
				dismissNotification();

			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_START_SCREENSHOT_SERVICE_ACTION))
				handleQuickQuestionInit();

			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_INIT_ACTION))
				PssInitializer.initialize(this);	

			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_QUERY_REPORTS)) {
				queryReports(intent);
			}
			
			else if (action.equalsIgnoreCase(Actions.ANDROID_SERVICE_QUERY_ALL_REPORTS_ACTION)) {
				queryAllReports(intent);
			}

		} catch (Exception e) {
            // Swallowed so one failing action does not stop later intents from being handled.
            logger.error("Error handling action: " + action, e);
		}
	}

	private void queryReports(Intent intent) {
		// Null when the extra is absent; it is passed on as is.
		ArrayList<String> reportNames = intent.getStringArrayListExtra("ReportsToQuery");
		ReportQueryOptions options = new ReportQueryOptions();
		// Both flags default to false when the extras are absent.
		options.shouldCollectImmediately = intent.getBooleanExtra("ShouldCollectImmediately", false);
		options.shouldSendImmediately = intent.getBooleanExtra("ShouldSendImmediately", false);
		startReportQuery(reportNames, options);
	}

	/**
	 * The intent is ignored; every report is queried, collected and sent immediately.
	 */
	private void queryAllReports(Intent intent) {
		ReportQueryOptions options = new ReportQueryOptions(); 
		options.shouldCollectImmediately = true;
		options.shouldQueryAll = true;
		options.shouldSendImmediately = true;
		
		startReportQuery(ReportNames.getAll(), options);
	}

    private void startReportQuery(List<String> reportNames, ReportQueryOptions options) {
		ReportQuerier querier = new ReportQuerier(this);
		querier.query(reportNames, options);
	}

	private void handleQuickQuestionInit() {
		// The flag defaults to false, so the screenshot service starts only when explicitly
		// enabled.
		if (!ConfigurationManager.getInstance().get("QuickQuestion", Boolean.class, false))
			dispatcher.dispatch("HandleQuickQuestionInit_AndroidQuickQuestionExperimentIsOff");
		else {
			Intent serviceIntent = new Intent(this, ScreenshotCatcherService.class);
			startService(serviceIntent);
            dispatcher.dispatch("HandleQuickQuestionInit_StartService");
		}
	}
	
	private void handleGcmMessage(Intent intent) throws Exception {
		dispatcher.dispatch("HandleGcmNotification");
		// Returns silently when the current network does not allow sending data.
		if (!new IsDataSendingAllowedOnCurrentNetworkValidator(this).isValid()) {
			return;
		}
		// A missing or non-numeric RequestType throws here and is logged by onHandleIntent.
		String requestTypeStr = intent.getExtras().getString("RequestType");
		AndroidRequestType requestType = AndroidRequestType.fromValue(Integer.parseInt(requestTypeStr));
		RequestValidator requestValidator = new RequestValidator(intent, requestType);
		// Invalid requests are dropped without handling.
		if (!requestValidator.validate()) {
			return;
		}
		ReportRequestHandler reportRequestHandler = new ReportRequestHandler(this);
		reportRequestHandler.handleRequest(intent, requestType);
	}
	
	private void showNotification() {
		NotificationBuilder notificationBuilder = new NotificationBuilder();
		notificationBuilder.show(this);
	}
	
	private void dismissNotification() {
		NotificationCanceller.cancel(this);
	}
}
