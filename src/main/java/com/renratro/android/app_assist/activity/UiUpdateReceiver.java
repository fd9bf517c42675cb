package com.renratro.android.app_assist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the catalog changed, the apps list binds its apps again.
 */
public class UiUpdateReceiver extends BroadcastReceiver
{
    private final PrivacyAppsListActivity activity;

    public UiUpdateReceiver(PrivacyAppsListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.handler.sendEmptyMessage(1523);
    }
}
