/*
 * Broadcast receiver whose onReceive does nothing, so every broadcast it receives is ignored.
 */
package com.renratro.android.app.settingsprovider.syncable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoSyncablePrefsRetryReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
    }
}
