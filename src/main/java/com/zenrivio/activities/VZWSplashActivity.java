/*
 * Extends the splash screen to react to the notification that launched it. The launch intent's
 * action is mapped to a QuaveVexIntents value, and each known case records analytics or sets
 * upgrade state before the splash goes on. For an in-app upgrade it clears the upgrade flag, marks
 * the upgrade pending and adds a trigger extra to the launch intent. Any exception in this
 * dispatch is printed and swallowed, so the splash still starts.
 */
package com.zenrivio.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.verizon.notifications.MigrationEULANotificationManager;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWSplashActivity extends SplashActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intentFromNotification = getIntent();
		
		try {
			QuaveVexIntents intent = QuaveVexIntents.getIntent(intentFromNotification.getAction());
			
			switch (intent) {
			case EULA_REJECT_NOTIFICATION_CLICKED:
				AnalyticsEvents.trackEvent(this, VZGAEvent.EULA_NOTIFICATION_SELECTED, getString(R.string.str_eula_notification_action_reject), null, getString(R.string.str_eula_notification_screen));
				break;			
			case GRACE_PERIOD_NOTIFICATION_CLICKED:
				this.showGracePeriodNotification();
				break;			
			case IN_APP_UPGRADE_NOTIFICATION_CLICKED:
				VerizonSettings.getInstance(this).clearUpgradeFlag();
				VerizonSettings.getInstance(this).setInAppUpgradePending(true);
				// Changes the activity's own intent, so the extra is visible to any later
				// getIntent call on this activity.
				intentFromNotification.putExtra(getString(R.string.trigger_action),
						getString(R.string.in_app_update_notification_trigger_text));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showGracePeriodNotification()  {
		
		ConfigStorage confStorage = new ConfigStorage(this);

		// Find current notification received details
		GracePeriodConfig gpConfig = (GracePeriodConfig) confStorage.getStorage("grace.period.cfg");
		
		String notificaionTriggerType = null;
		MigrationEULANotificationManager.GracePeriodNotificationDays curDay = MigrationEULANotificationManager.findDayByValue(gpConfig.getInt(
				"grace_notification_cur_day", -1));
		
		switch (curDay) {

		case GRACE_PERIOD_NOTIFICATION_ONE:
			notificaionTriggerType = getString(R.string.str_gp_notification_trigger_type_one);
			break;
		case GRACE_PERIOD_NOTIFICATION_TWO:
			notificaionTriggerType = getString(R.string.str_gp_notification_trigger_type_two);
			break;
		case GRACE_PERIOD_NOTIFICATION_THREE:
			notificaionTriggerType = getString(R.string.str_gp_notification_trigger_type_three);
			break;
		default:
			// An unrecognised day still sends the event, with a null trigger label.
			notificaionTriggerType = null;
			break;

		}
		
		AnalyticsEvents.trackEvent(this, VZGAEvent.GRACE_PERIOD_NOTIFICATION_SELECTED, notificaionTriggerType, null, getString(R.string.str_grace_period_screen));
	}

	@Override
	public boolean showBackButton() {
		// No back button is offered on this entry screen.
		return false;
	}
}
