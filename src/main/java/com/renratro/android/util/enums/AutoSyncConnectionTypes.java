package com.renratro.android.util.enums;

/**
 * The networks the automatic backup may use.
 */
public enum AutoSyncConnectionTypes
{
    NONE, WIFI, MOBILE_NETWORK, ALL_TYPES;

    /** The connection types of that name; an unknown or missing name is NONE. */
    public static AutoSyncConnectionTypes getAutoSyncConnectionTypes(String name)
    {
        for (AutoSyncConnectionTypes types : values())
        {
            if (types.name().equalsIgnoreCase(name))
            {
                return types;
            }
        }
        return NONE;
    }
}
