package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.receiver.AuthTokenReceiver;
import com.renratro.android.common.receiver.NetworkAvailableReceiver;
import com.renratro.android.common.rest.NotificationRegistrar;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.exception.LoginException;
import com.renratro.android.servicecommon.ama.service.AccountModule;
import com.renratro.android.servicecommon.ama.service.PssRegistrationModule;
import com.renratro.android.servicecommon.ama.service.models.ProvisioningStatusUpdateRequestModel;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.rest.Gateway;
import com.renratro.android.util.rest.GatewayProvider;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.utils.IdUtils;
import com.google.common.base.Optional;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AutoProvisionService extends IntentService {
	private static final Logger log = LoggerFactory
			.getLogger(AutoProvisionService.class);
	private final AnalyticsDispatcher analyticsDispatcher = Analytics.Instance
			.getMainDispatcher();

	public AutoProvisionService() {
		super("AutoProvisionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		runAutoProvision();
	}

	protected void runAutoProvision() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			log.debug("AutoProvision - Exiting because API level does not support GCM.");
			return;
		}

		Context context = getApplicationContext();

		// check not already provisioned
		AppSettings settings = AppSettings.getInstance(context);
		if (settings.isAutoProvisionDone()) {
			return;
		}

		String serverUrl = GatewayProvider.getInstance(context).getUrl(Gateway.API);
		settings.setGcmSenderId(AppUpdateChecker.getSenderId(context.getPackageName(), context));

		if (!hasRequiredConfig(context, settings)) {
			if (settings.getGcmSenderId() == null) {
				log.debug("AutoProvision - Exiting because GCM sender ID is not set.");
			}
			if (serverUrl == null) {
				log.debug("AutoProvision - Exiting because AMA REST server URL is not set.");
			}
			return;
		}

		boolean networkAvailable = NetworkUtil.isMobileDataConnected(context)
				|| NetworkUtil.isWifiConnected(context);

		if (!networkAvailable) {
			log.debug("AutoProvision/GCM Reg ID Update - Exiting because network is not available (scheduling pending operation).");
			resetGcmRegistration(context);
			return;
		}

		log.debug("AutoProvision - Performing GCM registration.");

		boolean forceGcmReRegister = true;
		String regId = AppUpdateChecker
				.register(context, forceGcmReRegister);
		if (regId == null) {
			log.debug("AutoProvision - Exiting because GCM registration failed.");
			return;
		}
		log.debug("AutoProvision - GCM SenderID is " + settings.getGcmSenderId());

		AccountModule accountModule = ServiceLocator.getInstance().get(
				AccountModule.class);
		try {
			if (null == settings.getMdn()) {
				String mdn = ActionCounter
						.getSubscriberInfo(getApplicationContext());
				if (null != mdn) {
					settings.setMdn(mdn);
				}
			}

			if (null == settings.getMdn()) {
				log.debug("AutoProvision - Skipping because there is no MDN");
				analyticsDispatcher.dispatch("Skipping_Auto_Provision_No_MDN");
			} else if (shouldAutoProvision()) {
				log.debug("AutoProvision - Performing auto-provision token request.");

				String authToken = requestAuthToken(context, accountModule,
						regId);
				if (authToken == null) {
					log.debug("AutoProvision - Exiting because auto-provision token request failed (timed out, or no token returned).");
					analyticsDispatcher
							.dispatch("AutoProvision_FailedGettingToken");

					return;
				}

				log.debug("AutoProvision - Performing auto-provision request.");
				performAutoProvision(context, accountModule, regId, authToken);
			} else {
				log.debug("AutoProvision - Skipping because shouldAutoProvision returned false");
				settings.setAutoProvisionDone(true);
			}
		} catch (Exception ex) {
			log.error(
					"Unable to complete auto-provision request or update GCM ID",
					ex);
			if(ex instanceof LoginException){
				LoginException le =(LoginException)ex;
				if(le != null && le.exception != null){
					CommonUtils.showServerUnavailable(getApplicationContext(), le.exception, 
						"/core/api/v1/account/provision/auto/");
				}		
			}

			resetGcmRegistration(context);
		}

		if (settings.isProvisioned()) {
			log.debug("AutoProvision/GCM Reg ID Update - Triggering poll action queue.");
			ActionCounter.pollActionQueue(context);
		}
	}

	protected boolean shouldAutoProvision() {
		return true;
	}

	protected void recordProvisioningDuration(Context context,
			Date anAutoProvisioningRequestTimeStamp) {
		Date afterProvisioningTime = new Date();
		long duration = afterProvisioningTime.getTime()
				- anAutoProvisioningRequestTimeStamp.getTime();
		String provisionStatus = AppSettings.getInstance(
				context).getProvisioningStatus();
		analyticsDispatcher.dispatch("AutoProvisioningCompleted",
				new AnalyticsParam("ProvisionStatus", provisionStatus),
				new AnalyticsParam("ProvisioningDurationInSeconds",
						duration / 1000),
				new AnalyticsParam("SplashScreenFirstCreation",
						AnalyticsTracker.getInstance(this).getFirstOpenTimestamp()));
	}

	/**
	 * Determines if this device contains the required configuration to perform
	 * the auto-provision operation.
	 * 
	 * @param context
	 *            The context.
	 * @param settings
	 *            The settings.
	 * @return True if all required configuration is present, false otherwise.
	 */
	protected boolean hasRequiredConfig(Context context,
			AppSettings settings) {
		String senderId = settings.getGcmSenderId();
		String serverUrl = GatewayProvider.getInstance(context).getUrl(Gateway.API);
		return (serverUrl != null) && (senderId != null);
	}

	protected String requestAuthToken(Context context,
			AccountModule accountModule, String registrationId) throws Exception {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Actions.AUTH_TOKEN_RECEIVED);
		AuthTokenReceiver authTokenReceiver = new AuthTokenReceiver();
		context.registerReceiver(authTokenReceiver, intentFilter);

		boolean registeredForTokenByEmail = accountModule
				.requestAutoProvisionToken(context, registrationId);

		if (registeredForTokenByEmail) {
			authTokenReceiver.waitForAuthToken();
		}
		context.unregisterReceiver(authTokenReceiver);

		return authTokenReceiver.receivedAuthToken;
	}

	protected void performAutoProvision(Context context,
			AccountModule accountModule, String registrationId, String authToken)
			throws Exception {
		JSONObject responseData = accountModule.autoProvision(context, registrationId,
				authToken);
		log.debug("AutoProvision - Auto-provision request result: " + responseData.toString());
		String provisioningStatus = null;
		String autoProvisioningStatus = null;
		String endpointId = null;
		if (responseData.has("provisioningStatus")) {
			provisioningStatus = responseData.getString("provisioningStatus");
		}
		if (responseData.has("autoProvisioningStatus")) {
			autoProvisioningStatus = responseData.getString("autoProvisioningStatus");
		}
		if (responseData.has("endpointId")) {
			endpointId = responseData.getString("endpointId");
		}
		if (null == autoProvisioningStatus
				|| TextUtils.isEmpty(autoProvisioningStatus)) {
			analyticsDispatcher.dispatch(
					"autoProvisioningStatusIsNullOrEmpty", new AnalyticsParam(
							"IsNull", null == autoProvisioningStatus));
		} else {
			log.debug("AutoProvision - sending provision status to cloud");
			analyticsDispatcher.dispatch(String.format(
					"AutoProvision_Status_%s", autoProvisioningStatus));
			try {
				notifyServerAboutProvisionStatus(context,
						autoProvisioningStatus);
			} catch (Exception ex) {
				log.error(
						"Error in notifying server about provision status", ex);
			}
		}
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setLastProvisioningStatus(provisioningStatus);
		validateProvisionResponse(provisioningStatus, endpointId);

		if (provisioningStatus == null || endpointId == null) {
			log.debug("Skipping notification service registration because provisioningStatus ["
					+ provisioningStatus
					+ "] or endpointId ["
					+ endpointId
					+ "] is null.");
			analyticsDispatcher.dispatch("ProvisionStatusOrEndPointIsNull",
					new AnalyticsParam("IsProvisionStatusNull",
							null == provisioningStatus),
					new AnalyticsParam("IsEndPointIDNull", null == endpointId),
					new AnalyticsParam("EndPointId",
							null != endpointId ? endpointId : "NULL"));

		} else {
			Date anAutoProvisioningRequestTimeStamp = new Date();
			appSettings.setProvisioningState(provisioningStatus);
			appSettings.setEndpointId(endpointId);

			// register to notification service if available
			if (NotificationRegistrar.RestClient.getInstance().isGenesisNotificationEnabled()) {
				log.debug("Performing notification service registration.");
				if ("A".equals(provisioningStatus)) {
					NotificationRegistrar.getInstance(context).register(registrationId);
				} else if ("M".equals(provisioningStatus)) {
					NotificationRegistrar.getInstance(context).update(registrationId);
				} else {
					log.debug("Skipping notification service registration because of unexpected provisionStatus ["
							+ provisioningStatus + "].");
				}
			} else {
				log.debug("Skipping notification service registration because genesis notification flag is not enabled.");
			}

			appSettings.setAutoProvisionDone(true);

			recordProvisioningDuration(context,
					anAutoProvisioningRequestTimeStamp);
			log.debug("AutoProvision/GCM Reg ID Update - Marking it as complete.");
		}
	}

	protected void validateProvisionResponse(String provisioningStatus,
			String endpointId) throws Exception {
		if (null == provisioningStatus || null == endpointId
				|| "null".equals(provisioningStatus)
				|| "null".equals(endpointId)) {
			throw new Exception(
					"Provision Status or Endpoint ID null returned by Server");
		}
	}

	protected Optional<String> getHardwareId() {
		String hwId = ServiceFactory.getInstance()
				.get(DeviceInfo.class).getHardwareId();
		if (null != hwId && !TextUtils.isEmpty(hwId)) {
			return Optional.of(IdUtils.encode(hwId));
		} else {
			log.error("can't get hardwareId at notifyServerAboutProvisionStatus");
			return Optional.absent();
		}
	}

	protected void notifyServerAboutProvisionStatus(Context context,
			String provisionStatus) {
		String gcmRegistrationId = AppUpdateChecker.getRegistrationId(context);
		if (null == gcmRegistrationId) {
			log.error("can't get gcmRegistrationId at notifyServerAboutProvisionStatus");
			return;
		}
		Optional<String> hardwareIdOptional = getHardwareId();
		String hardwareId = null;
		if (hardwareIdOptional.isPresent()) {
			hardwareId = hardwareIdOptional.get();
		}
		AnalyticsTracker appInstallationPrefs = AnalyticsTracker
				.getInstance(context);
		String firstApplicationOpenTimestamp = null;
		if (null == appInstallationPrefs) {
			log.error("cant get AppinstallationPrefs in order to get first application open timestamp");
		} else {
			firstApplicationOpenTimestamp = appInstallationPrefs.getFirstOpenTimestamp();
		}
		ProvisioningStatusUpdateRequestModel provisionStatusUpdateModel = new ProvisioningStatusUpdateRequestModel(
				gcmRegistrationId, hardwareId, provisionStatus,
				firstApplicationOpenTimestamp);

		PssRegistrationModule registrationModule = (PssRegistrationModule) ServiceLocator
				.getInstance().get(PssRegistrationModule.class);
		if (null == registrationModule) {
			log.error("can't get pssRegistrationModule for notifyServerAboutProvisionStatus");
			return;
		}
		try {
			if (!registrationModule.updateProvisioningStatus(context,
					provisionStatusUpdateModel)) {
				log.error("Failed to perform provision status update request");
			}
		} catch (IOException ex) {
			log.error("failed to post provision status update request", ex);
		}
	}

	protected void resetGcmRegistration(Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		settings.addPendingFlag(4096);
		ActionCounter.enableReceiver(context,
				ServiceLocator
						.getInstance().resolve(NetworkAvailableReceiver.class)
						.getName());
	}
}
