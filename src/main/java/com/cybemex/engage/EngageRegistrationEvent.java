/*
 * Registration events, each tied to a lower-case, underscore-separated label that toString returns
 * and parse reads back.
 */
package com.cybemex.engage;

/**
 * Enum values for registration events
 */
public enum EngageRegistrationEvent
{
    ANONYMOUS_REGISTRATION("anonymous_registration"),
    NEW_REGISTRATION("new_registration"),
    PUSH_TOKEN_CHANGED("push_token_changed"),
    PUSH_ENABLED("push_enabled"),
    PUSH_DISABLED("push_disabled"),
    APP_VERSION_CHANGED("app_version_changed"),
    SDK_VERSION_CHANGED("sdk_version_changed"),
    OS_VERSION_CHANGED("os_version_changed"),
    LOCALE_CHANGED("locale_changed"),
    STALE_REGISTRATION("stale_registration"),
    LOGOUT("logout"),
    DEREGISTRATION("deregistration"),
    NO_USER("no_user"),
    NO_CHANGE("no_change");

    private String label;

    EngageRegistrationEvent(final String label)
    {
        this.label = label;
    }

    /**
     * Exact, case-sensitive match against the labels; unknown or null text gives NO_CHANGE. For
     * example, "logout" gives LOGOUT, while "LOGOUT" gives NO_CHANGE.
     */
    public static EngageRegistrationEvent parse(String text)
    {
        for (EngageRegistrationEvent e : EngageRegistrationEvent.values())
        {
            if (e.label.equals(text))
            {
                return e;
            }
        }
        return NO_CHANGE;
    }

    public final String toString()
    {
        return label;
    }
}
