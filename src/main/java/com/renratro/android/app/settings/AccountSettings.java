package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account's plan settings that the server sets.
 */
public class AccountSettings
{
    private final SharedPreferences prefs;

    private AccountSettings(Context context)
    {
        prefs = context.getApplicationContext().getSharedPreferences("account_settings", Context.MODE_PRIVATE);
    }

    public static AccountSettings getInstance(Context context)
    {
        return new AccountSettings(context);
    }

    /** The plan wipes only contacts, SD card, SMS, calendar and call history (not the media). */
    public boolean isRestrictedWipe()
    {
        return prefs.getBoolean("restricted_wipe", false);
    }
}
