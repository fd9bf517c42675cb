/*
 * Runs an eligibility check on the IntentService worker thread for each intent. It exits early
 * when the API URL or GCM sender ID is missing, and when there is no network. Otherwise it gets a
 * GCM registration ID, makes sure an MDN is stored and requests an auto-provisioning token. It
 * then sends the enrollment request and posts a status notification and an analytics event from
 * the result. The two token helpers register a broadcast receiver, start the request, call
 * waitForAuthToken and unregister before reading the token. Most failures post notification
 * -555819298 with "unknown" analytics values.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.receiver.AuthTokenReceiver;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.service.AccountModule;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.rest.Gateway;
import com.renratro.android.util.rest.GatewayProvider;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vmsp.common.StatusNotifier;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class CheckEligibilityService extends IntentService {

	private static final Logger logger = LoggerFactory
			.getLogger(CheckEligibilityService.class);

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public CheckEligibilityService() {
		super("CheckEligibilityService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		AppSettings appSettings = AppSettings.getInstance(context);

		GatewayProvider gp = GatewayProvider.getInstance(context);
		String amaService = gp.getUrl(Gateway.API);

		// isConfigured reads the same two values, so when both are missing both messages are
		// logged.
		if (!isConfigured(context, appSettings)) {
			if (appSettings.getGcmSenderId() == null) {
				logger.debug("CheckEligibilityService - Exiting because GCM sender ID is not set.");
			}
			if (amaService == null) {
				logger.debug("CheckEligibilityService - Exiting because AMA REST server URL is not set.");
			}

			return;
		} else {
			logger.debug("CheckEligibilityService - GCM SenderID is " + appSettings.getGcmSenderId());
		}

		// With neither mobile data nor Wi-Fi, the fallback notification and analytics event are
		// sent and this intent ends.
		if (!NetworkUtil.isMobileDataConnected(context)
				&& !NetworkUtil.isWifiConnected(context)) {
			logger.debug("CheckEligibilityService/GCM Reg ID Update - Exiting because network is not available.");

			StatusNotifier.post(context, -555819298);

			AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notifications");
			dispatcher.dispatch("setup_prompt_notification_sent", new AnalyticsParam[] {
					new AnalyticsParam("feature_code", "unknown"),
					new AnalyticsParam("enrollment", "unknown") });

			return;
		}

		logger.debug("CheckEligibilityService - Performing GCM registration.");
		
		// Null when no registration ID was stored and the receiver delivered none.
		String gcmRegistrationId = obtainAuthToken(context);
		if (gcmRegistrationId == null) {
			logger.debug("CheckEligibilityService - Exiting because GCM registration failed.");
			return;
		}

		AccountModule accountModule = (AccountModule) ServiceLocator.getInstance()
				.get(AccountModule.class);
		try {
			// The MDN is filled from subscriber info only when missing. If that lookup also
			// returns null, the no-MDN branch below runs.
			if(null == appSettings.getMdn()) {
				String mdn = ActionCounter.getSubscriberInfo(getApplicationContext());
				if( null != mdn  ) {
					appSettings.setMdn(mdn);
				}
			}
			if (null != appSettings.getMdn()) {
				// Always true here; a subclass returning false ends the intent with no
				// notification.
				if (shouldCheckEligibility()) {
					logger.debug("CheckEligibilityService - Performing CheckEligibilityService token request.");
					String authToken = requestAuthToken(context,
							accountModule, gcmRegistrationId);
					if (authToken == null) {
						logger.debug("CheckEligibilityService - Exiting because CheckEligibilityService token request failed (timed out, or no token returned).");
						return;
					}

					logger.debug("CheckEligibilityService - Performing CheckEligibilityService request.");
					requestEligibility(context, accountModule,
							gcmRegistrationId, authToken);
					return;
				} else {
					logger.debug("CheckEligibilityService - Skipping because shouldCheckEligibilityService returned false");
				}
			} else {
				logger.debug("CheckEligibilityService - Skipping because there is no MDN");

				AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notifications");
				dispatcher.dispatch("setup_prompt_notification_sent", new AnalyticsParam[] {
						new AnalyticsParam("feature_code", "unknown"),
						new AnalyticsParam("enrollment", "unknown") });

				StatusNotifier.post(context, -555819298);
			}
		} catch (Exception e) {
			logger.error(
					"Unable to complete CheckEligibilityService request or update GCM ID",
					e);

			AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notifications");
			dispatcher.dispatch("setup_prompt_notification_sent", new AnalyticsParam[] {
					new AnalyticsParam("feature_code", "unknown"),
					new AnalyticsParam("enrollment", "unknown") });

			StatusNotifier.post(context, -555819298);
		}
	}

	protected boolean shouldCheckEligibility() {
		return true;
	}

	/**
	 * Both the API URL and the sender ID must be non-null.
	 */
	private boolean isConfigured(Context context, AppSettings appSettings) {
		String senderId = appSettings.getGcmSenderId();
		GatewayProvider gp = GatewayProvider.getInstance(context);

		return gp.getUrl(Gateway.API) != null && senderId != null;

	}

	private String obtainAuthToken(Context context) {
		// A stored ID is returned without registering again. Otherwise the receiver is registered
		// before registerGcm so the registration broadcast cannot arrive unheard, and the result
		// is read from storedAuthToken.
		String gcmRegistrationId = AppUpdateChecker.getRegistrationId(context);
		if (null == gcmRegistrationId) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Actions.GCM_REGISTRATION);
			AuthTokenReceiver authTokenReceiver = new AuthTokenReceiver();
			context.registerReceiver(authTokenReceiver, filter);
			AppUpdateChecker.registerGcm(context);
			authTokenReceiver.waitForAuthToken();
			context.unregisterReceiver(authTokenReceiver);
			gcmRegistrationId = authTokenReceiver.storedAuthToken;
		}
		return gcmRegistrationId;
	}

	private String requestAuthToken(Context context, AccountModule accountModule,
			String gcmRegistrationId) throws Exception {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.AUTH_TOKEN);
		AuthTokenReceiver authTokenReceiver = new AuthTokenReceiver();
		context.registerReceiver(authTokenReceiver, filter);

		// Waits only when the token request reports true. Otherwise the receiver is removed at
		// once and receivedAuthToken, possibly null, makes the caller exit.
		if (accountModule
				.requestAutoProvisionToken(context, gcmRegistrationId, "/core/security/api/v1/autoprovisioning/authtoken/")) {
			authTokenReceiver.waitForAuthToken();
		}
		context.unregisterReceiver(authTokenReceiver);
		return authTokenReceiver.receivedAuthToken;
	}

	private void requestEligibility(Context context, AccountModule accountModule,
			String gcmRegistrationId, String authToken) throws Exception {
		org.json.JSONObject result = accountModule.sendRequest(context, gcmRegistrationId, authToken,
				"/core/api/v1/enrollment");

		logger.debug("CheckEligibility - CheckEligibility request result: "
				+ result.toString());

		// Only the first product named "tmp" is used
		org.json.JSONArray products = result.optJSONArray("products");
		String featureCode = null;
		String enrollmentStatus = null;
		if (null != products) {
			// The first entry named "tmp", in any case, sets both values and stops the loop; a
			// missing key leaves null. With products
			// [{"name":"abc"},{"name":"TMP","featureCode":"tmp","enrollmentStatus":"Premium"}],
			// the second entry is used and notification -623191334 is posted.
			for (int i = 0; i < products.length(); i++) {
				org.json.JSONObject dataPoint = products.optJSONObject(i);
				if (null != dataPoint
						&& "tmp".equalsIgnoreCase(dataPoint
								.optString("name", null))) {
					featureCode = dataPoint.optString("featureCode", null);
					enrollmentStatus = dataPoint.optString("enrollmentStatus", null);
					break;
				}
			}
		}

		// The notification needs both values. Errors inside are logged so validation still runs.
		if (null != featureCode && null != enrollmentStatus) {
			logger.debug("CheckEligibilityService - sending provision status to cloud");
			try {
				// Only feature code "tmp" with status "premium", in any case, gives -623191334;
				// any other pair gives -555819298.
				if (featureCode.equalsIgnoreCase("tmp")
						&& enrollmentStatus.equalsIgnoreCase("premium")) {
					StatusNotifier.post(context, -623191334);
				} else {
					StatusNotifier.post(context, -555819298);
				}
				AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notifications");
				dispatcher.dispatch("setup_prompt_notification_sent", new AnalyticsParam[] {
						new AnalyticsParam("feature_code", featureCode),
						new AnalyticsParam("enrollment", enrollmentStatus) });
			} catch (Exception e) { logger.error("Error in notifying server about provision status", e); }
		}

		validateProvisionStatus(featureCode, enrollmentStatus);

		logger.debug("CheckEligibility/GCM Reg ID Update - Marking it as complete.");
	}

	protected void validateProvisionStatus(String featureCode,
			String enrollmentStatus) throws Exception {
		// A JSON null read through optString comes back as the text "null", so that string is
		// rejected too. The thrown exception reaches the catch in onHandleIntent, which posts the
		// fallback notification.
		if (null == featureCode || null == enrollmentStatus || "null".equals(featureCode)
				|| "null".equals(enrollmentStatus)) {
			throw new Exception("Provision Status or Endpoint ID null returned by Server");
		}
	}

}
