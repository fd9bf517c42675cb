package com.renratro.android.common.util;

import com.renratro.android.util.enums.AutoSyncBatteryLevel;

/**
 * The conditions a sync started by the user needs.
 */
public final class SyncConditionUtil
{
    private SyncConditionUtil()
    {
    }

    /**
     * The battery level (percent) a sync of those kinds needs to start without asking: photos and
     * videos need more than contacts alone; nothing to sync needs none.
     */
    public static int getRequiredBatteryLevel(boolean contacts, boolean photos, boolean videos)
    {
        if (photos || videos)
        {
            return AutoSyncBatteryLevel.getIntValue(AutoSyncBatteryLevel.TWENTY);
        }
        return contacts ? AutoSyncBatteryLevel.getIntValue(AutoSyncBatteryLevel.TEN) : 0;
    }
}
