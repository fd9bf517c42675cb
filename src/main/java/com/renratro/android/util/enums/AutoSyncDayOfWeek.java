package com.renratro.android.util.enums;

/**
 * The weekday of a weekly or fortnightly backup; exchanged with the server by its name.
 */
public enum AutoSyncDayOfWeek
{
    NONE, SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

    public static String getAutoSyncDayOfWeek(AutoSyncDayOfWeek day)
    {
        return (day == null ? NONE : day).name();
    }

    /** The weekday of that name; an unknown or missing name is NONE. */
    public static AutoSyncDayOfWeek getAutoSyncDayOfWeek(String name)
    {
        for (AutoSyncDayOfWeek day : values())
        {
            if (day.name().equalsIgnoreCase(name))
            {
                return day;
            }
        }
        return NONE;
    }

    /** The day at that place of the day list (0 Sunday to 6 Saturday). */
    public static AutoSyncDayOfWeek generateAutoSyncDayOfWeekFromIndex(int index)
    {
        return index >= 0 && index < 7 ? values()[index + 1] : NONE;
    }
}
