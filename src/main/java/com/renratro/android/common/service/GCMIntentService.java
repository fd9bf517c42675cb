/*
 * Receives GCM callbacks through the library's base intent service and routes them. Sender IDs
 * come from AppSettings, plus a PSS sender ID from DeviceInfo when that is enabled by
 * configuration. On registration it refreshes notification registration and property exchange for
 * a device with a stored endpoint ID, and starts auto-provisioning when there is none. Incoming
 * messages go to PssGcmService when they come from the PSS sender, are in-app notifications or are
 * PSS requests. Otherwise the action extra selects polling, genesis polling or check-in; before
 * provisioning, an unknown action is parsed as JSON whose auth token is broadcast to the receiver
 * waiting in the auto-provision flow.
 */
package com.renratro.android.common.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.rest.GenesisPoller;
import com.renratro.android.common.rest.NotificationRegistrar;
import com.renratro.android.common.service.beans.PssGcmService;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.SessionUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.psscore.utils.ConfigurationManager;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class GCMIntentService extends GCMBaseIntentService {
	private static final Logger log = LoggerFactory
			.getLogger(GCMIntentService.class);

	@Override
	protected String[] getSenderIds(Context context) {
		// May return an empty array when neither sender ID is available.
		List<String> senderIds = new ArrayList<String>(0);
		
		AppSettings settings = AppSettings.getInstance(context);
		String id = settings.getGcmSenderId();
		if (id != null) {
			senderIds.add(id);
		}
		// The flag defaults to false when it is not configured.
		boolean enableRegisterPssOnGCM = ConfigurationManager.getInstance().get("EnableRegisterPssOnGCM", Boolean.class, false);
		if (enableRegisterPssOnGCM) {
			DeviceInfo pssInfo = ServiceFactory
					.getInstance().get(DeviceInfo.class);
			String pssId = pssInfo.getPssSenderId();
			if (pssId != null) {
				senderIds.add(pssId);
			}			
		}
		return senderIds.toArray(new String[senderIds.size()]);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The registration time is stored here and reset to 0 in onUnregistered.
		AnalyticsTracker.getInstance(context).setGcmRegistrationTime(System.currentTimeMillis());
		sendBroadcast(new Intent(Actions.GCM_REGISTERED));
		AppSettings settings = AppSettings.getInstance(getApplicationContext());
		boolean propertyExchangeNeeded = settings.isPropertyExchangeNeeded();
		boolean partialUser = DeviceUtil.isPartialUser(context);
		log.info("GCM registered: regId=" + registrationId + " partialUser="
				+ partialUser);

		// A stored endpoint ID marks the device as provisioned; without one, registration starts
		// auto-provisioning instead.
		if (settings.getEndpointId() != null) {
			// perform registering on notification service
			if (NotificationRegistrar.RestClient.getInstance().isGenesisNotificationEnabled()) {
				log.debug("GCM registered: perform genesis notification registration");
				NotificationRegistrar.getInstance(context).update(
						registrationId);
			}
			
			if (propertyExchangeNeeded || partialUser) {
				log.debug("GCM registered: perform property exchange sync");
				ActionCounter.performPropertyExchange(context);
			}
		} else {
			log.debug("GCM registered: perform auto provision");
			ActionCounter.performAutoProvision(context);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		AnalyticsTracker.getInstance(getApplicationContext()).setGcmRegistrationTime(0);
		log.debug(String.format("GCM UnRegistration id is %S", registrationId));
		AppUpdateChecker.resetRegistration(context, true);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			if (intent == null) {
				log.debug("GCM message with null intent received.");
				return;
			}
			// The key=[value] dump of all extras is built only when debug logging is on.
			if (log.isDebugEnabled()) {
				StringBuilder b = new StringBuilder();
				b.append("GCM message received:");
				Bundle bundle = intent.getExtras();
				for (String key : bundle.keySet()) {
					Object value = bundle.get(key);
					b.append(" ").append(key).append("=[")
							.append(value.toString()).append("]");
				}
				log.debug(b.toString());
			}

			String action = intent.getStringExtra("action");
			String sender = intent.getStringExtra("from");
			log.info(String.format(
					"GCM message with action {%s} from {%s} received.", action, sender));
			
			DeviceInfo pssInfo = ServiceFactory
					.getInstance().get(DeviceInfo.class);
			// True only when the flag is enabled, the sender is present and it equals the PSS
			// sender ID.
			boolean pssSender = ConfigurationManager.getInstance().get("EnableRegisterPssOnGCM", Boolean.class, false) && sender != null && sender.equals(pssInfo.getPssSenderId());
			boolean isPssRequestGPM = isPssRequest(context, intent);
			boolean isInAppNotification = isInAppNotification(intent);
			log.debug("GCM message is "+(isInAppNotification?"":"not ")+"an in-app notification. Sender is "+(pssSender?"":"not ")+"PSS.");
			// PSS-request messages are rebuilt into a new intent first; the others are forwarded
			// unchanged, with the component set to the class resolved for PssGcmService.
			if (pssSender || isInAppNotification || isPssRequestGPM) {
				//forward everything PSS related to PssGcmService
				if (isPssRequestGPM) {
					intent = buildIntentFromGcm(context, intent);
				}
				intent.setClass(context, ServiceLocator.getInstance().resolve(PssGcmService.class));
				startService(intent);
			} else {
				if (action != null) {
					AppSettings settings = AppSettings.getInstance(getApplicationContext());
					// handle three polling use-cases
					if ("poll".equals(action)) {
						ActionCounter.pollActionQueue(context);
						// The server error handling after a poll runs only when
						// "handle_server_error" is configured true.
						if (ConfigurationManager.getInstance().get("handle_server_error", Boolean.class, false)) {
							CommonUtils.handleServerError(context);
						}
					} else if ("poll_genesis".equals(action)) {
						if (GenesisPoller.Settings.getInstance().isEnabled()) {
							ActionCounter.pollGenesis(context);
						}
					} else if ("checkin".equals(action)) {
						ActionCounter.performPropertyExchange(context);
					} else if (null == settings.getEndpointId()){
						try {
							broadcastAuthToken(context, new JSONObject(action));
						} catch (JSONException ex) {
							log.error("Unable to parse GCM JSON message.", ex);
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("failed handling gcm message", ex);
		}
	}

	private boolean isInAppNotification(Intent intent) {
		String requestType = intent.getStringExtra("RequestType");
		String channelMessageId = intent.getStringExtra("ChannelMessageId");
		// Matches request type "120" after trimming, and a channel message ID must also be
		// present.
		return requestType != null
		        && "120".equals(requestType.trim())
		        && channelMessageId != null;
	}

	private boolean isPssRequest(Context context, Intent intent) {
		String requestType = intent.getStringExtra("RequestType");
		// Matches request type "210" after trimming; the context is not consulted.
		return requestType != null && "210".equals(requestType.trim());
	}

	private Intent buildIntentFromGcm(Context context, Intent intent) {
		Intent pssIntent = new Intent(intent.getStringExtra("action"));
		pssIntent.putExtra("cmd", intent.getStringExtra("cmd"));
		// Boolean.parseBoolean gives true only for "true" in any case; a missing or other value
		// gives false.
		pssIntent.putExtra("ShouldSendImmediately", Boolean.parseBoolean(intent.getStringExtra("ShouldSendImmediately")));
		String gcmReportsToQuery = intent.getStringExtra("ReportsToQuery");
		ArrayList<String> reportsToQuery = new ArrayList<String>();
		if (gcmReportsToQuery != null) {
			// Brackets and quotes become spaces and all whitespace is then stripped, so ["a", "b"]
			// becomes a,b and splits into a and b. Spaces inside names are removed too, and an
			// empty extra yields one empty entry.
			String[] reports = gcmReportsToQuery.replace('[', ' ').replace(']', ' ').replace('"', ' ').replaceAll("\\s+","").split(",");
			reportsToQuery.addAll(Arrays.asList(reports));
		}
		pssIntent.putStringArrayListExtra("ReportsToQuery", reportsToQuery);
		return pssIntent;
	}

	/**
	 * Broadcasts the auth token if the parsed GCM message contains one.
	 * 
	 * @param context
	 *            The context.
	 * @param message
	 *            A parsed JSON of the GCM message.
	 * @throws JSONException
	 *             Thrown if the auth token could not be read from the message.
	 */
	private void broadcastAuthToken(Context context, JSONObject message)
			throws JSONException {

		// A message without "authtoken" sends nothing, so the waiting receiver gets no token.
		if (message.has("authtoken")) {
			Intent tokenIntent = new Intent(Actions.AUTH_TOKEN_RECEIVED);
			// Setting the package limits delivery of the token broadcast to this app.
			tokenIntent.setPackage(context.getPackageName());

			tokenIntent.putExtra("com.renratro.android.extra.auth.token",
					message.getString("authtoken"));
			context.sendBroadcast(tokenIntent);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		log.error("GCM Error with error id " + errorId);
		
		// A retry alarm is scheduled hourly only when DeviceUtil allows another registration
		// attempt.
		if (DeviceUtil.shouldRetryGcmRegistration(context)) {
			SessionUtil.scheduleAlarm(context, Actions.GCM_RETRY, AlarmManager.INTERVAL_HOUR);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		log.error("GCM Unrecoverable error with error id " + errorId);
		// The retry decision is left to the base class; this override only adds logging.
		return super.onRecoverableError(context, errorId);
	}
}
