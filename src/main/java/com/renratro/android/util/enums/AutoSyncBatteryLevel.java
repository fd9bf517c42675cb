package com.renratro.android.util.enums;

/**
 * The lowest battery level (percent) at which the automatic backup still runs.
 */
public enum AutoSyncBatteryLevel
{
    NONE(0), TEN(10), FIFTEEN(15), TWENTY(20);

    private final int percent;

    AutoSyncBatteryLevel(int percent)
    {
        this.percent = percent;
    }

    public static int getIntValue(AutoSyncBatteryLevel level)
    {
        return level == null ? 0 : level.percent;
    }
}
