/*
 * Holds one in-app notification as public string fields plus delivery-state flags, with string
 * constants used as intent extra keys for passing those fields between components.
 * getAnalyticFilter copies the category, headline, message, url, channel message id and footer
 * flag into a private filter. That filter's apply method then writes the first four into an
 * analytics event's ExtraData and the id into its Identities, checking each map for null first.
 */
package com.renratro.android.pss.notification;

import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.analytics.AnalyticsFilter;

public class InAppNotification
{
	/**
	 * Keys for intent extras; the receivers in this package read the channel message id under
	 * INTENT_EXTRA_CHANNEL_MESSAGE_ID, and the detail activity intent is given both that id and
	 * INTENT_EXTRA_SHOW_FOOTER.
	 */
	public static final String INTENT_EXTRA_PARAMS = "Params";
	public static final String INTENT_EXTRA_URL = "Url";
	public static final String INTENT_EXTRA_TEMPLATE_URL = "TemplateUrl";
	public static final String INTENT_EXTRA_HEADLINE = "Headline";
	public static final String INTENT_EXTRA_CHANNEL_MESSAGE_ID = "ChannelMessageId";
	public static final String INTENT_EXTRA_MESSAGE = "Message";
	public static final String INTENT_EXTRA_CONVERSATION_MESSAGE_CATEGORY = "ConversationMessageCategory";
	public static final String INTENT_EXTRA_DATE_CREATED = "CreationDate";
	public static final String INTENT_EXTRA_DELIVERY_TIME = "DeliveryTime";
	public static final String INTENT_EXTRA_SHOW_FOOTER = "isShowFooter";
	public static final String INTENT_EXTRA_CAMPAIGN_ID = "campaignId";
	public static final String INTENT_EXTRA_AB_SEGMENT_ID = "abSegmentId";

	public String dateCreated;
	public String headline;
	public String message;
	public String conversationMessageCategory;

	public String params;
	public String url;
	public String channelMessageId;
	public String deliveryTime;
	/**
	 * Kept as a string, not a boolean, and passed unchanged into the detail activity intent.
	 */
	public String showFooter;
	public String campaignId;
	public String abSegmentId;

	/**
	 * True if the message has been read by the user.
	 */
	public boolean opened;

	/**
	 * True if the message has been delivered.
	 */
	public boolean delivered;

	/**
	 * True if the notification should be delivered again.
	 */
	public boolean deliverAgain = true;

	/**
	 * True if the opened status still has to be sent to the backend.
	 */
	public boolean updateOpened;

	/**
	 * Builds a new filter from the field values at call time, so later changes to this
	 * notification do not alter a filter already built.
	 */
	public AnalyticsFilter getAnalyticFilter()
	{
		AnalyticFilter filter = new AnalyticFilter();
		filter.category = conversationMessageCategory;
		filter.headline = headline;
		filter.message = message;
		filter.url = url;
		filter.channelMessageId = channelMessageId;
		filter.showFooter = showFooter;

		return filter;
	}

	private static class AnalyticFilter implements AnalyticsFilter
	{
		private String channelMessageId;
		private String category;
		private String headline;
		private String message;
		private String url;
		private String showFooter;

		@Override
		public void apply(AnalyticsEventEntity entity)
		{
			// A null entity is ignored rather than raising an error.
			if (entity != null)
			{
				if (entity.ExtraData != null)
				{
					entity.ExtraData.put("NotificationCategory", category);
					entity.ExtraData.put("NotificationHeadline", headline);
					entity.ExtraData.put("NotificationMessage", message);
					entity.ExtraData.put("NotificationUrl", url);
				}

				// Checked apart from ExtraData, so Identities is still filled when ExtraData is
				// null.
				if (entity.Identities != null)
					entity.Identities.put("ChannelMessageId", channelMessageId);
			}
		}
	}
}
