package com.zenrivio.activation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The activation in progress: its mode (3: by an SMS sent back to the phone, loopback), the code
 * that SMS carries and the number it came from.
 */
public class ActivationManager {
    private static ActivationManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private ActivationManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }

    public static synchronized ActivationManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ActivationManager(context);
        }
        return sInstance;
    }

    public int getActivationMode() {
        return mPrefs.getInt("activation_mode", 0);
    }

    public String getActivationCode() {
        return mPrefs.getString("activation_code", "");
    }

    public void setActivationSender(String sender) {
        mPrefs.edit().putString("activation_sender", sender).apply();
    }
}
