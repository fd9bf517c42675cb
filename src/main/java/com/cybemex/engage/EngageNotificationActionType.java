/*
 * Classifications of notification actions, each with a label that toString returns and that parse
 * reads back, for example when an action is restored from a parcel.
 */
package com.cybemex.engage;

/**
 * Enum for different classifications of notification actions
 */
public enum EngageNotificationActionType
{
	DISMISS("Dismiss"),
	LAUNCHURL("LaunchUrl"),
	WEBVIEW("Webview"),
	DEEPLINK("Deeplink"),
	BROADCAST("Broadcast"),
	EXPIRED("Expired"),
	DELETED("Deleted"),
	BACKGROUND("Background"),
	FOREGROUND("Foreground"),
	IN_APP_BANNER("Banner"),
	IN_APP_NATIVE_MODAL("NativeModal"),
	IN_APP_FULL_SCREEN_IMAGE("FullScreenImage"),
	IN_APP_FULL_SCREEN_MESSAGE("FullScreenMessage"),
	IN_APP_FULL_SCREEN_IMAGE_MESSAGE("FullScreenBackgroundImageMessage"),
	SYSTEM_OVERLAY("SystemOverlay"),
	NONE("None"),
	UNKNOWN("Unknown");

	private String label;

	EngageNotificationActionType(final String label)
	{
		this.label = label;
	}

	/**
	 * Exact, case-sensitive label match; unknown or null text gives UNKNOWN. The labels differ
	 * from the constant names, so "Banner" gives IN_APP_BANNER, while "IN_APP_BANNER" gives
	 * UNKNOWN.
	 */
	public static EngageNotificationActionType parse(String text)
	{
		for (EngageNotificationActionType e : EngageNotificationActionType.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return UNKNOWN;
	}

	public final String toString()
	{
		return label;
	}
}
