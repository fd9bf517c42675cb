/*
 * Defines the shared settings the engagement code reads: a date format, a pattern that picks
 * Unicode escapes out of text, the service endpoints, a 30-day expiry and a set of retry delays.
 * It also defines string-backed enums for request types, app states, deeplink types, in-app styles
 * and update prompts. Each enum's toString returns its string label, and two of them can map a
 * string back to a constant.
 */
package com.cybemex.engage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Holds only the nested Engage class, so callers reach each value as Constants.Engage.name.
 */
interface Constants
{
	class Engage
	{
		/**
		 * The US locale keeps digits and names the same whatever the device locale is. The pattern
		 * gives millisecond precision and an RFC 822 numeric zone offset.
		 */
		static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZ",
				Locale.US);
		/**
		 * Group 1 captures "U+" followed by uppercase hex digits. In "smile U+1F600", group 1 is
		 * "U+1F600". Lowercase hex digits do not match.
		 */
		static Pattern unicodePattern = Pattern.compile("(U\\+[A-F0-9]+)");
		/**
		 * The endpoints are built from EngageUtil.getApiUrl() once, when Engage is first
		 * initialised, and later changes to that value do not reach them.
		 */
		static final String deliveryUrl = EngageUtil.getApiUrl() + "/delivery/v1";
		static final String registrationUrl = EngageUtil.getApiUrl() + "/registration/v1/users";
		static final String tokenUrl = EngageUtil.getApiUrl() + "/oauth/token?grant_type=client_credentials";
		static final String smartlinkUrl = EngageUtil.getApiUrl() + "/smartlink/v1";
		static final String installUrl = EngageUtil.getApiUrl() + "/smartlink/v1/install";
		static final String clickUrl = EngageUtil.getApiUrl() + "/smartlink/v1/click";
		static final String pollUrl = EngageUtil.getApiUrl() + "/notification/v1/inapp/poll";
		/**
		 * 30 days is 30 × 86,400,000, which gives 2,592,000,000 milliseconds.
		 */
		static final long expiryMillis = TimeUnit.DAYS.toMillis(30);
		static final long[] retryDelays = {0, 300, 250, 300};

		enum RequestType
		{
			AUTHORIZATION("Authorization"), APP_INSTALL("AppInstall"),
			REGISTRATION("Registration"), SMARTLINK("SmartLink"),
			DELIVERY_RECEIPT("DeliveryReceipt"), PUSH_NOTIFICATION("PushNotification"),
			IN_APP_POLLING("InAppPolling"), APP_INDEX_UPDATE("AppIndexUpdate"), NONE("None");

			private RequestType(String type)
			{
				value = type;
			}

			/**
			 * Returns the label rather than the constant name, so APP_INSTALL prints as
			 * "AppInstall".
			 */
			@Override public final String toString()
			{
				return value;
			}

			private String value;
		}

		enum AppState
		{
			BACKGROUND("Background"), FOREGROUND("Foreground"), IN_APP("InApp"),
			NONE("None");

			private AppState(String appState)
			{
				value = appState;
			}

			@Override public final String toString()
			{
				return value;
			}

			/**
			 * Scans the constants in order for an exact, case-sensitive label match. "Foreground"
			 * gives FOREGROUND, while "foreground", an unknown string or null all give NONE.
			 */
			public static AppState fromString(String text)
			{
				for (AppState b : AppState.values())
				{
					if (b.value.equals(text))
					{
						return b;
					}
				}
				return NONE;
			}

			private String value;
		}

		enum DeeplinkType
		{
			APP_DEFERRED_DEEPLINK("AppDeferredDeeplink"), NONE("None");

			private DeeplinkType(String type)
			{
				value = type;
			}

			@Override public final String toString()
			{
				return value;
			}

			private String value;
		}

		enum InAppStyle
		{
			BANNER("Banner"), FULL_SCREEN_IMAGE("FullScreenImage"),
			FULL_SCREEN_MESSAGE("FullScreenMessage"),
			FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE("FullScreenBackgroundImageMessage"),
			NATIVE_MODAL("NativeModal"), CUSTOM_MODAL("CustomModal"), SYSTEM_OVERLAY("SystemOverlay"), NONE("None");

			private InAppStyle(String style)
			{
				value = style;
			}

			@Override public final String toString()
			{
				return value;
			}

			/**
			 * Works the same way as AppState.fromString. "Banner" gives BANNER, and any text that
			 * does not match gives NONE rather than throwing.
			 */
			public static InAppStyle fromString(String text)
			{
				for (InAppStyle b : InAppStyle.values())
				{
					if (b.value.equals(text))
					{
						return b;
					}
				}
				return NONE;
			}

			private String value;
		}

		enum UpdatePromptType
		{
			APP("App"), PROMPT_TO_UPDATE_ACCEPT("PromptToUpdateAccept"),
			PROMPT_TO_UPDATE_DISMISS("PromptToUpdateDismiss");

			private UpdatePromptType(String type)
			{
				value = type;
			}

			@Override public final String toString()
			{
				return value;
			}

			private String value;
		}
	}
}
