package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivio.android.logging.Logger;

import java.util.Calendar;

public class TimeChangedReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "intent action: " + intent.getAction());

        long disableActualTime = getPrefLong(context, "actual_disable_time", 0);

        // Acts only when a positive disable time is stored. The stored time is moved to now on a
        // time, date or timezone change.
        if(disableActualTime > 0 && (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_DATE_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))) {
            Logger.debug(TAG, "Updating disable time to now due to: "+intent.getAction());
            // Stored in seconds, e.g. 90500 ms gives 90.
            setPrefLong(context, "actual_disable_time", Calendar.getInstance().getTimeInMillis() / 1000L);
            Logger.debug(TAG, "Updated disable time to now.");
        }
    }

    private void setPrefLong(Context context, String prefKey, long prefValue) {
        // Both helpers use the "pin_pref" file with mode 0, so reads see what setPrefLong
        // committed.
        SharedPreferences settings = context.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(prefKey, prefValue);
        editor.commit();
    }

    private long getPrefLong(Context context, String prefKey, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        return settings.getLong(prefKey, defaultValue);
    }
}
