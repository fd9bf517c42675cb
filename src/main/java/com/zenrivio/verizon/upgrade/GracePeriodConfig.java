package com.zenrivio.verizon.upgrade;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * "grace.period.cfg": the state of the grace period after the move from the legacy package
 * (started, expired, the upgrade EULA accepted, the reminder days and the day last shown).
 */
public class GracePeriodConfig extends ContextPrefStorage {

    public static final String NAME = "grace.period.cfg";

    public GracePeriodConfig(Context context) {
        super(context, NAME);
    }

    /**
     * Records whether the upgrade EULA is accepted.
     */
    public static void setEnabled(Context context, boolean accepted) {
        ((ConfigFile) new ConfigStorage(context).getStorage(NAME)).edit()
                .putBoolean("upgrade_eula_accepted", accepted).commit();
    }

    /**
     * The days of the grace period on which a reminder is shown, in order.
     */
    public List<Integer> getNotificationDays() {
        List<Integer> days = new ArrayList<Integer>();
        for (String day : getString("grace_notification_days", "1,29,30").split(",")) {
            days.add(Integer.parseInt(day.trim()));
        }
        return days;
    }
}
