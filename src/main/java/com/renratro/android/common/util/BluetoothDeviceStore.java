package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.util.userinfo.UserInfoStore;

/**
 * Holds who the commands of this run are for (the user info) and the context the handlers use.
 */
public final class BluetoothDeviceStore
{
    private static UserInfoStore userInfo;
    private static Context context;

    private BluetoothDeviceStore()
    {
    }

    public static synchronized void initialize(UserInfoStore info, Context ctx)
    {
        userInfo = info;
        context = ctx.getApplicationContext();
    }

}
