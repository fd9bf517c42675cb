/*
 * Describes one notification interaction as handed to the host app: the message and user it
 * belongs to, the action type, the displayed texts, the tapped button and the JSON payload data.
 * Package-private constructors build it from foreground, background or in-app payloads, optionally
 * with a tapped button. Each call goes through a chain that fills the shared identity fields first
 * and the specific fields after. It is Parcelable: writeToParcel and the Parcel constructor must
 * keep the same field order, with JSON objects, dates and booleans flattened to strings. Outside
 * code reads it only through getters.
 */
package com.cybemex.engage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EngageNotificationAction implements Parcelable
{
	/**
	 * Required by Parcelable to rebuild instances through the Parcel constructor; the raw Creator
	 * type makes both methods return Object types.
	 */
	public static final Creator CREATOR = new Creator()
	{
		@Override public Object createFromParcel(Parcel in)
		{
			return new EngageNotificationAction(in);
		}

		@Override public Object[] newArray(int size)
		{
			return new EngageNotificationAction[size];
		}
	};

	private String client;
	private String transactionId;
	private String messageId;
	private String templateId;
	private String title;
	private String text;
	private String buttonLabel;
	private String deeplink;
	private String launchUrl;
	private String channelId;
	private String type;
	private String userId;
	private boolean delayed;
	/**
	 * Package-visible with no getter; taken from the payload's taggedUser flag and carried through
	 * the parcel.
	 */
	boolean sticky;
	private JSONObject actionData;
	private JSONObject notificationData;
	private JSONObject campaign;
	private JSONObject utm;
	private EngageNotificationActionType actionType;
	private Date sentDate;
	private Date deliveredDate;
	private String subtitle;
	private String destination;

	/**
	 * Requires the payload's type and userId to be non-null, because toString is called on them.
	 * Campaign and utm are converted to JSON only when present. deliveredDate comes from
	 * EngageUtil.getLocalTime() at construction, not from the payload.
	 */
	private EngageNotificationAction(BasePayload2 source)
	{
		this.client = source.client;
		this.messageId = source.messageId;
		this.transactionId = source.transactionId;
		this.type = source.type.toString();
		this.userId = source.userId.toString();
		this.sticky = source.taggedUser;
		if (source.campaign != null)
		{
			this.campaign = source.campaign.toJson();
		}
		if (source.utm != null)
		{
			this.utm = source.utm.toJson();
		}
		this.sentDate = source.getSentDate();
		this.deliveredDate = EngageUtil.parseDate(Constants.Engage.dateFormat, EngageUtil.getLocalTime());
	}

	/**
	 * For EXPIRED with expiration content, the text comes from the expiration, and its title
	 * replaces the content title only when non-empty. For example, an empty expiration title keeps
	 * the original content title. Any other type uses the content text.
	 */
	EngageNotificationAction(ForegroundPayload source, EngageNotificationActionType actionType)
	{
		this(source);
		this.actionType = actionType;
		this.notificationData = source.content2.data;

		if (EngageNotificationActionType.EXPIRED.equals(actionType) && source.content2.expiration != null)
		{
			this.text = source.content2.expiration.text;
			if (!TextUtils.isEmpty(source.content2.expiration.title))
			{
				this.title = source.content2.expiration.title;
			}
		}
		else
		{
			this.text = source.content2.text;
		}
	}

	/**
	 * Fills the presentation fields of foreground content; the public constructors call it first
	 * and may then overwrite title and text.
	 */
	private EngageNotificationAction(ForegroundPayload source)
	{
		this((BasePayload2) source);
		this.templateId = source.content2.templateId;
		this.title = source.content2.title;
		this.subtitle = source.content2.subtitle;
		this.channelId = source.content2.channelId;
		this.delayed = source.content2.delayed;
	}

	/**
	 * Background payloads carry no title, text or button, so only their data and the action type
	 * are added.
	 */
	EngageNotificationAction(BackgroundPayload source, EngageNotificationActionType actionType)
	{
		this(source);
		this.notificationData = source.data;
		this.actionType = actionType;
	}

	/**
	 * The button's action type passes through the chain, so the EXPIRED text rule can apply. It is
	 * set again afterwards; the button label has its emoji stripped before it is stored.
	 */
	EngageNotificationAction(ForegroundPayload source, BaseButton button)
	{
		this(source, button.actionType);
		this.buttonLabel = EngageUtil.stripEmoji(button.label);
		this.deeplink = button.deeplink;
		this.launchUrl = button.launchUrl;
		this.actionType = button.actionType;
		this.actionData = button.data;
	}

	EngageNotificationAction(ForegroundInAppPayload source, EngageNotificationActionType actionType)
	{
		this(source, actionType, null);
	}

	/**
	 * Fields from inAppContent are assigned after the delegated constructor runs, so they replace
	 * any title, subtitle, text or template id it set.
	 */
	EngageNotificationAction(ForegroundInAppPayload source, EngageNotificationActionType actionType, String buttonText)
	{
		this(source);
		this.actionType = actionType;
		this.buttonLabel = EngageUtil.stripEmoji(buttonText);
		this.destination = source.inAppContent.destination;
		this.notificationData = source.inAppContent.data;
		this.templateId = source.inAppContent.templateId;
		this.title = source.inAppContent.title;
		this.subtitle = source.inAppContent.subtitle;
		this.text = source.inAppContent.text;
	}

	/**
	 * Same as the foreground button constructor, but the in-app content supplies the texts and the
	 * destination.
	 */
	EngageNotificationAction(ForegroundInAppPayload source, BaseButton button)
	{
		this(source, button.actionType);
		this.buttonLabel = EngageUtil.stripEmoji(button.label);
		this.deeplink = button.deeplink;
		this.launchUrl = button.launchUrl;
		this.actionType = button.actionType;
		this.actionData = button.data;
	}

	@Override public int describeContents()
	{
		return 0;
	}

	public JSONObject getActionData()
	{
		return actionData;
	}

	public EngageNotificationActionType getActionType()
	{
		return actionType;
	}

	public String getButtonLabel()
	{
		return buttonLabel;
	}

	public JSONObject getCampaign()
	{
		return campaign;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public String getClient()
	{
		return client;
	}

	public String getDeeplink()
	{
		return deeplink;
	}

	public Date getDeliveredDate()
	{
		return deliveredDate;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getLaunchUrl()
	{
		return launchUrl;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public JSONObject getNotificationData()
	{
		return notificationData;
	}

	public Date getSentDate()
	{
		return sentDate;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public String getText()
	{
		return text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public String getType()
	{
		return type;
	}

	public String getUserId()
	{
		return userId;
	}

	public JSONObject getUtm()
	{
		return utm;
	}

	public boolean isDelayed()
	{
		return delayed;
	}

	/**
	 * The write order must match the Parcel constructor exactly. Null JSON fields are written as
	 * "" and booleans as "true"/"false". actionType must be non-null because toString is called on
	 * it. Subtitle, destination and messageId come last, with "" for empty values.
	 */
	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.client);
		dest.writeString(this.transactionId);
		dest.writeString(this.templateId);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeString(this.buttonLabel);
		dest.writeString(this.deeplink);
		dest.writeString(this.launchUrl);
		dest.writeString(this.channelId);
		dest.writeString(this.type);
		dest.writeString(this.userId);
		dest.writeString(String.valueOf(this.delayed));
		dest.writeString(String.valueOf(this.sticky));
		dest.writeString(this.actionType.toString());
		dest.writeString(this.actionData != null ? this.actionData.toString() : "");
		dest.writeString(this.notificationData != null ? this.notificationData.toString() : "");
		dest.writeString(this.campaign != null ? campaign.toString() : "");
		dest.writeString(this.utm != null ? this.utm.toString() : "");
		dest.writeString(EngageUtil.formatDate(Constants.Engage.dateFormat, this.sentDate));
		dest.writeString(EngageUtil.formatDate(Constants.Engage.dateFormat, this.deliveredDate));
		dest.writeString(TextUtils.isEmpty(this.subtitle) ? "" : this.subtitle);
		dest.writeString(TextUtils.isEmpty(this.destination) ? "" : this.destination);
		dest.writeString(TextUtils.isEmpty(this.messageId) ? "" : this.messageId);
	}

	/**
	 * Reads the fields in write order; an unknown action label gives UNKNOWN. An empty string
	 * leaves the JSON field null, and malformed JSON is logged and also left null. After a round
	 * trip, an empty subtitle or destination comes back as "" rather than null.
	 */
	public EngageNotificationAction(Parcel in)
	{
		this.client = in.readString();
		this.transactionId = in.readString();
		this.templateId = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.buttonLabel = in.readString();
		this.deeplink = in.readString();
		this.launchUrl = in.readString();
		this.channelId = in.readString();
		this.type = in.readString();
		this.userId = in.readString();
		// parseBoolean gives true only for "true", ignoring case; any other string, including
		// null, gives false.
		this.delayed = Boolean.parseBoolean(in.readString());
		this.sticky = Boolean.parseBoolean(in.readString());
		this.actionType = EngageNotificationActionType.parse(in.readString());
		String jsonStr = in.readString();
		if (!TextUtils.isEmpty(jsonStr))
		{
			try
			{
				this.actionData = new JSONObject(jsonStr);
			}
			catch (JSONException e)
			{
				Log.e("ENGAGE-NotifAction", "Error parsing JSON action data");
			}
		}
		jsonStr = in.readString();
		if (!TextUtils.isEmpty(jsonStr))
		{
			try
			{
				this.notificationData = new JSONObject(jsonStr);
			}
			catch (JSONException e)
			{
				Log.e("ENGAGE-NotifAction", "Error parsing JSON notification data");
			}
		}
		jsonStr = in.readString();
		if (!TextUtils.isEmpty(jsonStr))
		{
			try
			{
				this.campaign = new JSONObject(jsonStr);
			}
			catch (JSONException e)
			{
				Log.e("ENGAGE-NotifAction", "Error parsing campaign JSON data");
			}
		}
		jsonStr = in.readString();
		if (!TextUtils.isEmpty(jsonStr))
		{
			try
			{
				this.utm = new JSONObject(jsonStr);
			}
			catch (JSONException e)
			{
				Log.e("ENGAGE-NotifAction", "Error parsing utm JSON data");
			}
		}
		String sentDateStr = in.readString();
		this.sentDate = EngageUtil.parseDate(Constants.Engage.dateFormat, sentDateStr);
		sentDateStr = in.readString();
		this.deliveredDate = EngageUtil.parseDate(Constants.Engage.dateFormat, sentDateStr);
		// The last three strings are read only while data remains, so a parcel that ends after
		// deliveredDate leaves subtitle, destination and messageId null.
		if (in.dataAvail() > 0)
		{
			this.subtitle = in.readString();
		}
		if (in.dataAvail() > 0)
		{
			this.destination = in.readString();
		}
		if (in.dataAvail() > 0)
		{
			this.messageId = in.readString();
		}
	}
}
