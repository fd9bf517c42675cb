package com.renratro.android.mts.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renratro.android.app.settings.SettingsKeys;

/**
 * The support call: whether the device's settings snapshot goes with it, and placing it.
 */
public final class AccountUtil
{
    private static final String SNAPSHOT_SETTING = "mts-settings-snapshot-prompt";

    private AccountUtil()
    {
    }

    /** The setting that says whether to ask before each support call. */
    public static String getSnapshotSetting()
    {
        return SNAPSHOT_SETTING;
    }

    public static void setSnapshotSetting(Context context, String setting, boolean value)
    {
        SettingsKeys.getInstance(context).setBoolean(setting, value);
    }

    /** Calls the support number; with data, the call is marked to carry the settings snapshot. */
    public static void placeCall(Activity activity, boolean withData, String number)
    {
        SettingsKeys.getInstance(activity).setBoolean("mts-call-with-data", withData);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(call);
    }
}
