/*
 * Runs upgrade work when the app's own package is replaced. It loads the AppConfiguration service
 * from ServiceFactory and copies its GCM sender ID and feature version into the app settings. It
 * then runs the app-update checker on API level 8 or later. For subscriptions with the locate
 * feature, it turns on sending location on low battery and removes the battery-low receiver
 * component.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UpgradeReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory
			.getLogger(UpgradeReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("VSP Application Upgraded to the new version");
		
		AppSettings appPrefs = AppSettings.getInstance(context);
		
		// Handle any upgrades.
		if (intent != null
				&& Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
			
			AppConfiguration configurationProperties = ServiceFactory.getInstance().get(
			        AppConfiguration.class);
			
			
			try{
				configurationProperties.load();
			}catch (ApiException e){
				logger.warn("Unable to load configuration properties.", e);
				// Returning here skips every preference write and the update checker, so the old
				// sender ID and feature version stay in place.
				return;
			}
			
			appPrefs.setGcmSenderId(configurationProperties.getGcmSenderId());
			logger.debug("Setting the new GCM Sender ID in Prefs " + configurationProperties
			        .getGcmSenderId());

			logger.debug("Set Feature version " + configurationProperties
			        .getFeatureVersion());
			appPrefs.setFeatureVersion(configurationProperties.getFeatureVersion());
			// App update handling only applies to API level 8 and higher.
			if (android.os.Build.VERSION.SDK_INT >= 8)
			{

				// Execute whatever code needs to be run every time the app is updated.
				AppUpdateChecker.onAppUpdated(context);
			}

			  // turn on sending the location on battery low
			  if (SubscriptionUtil.hasLocateFeature(context))
			  {
			   // Both steps run only when the subscription has the locate feature; otherwise the
			   // setting and the component are left alone.
			   LocateSettings.getInstance(context).setSendLocationOnLowBattery(true);

			   // to remove from previous app
			   ActionCounter.removeComponent(context, BatteryLevelLowReceiver.class
			     .getCanonicalName());
			  } 

			  
		}
	}
}
