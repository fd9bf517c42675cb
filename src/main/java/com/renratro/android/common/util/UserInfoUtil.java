/*
 * Reads the account identifier, email and phone number from AppSettings and writes each one into
 * the given store exactly as it was read.
 */
package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.userinfo.UserInfoStore;

/**
 * Copies the account values of the settings into the UserInfoStore.
 */
public final class UserInfoUtil
{
    private UserInfoUtil()
    {
    }

    public static void populate(UserInfoStore store, Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        store.setAccountId(settings.getAccountIdentifier());
        store.setAccountEmail(settings.getEmail());
        store.setPhoneNumber(settings.getPhoneNumber());
    }
}
