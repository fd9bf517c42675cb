package com.renratro.android.util.enums;

/**
 * The hour in which the automatic backup runs (the picker's index is the hour); exchanged with
 * the server by its name.
 */
public enum AutoSyncTimeOfDay
{
    NONE, HOUR_0, HOUR_1, HOUR_2, HOUR_3, HOUR_4, HOUR_5, HOUR_6, HOUR_7, HOUR_8, HOUR_9, HOUR_10, HOUR_11,
    HOUR_12, HOUR_13, HOUR_14, HOUR_15, HOUR_16, HOUR_17, HOUR_18, HOUR_19, HOUR_20, HOUR_21, HOUR_22, HOUR_23;

    /** The hour at that picker index (0-23); any other index is NONE. */
    public static AutoSyncTimeOfDay getBySpinnerIndex(int index)
    {
        return index >= 0 && index < 24 ? values()[index + 1] : NONE;
    }

    public static String getAutoSyncTimeOfDay(AutoSyncTimeOfDay time)
    {
        return (time == null ? NONE : time).name();
    }

    /** The hour of that name; an unknown or missing name is NONE. */
    public static AutoSyncTimeOfDay getAutoSyncTimeOfDay(String name)
    {
        for (AutoSyncTimeOfDay time : values())
        {
            if (time.name().equalsIgnoreCase(name))
            {
                return time;
            }
        }
        return NONE;
    }
}
