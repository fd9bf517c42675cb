/*
 * Handles broadcasts about a stored notification: the channel message id extra selects it from
 * NotificationRepository, and the intent action decides whether it was clicked or cleared. A
 * missing notification is only logged. Both paths mark the notification not to be delivered again,
 * save it, and dispatch a NotificationShade analytics event carrying the notification's filter. A
 * click with a non-empty URL also opens the detail activity, wrapping it behind the launcher and
 * home activities when no activity is current, and sends an OPENED event when configuration
 * enables it.
 */
package com.renratro.android.pss.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renratro.android.common.activity.notification.NotificationActivityBean;
import com.renratro.android.common.reporting.genesis.NotificationEvent;
import com.renratro.android.common.service.beans.HomeActivityBean;
import com.renratro.android.common.service.beans.LauncherBean;
import com.renratro.android.common.ui.v1.activity.ZeroActivity;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receiver for in-app notification intents.
 */
public class InAppNotificationBroadcastReceiver extends BroadcastReceiver
{
	private static Logger logger = LoggerFactory.getLogger(InAppNotificationBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Without this extra the broadcast is ignored entirely, whatever its action.
		final String channelMessageId = intent.getStringExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID);
		if (channelMessageId != null)
		{
			NotificationRepository repository = new NotificationRepository(context);
			InAppNotification n = repository.get(channelMessageId);
			if (n == null)
			{
				logger.error("Notification is no longer available: " + channelMessageId);
			}
			else
			{
				final String action = intent.getAction();
				// Actions other than these two are ignored.
				switch (action)
				{
					case "notification_clicked":
						{
							onNotificationClicked(context, n);
							break;
						}
					case "notification_deleted":
						{
							onNotificationCleared(context, n);
							break;
						}
				}
			}
		}
	}

	/**
	 * Called when the user clicks on the notification within the notification
	 * shade. If the notification has a URL specified, open a new activity with
	 * details, otherwise the click does nothing.
	 */
	protected void onNotificationClicked(Context context, InAppNotification n)
	{
		logger.debug("Notification clicked: " + n.channelMessageId);

		// no need to deliver the message again
		n.deliverAgain = false;
		// Saved before the activity starts or any event is sent, so the repository already holds
		// deliverAgain false.
		NotificationRepository repository = new NotificationRepository(context);
		repository.save(n);

		if (!TextUtils.isEmpty(n.url))
		{
			openNotificationActivity(n, context);
			// The OPENED event is sent only for clicks that opened the activity, and only when
			// this setting is true; it defaults to false.
			if (ConfigurationManager.getInstance()
					.get("UseGenesisApiForNotificationActions", Boolean.class, false))
			{
				// call Genesis api
				NotificationEvent notificationEvent = new NotificationEvent(NotificationEvent.Type.OPENED);
				notificationEvent.setCampaignId(n.campaignId);
				notificationEvent.setAbSegmentId(n.abSegmentId);
				notificationEvent.setMessageCategory(n.conversationMessageCategory);
				notificationEvent.send();
			}
		}
		else
		{
			logger.debug("Notification clicked. Do nothing since url is empty.");
		}

		// dispatch analytics
		AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("NotificationShade");
		dispatcher.putFilter("Notification", n.getAnalyticFilter());
		dispatcher.dispatch("NotificationClicked");
	}

	/**
	 * Starts whatever class the service locator maps to NotificationActivityBean; the
	 * ReferralScreen extra records that the launch came from the notification shade.
	 */
	protected void openNotificationActivity(InAppNotification n, Context context)
	{
		// if there is a current activity, just open the new activity directly
		ServiceLocator serviceLocator = ServiceLocator.getInstance();
		Activity currentActivity = ZeroActivity.getCurrentActivity();
		Class activityClass = serviceLocator.getImplementation(NotificationActivityBean.class);
		Intent notificationActivity = new Intent(context, activityClass);
		notificationActivity.putExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID, n.channelMessageId);
		notificationActivity.putExtra(InAppNotification.INTENT_EXTRA_SHOW_FOOTER, n.showFooter);
		notificationActivity.putExtra("ReferralScreen", "NotificationShade");
		notificationActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		Intent intentToLaunch;

		// With no current activity the chain is launcher, then home, then detail: each outer
		// intent carries the next one under the same next-activity extra key.
		if (currentActivity == null)
		{
			// if no current activity, first open home, then open
			// notification detail as the next activity
			Class homeActivityBeanClass = serviceLocator.getImplementation(HomeActivityBean.class);
			Intent homeActivity = new Intent(context, homeActivityBeanClass);
			homeActivity.putExtra("com.renratro.android.extra.intent.extra.next.activity.intent", notificationActivity);
			homeActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			// wrap all this in launcher activity
			Class launcherActivityBeanClass = serviceLocator.getImplementation(LauncherBean.class);

			intentToLaunch = new Intent(context, launcherActivityBeanClass);
			intentToLaunch.putExtra("com.renratro.android.extra.intent.extra.next.activity.intent", homeActivity);
			intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		else
		{
			intentToLaunch = notificationActivity;
		}

		// NEW_TASK is added to whichever intent is launched, because startActivity is called from
		// a receiver's context rather than from an activity.
		intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentToLaunch);
	}

	/**
	 * Called when the user clears the notification. Dispatches the cleared
	 * analytics event.
	 */
	protected void onNotificationCleared(Context context, InAppNotification n)
	{
		logger.debug("Notification cleared: " + n.channelMessageId);

		// do not deliver the notification again
		n.deliverAgain = false;
		// Unlike a click, clearing never opens anything; it only saves the flag and reports
		// NotificationDeleted.
		NotificationRepository repository = new NotificationRepository(context);
		repository.save(n);

		// dispatch analytics
		AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("NotificationShade");
		dispatcher.putFilter("Notification", n.getAnalyticFilter());
		dispatcher.dispatch("NotificationDeleted");
	}
}
