package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.service.PreferencesService;
import com.renratro.android.servicecommon.ama.service.models.PreferencesResponseModel;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.utils.ConfigurationManager;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AccountPreferencesService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(AccountPreferencesService.class);

	public static HashSet<String> knownClientNames = new HashSet<String>();

	private AnalyticsDispatcher dispatcher;

	public AccountPreferencesService() {
		// The name labels the IntentService worker thread, which handles intents one at a time.
		super(AccountPreferencesService.class.getName());
	}

	@Override
	public void onCreate() {
		dispatcher = Analytics.Instance.createDispatcher(AccountPreferencesService.class.getSimpleName());

		// The set is static, so this runs on every create. A HashSet keeps a single copy.
		// Lowercasing with Locale.ENGLISH keeps matching independent of the device locale.
		knownClientNames.add("ExampleCo".toLowerCase(Locale.ENGLISH));

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The feature is off unless the configuration enables it.
		boolean enable = ConfigurationManager.getInstance().get("EnablePartnerBrandIdFromAgent", Boolean.class, false);
		if (enable) {
			final AppSettings settings = AppSettings.getInstance(this);

			// A lookup happens only while no partner brand id is stored. Once one is saved, later
			// intents do nothing.
			if (Strings.isNullOrEmpty(settings.getPartnerBrandId())) {
				try {
					logger.debug("Call to get Account Preferences");
					PreferencesService preferencesService = ServiceFactory.getInstance().getService(PreferencesService.class);
					PreferencesResponseModel response = preferencesService.getPreferences(this);

					if (response == null) {
						scheduleRetry(intent);
					}
					else {
						String partnerBrandId = response.getAdditionalPreferences().getGeClientName();
						// A known client name schedules a retry, but the name is still stored and
						// the completion event is still dispatched.
						if (knownClientNames.contains(partnerBrandId.toLowerCase(Locale.ENGLISH))) {
							scheduleRetry(intent);
						}
						settings.setPartnerBrandId(partnerBrandId);
						dispatcher.dispatch("PartnerBrandIdRequest_Completed");
					}
				}
				catch (Exception ex) {
					logger.error("Error in Account Preferences Service", ex);
				}
			}
		}
	}

	private void scheduleRetry(Intent intent) {
		// The first attempt has no extra, so "now" becomes the start time. It is copied into every
		// retry intent, so the window counts from the first attempt.
		long startTime = intent.getLongExtra("FirstRetryTimeMilliseconds", System.currentTimeMillis());
		long timeNowTicks = System.currentTimeMillis();
		// Past this window no alarm is set, so the retries end.
		if (timeNowTicks < startTime + 180000000l) { // retries stop after 50 hours
			Intent newIntent = new Intent(this, getClass());
			newIntent.putExtra("FirstRetryTimeMilliseconds", startTime);
			int scheduleCallInMinutes =
					ConfigurationManager.getInstance().get("PartnerBrandIdRetryCallIntervalInMinutes", Integer.class, 240);
			// The delay uses int arithmetic and stays exact only up to 35,791 minutes. The default
			// of 240 minutes gives 14,400,000 ms, which is 4 hours.
			AlarmScheduler.schedule(this, newIntent, System.currentTimeMillis() + (60 * 1000 * scheduleCallInMinutes));
		}
	}
}
