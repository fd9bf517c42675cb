package com.renratro.android.util.enums;

/**
 * The day of a monthly backup; exchanged with the server as the day number ("0" for none).
 */
public enum AutoSyncDayOfMonth
{
    NONE, DAY_1, DAY_2, DAY_3, DAY_4, DAY_5, DAY_6, DAY_7, DAY_8, DAY_9, DAY_10, DAY_11, DAY_12, DAY_13, DAY_14,
    DAY_15, DAY_16, DAY_17, DAY_18, DAY_19, DAY_20, DAY_21, DAY_22, DAY_23, DAY_24, DAY_25, DAY_26, DAY_27, DAY_28,
    DAY_29, DAY_30, DAY_31;

    public static String getAutoSyncDayOfMonth(AutoSyncDayOfMonth day)
    {
        return String.valueOf((day == null ? NONE : day).ordinal());
    }

    /** The day of that number; anything else is NONE. */
    public static AutoSyncDayOfMonth getAutoSyncDayOfMonth(String number)
    {
        try
        {
            int day = Integer.parseInt(number.trim());
            return day > 0 && day < values().length ? values()[day] : NONE;
        }
        catch (RuntimeException e)
        {
            return NONE;
        }
    }
}
