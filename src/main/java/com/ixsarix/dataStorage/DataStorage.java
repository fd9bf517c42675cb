package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The anti-theft data of the app, kept in the "ws.data" preferences.
 */
public class DataStorage {
    private static DataStorage sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private DataStorage(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("ws.data", Context.MODE_PRIVATE);
    }

    public static synchronized DataStorage getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DataStorage(context);
        }
        return sInstance;
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public boolean isActivated() {
        return getBoolean("activated", false);
    }

    public void setActivated(boolean activated) {
        putBoolean("activated", activated);
    }

    public boolean isEulaAccepted() {
        return getBoolean("eula_accepted", false);
    }

    /**
     * The app's name as branded; the label of the application when no branding set one.
     */
    public String getAppName() {
        String name = getString("app_name", null);
        return null != name ? name : String.valueOf(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
    }

    public String getProductName() {
        return getString("product_name", getAppName());
    }

    public String getAppTitle() {
        return getString("app_title", getAppName());
    }

    public long getLicenseStartTime() {
        return getLong("license_start_time", 0);
    }

    public String getUserName() {
        return getString("user_name", "");
    }

    public String getUserEmail() {
        return getString("user_email", "");
    }
}
