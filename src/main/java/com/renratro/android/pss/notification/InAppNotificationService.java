package com.renratro.android.pss.notification;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.receiver.NetworkAvailableReceiver;
import com.renratro.android.pss.notification.models.PssInAppNotificationMessage;
import com.renratro.android.pss.notification.models.PssInAppNotificationSearchResult;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.date.DateUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Each step below is gated by its own configuration flag, and every flag defaults to false.
 */
public class InAppNotificationService extends IntentService
{
	private static Logger logger = LoggerFactory.getLogger(InAppNotificationService.class);

	public InAppNotificationService()
	{
		super(InAppNotificationService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean enableProactiveNotifications = ConfigurationManager.getInstance()
				.get("EnableProactiveNotifications", Boolean.class, false);
		if (!enableProactiveNotifications)
			return;

		// The wakelock is acquired inside try so that finally releases it on every exit. The
		// release name must stay identical to the acquire name.
		try
		{
			final String wakelockName = "com.renratro.android.pss.notification.service.wakelock";
			ActionCounter.acquire(this, wakelockName, 1);
			boolean usePssProactiveNotifications = ConfigurationManager.getInstance()
					.get("UsePssProactiveNotifications", Boolean.class, false);

			// get PSS notifications
			if (usePssProactiveNotifications)
			{
				// Because sync runs first, records it deletes are never reported as opened.
				syncNotifications();
				updateOpenedStatus();
			}

			// if web content caching is turned on
			boolean cacheWebContent = ConfigurationManager.getInstance()
					.get("PreloadProactiveNotificationWebContent", Boolean.class, false);

			if (cacheWebContent)
				cacheNotifications(intent);

		}
		finally
		{
			ActionCounter.release("com.renratro.android.pss.notification.service.wakelock");
		}
	}

	private void syncNotifications()
	{
		NotificationRepository repository = new NotificationRepository(this);
		// Ids still left in this list after the loop are stored locally but absent from the server
		// result, and they are deleted.
		List<String> previousIds = repository.getChannelMessageIds();

		// get notifications from server
		PssInAppNotificationSearchResult searchResult = InAppNotificationApi.search(this, false);

		// A null search result leaves local storage untouched; nothing is deleted.
		if (searchResult != null)
		{
			// A message missing its id, headline or message is skipped. If it was already stored,
			// its id stays in previousIds and the local copy is deleted below.
			for (PssInAppNotificationMessage m : searchResult.Result)
			{
				// we are expecting these fields to be populated for any
				// notification we store and display
				if (TextUtils.isEmpty(m.ChannelMessageId) ||
						TextUtils.isEmpty(m.Headline) ||
						TextUtils.isEmpty(m.Message))
					continue;

				String channelMessageId = m.ChannelMessageId;
				boolean hasStored = previousIds.contains(channelMessageId);
				// Stored notifications are not refreshed from the server, so local flags such as
				// updateOpened survive the sync.
				if (hasStored)
				{
					previousIds.remove(channelMessageId);
				}
				else
				{
					InAppNotification n = new InAppNotification();
					n.dateCreated = DateUtil.formatDate(m.DateCreated);
					n.headline = m.Headline;
					n.message = m.Message;
					n.conversationMessageCategory = m.ConversationMessageCategory;
					n.url = m.Link;
					n.params = m.Params;
					n.channelMessageId = channelMessageId;
					n.opened = m.UserHasRead;
					// A message the server marks read is stored as opened and delivered, with
					// deliverAgain false.
					n.delivered = m.UserHasRead;
					n.deliverAgain = !m.UserHasRead;
					n.showFooter = m.ShowFooter;
					repository.save(n);
				}
			}

			// previous ids no longer exist on server, so delete
			if (!previousIds.isEmpty())
			{
				for (String id : previousIds)
					repository.delete(id);

				// notify that list has changed
				Intent intent = new Intent("com.renratro.android.pss.notification.list.changed");
				// This broadcast is sent only when something was deleted. Newly saved
				// notifications alone do not trigger it.
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Tell the backend about any local notifications that have been opened. If
	 * the update succeeds, set the notification's updateOpened flag to false,
	 * indicating that the backend now knows that this has been opened.
	 */
	private void updateOpenedStatus()
	{
		NotificationRepository repository = new NotificationRepository(this);
		for (InAppNotification n : repository.getAll())
			if (n.updateOpened)
				if (InAppNotificationApi.markOpened(this, n.channelMessageId))
				{
					n.updateOpened = false;
					repository.save(n);
				}
	}

	private void cacheNotifications(Intent intent)
	{
		NotificationRepository repository = new NotificationRepository(this);

		// we are going to cache each notification
		for (InAppNotification n : repository.getAll())
		{
			// cached, then ignore
			if (repository.isCached(n))
				logger.debug(String.format("Notification %s already cached.", n.channelMessageId));
			else
			{
				boolean success = false;
				int DOWNLOAD_ATTEMPTS = 3;
				int attempt;

				// try X number of attempts
				for (attempt = 0; ; attempt++)
				{
					if (!NetworkUtil.isConnected(this))
					{
						logger.debug(String.format("Notification %s cannot be cached because there is no network connectivity.", n.channelMessageId));
						enableNetworkRetry();
						return;
					}

					if (attempt >= DOWNLOAD_ATTEMPTS)
						break;

					// not first attempt, sleep
					if (attempt > 0)
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException e1)
						{
						}

					logger.debug(String.format("Downloading Notification %s (attempt %d).", n.channelMessageId, attempt + 1));

					if (repository.cache(this, n))
					{
						logger.debug(String.format("Notification %s cached successfully.", n.channelMessageId));
						success = true;
						break;
					}

					logger.debug(String.format("Download failed for Notification %s (%d attempts).", n.channelMessageId, (attempt + 1)));
				}

				if (!success)
				{
					// After the loop runs out, attempt equals DOWNLOAD_ATTEMPTS, so this logs 3.
					logger.warn(String.format("Unable to cache notification %s. Max attempts reached (%d).", n.channelMessageId, attempt));
					continue;
				}

				// download succeeded
				// should notification be delivered
				boolean preloadBefore = ConfigurationManager.getInstance()
						.get("PreloadProactiveNotificationBeforeNotify", Boolean.class, false);

				// With this flag on, delivery happens only after the content is cached. Unopened
				// notifications are delivered; opened ones only refresh the list.
				if (preloadBefore)
				{
					if (!n.opened)
					{
						// content cached, put the notification out there
						NotificationBuilder builder = new NotificationBuilder();
						builder.deliver(this, n);
					}
					else
					{
						// notification has already been opened by the user.
						// Doesn't need re-delivering, just refresh the list.
						Intent listChangedIntent = new Intent("com.renratro.android.pss.notification.list.changed");
						sendBroadcast(listChangedIntent);
					}
				}
			}
		}
	}

	private void enableNetworkRetry()
	{
		AppSettings.getInstance(this).setRetryMode(2);

		ActionCounter.enableComponent(this, ServiceLocator.getInstance().getImplementation(NetworkAvailableReceiver.class).getName());
	}
}
