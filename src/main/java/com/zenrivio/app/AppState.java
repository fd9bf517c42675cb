package com.zenrivio.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's kept state: the time its screens were last on show (0 when none has been).
 */
public class AppState {

    private final SharedPreferences mPrefs;

    public AppState(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    public long getTimestamp() {
        return mPrefs.getLong("timestamp", 0L);
    }
}
