package com.cybemex.engage;

/**
 *Contains all the [unique] values for all the intent filters that engage
 * sdk broadcasts out.
 */
public class EngageIntentFilters
{
	/**
	 * Literal action and extra-key values seen by broadcast receivers. Changing any of them breaks
	 * receivers matching on the old value.
	 */
	public static final String ENGAGE_NOTIFICATION_ACTION_INTENT = "com.cybemex.engage.notification.action";
	public static final String EXTRA_NOTIFICATION_ACTION = "notificationAction";
	public static final String ENGAGE_REGISTRATION_STATUS_INTENT = "com.cybemex.engage.action.registration.status";
	public static final String EXTRA_REGISTRATION_EVENT = "event";
	public static final String EXTRA_REGISTRATION_STATUS = "status";
	public static final String EXTRA_REGISTRATION_USER_ID = "userId";
	public static final String EXTRA_USER_STATE="userState";
	public static final String EXTRA_MESSAGE="message";
}
