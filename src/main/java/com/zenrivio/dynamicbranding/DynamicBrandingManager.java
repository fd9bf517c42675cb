package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The branding the server assigned to this install (dynamic branding).
 */
public class DynamicBrandingManager implements BrandingManager {
    private static final String PREFS = "dynamic_branding";
    private static final String KEY_BRANDING_ID = "branding_id";
    private static final String KEY_BRANDING_STATE = "branding_state";

    private final SharedPreferences mPrefs;
    private final Context mContext;

    public DynamicBrandingManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getBrandingId() {
        return mPrefs.getString(KEY_BRANDING_ID, null);
    }

    /** The state of a branding change: 0 when none is pending. */
    public int getBrandingState() {
        return mPrefs.getInt(KEY_BRANDING_STATE, 0);
    }

    public void setBrandingId(String brandingId) {
        mPrefs.edit().putString(KEY_BRANDING_ID, brandingId).apply();
    }

    private static final java.util.List<DynamicBrandingListener> sListeners =
            new java.util.concurrent.CopyOnWriteArrayList<DynamicBrandingListener>();

    /** A branding upgrade is pending (set when the server assigns a new branding): 1, else 0. */
    @Override
    public int getUpgradeState() {
        return mPrefs.getInt("upgrade_state", 0);
    }

    /**
     * Runs the pending branding upgrade: the assigned branding is applied and the listeners hear
     * the result (0).
     */
    @Override
    public void start(DynamicBrandingListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
        applyBranding(new Runnable() {
            @Override
            public void run() {
                mPrefs.edit().putInt("upgrade_state", 0).apply();
                for (DynamicBrandingListener l : sListeners) {
                    l.onResult(0);
                }
            }
        });
    }

    @Override
    public void removeListener(DynamicBrandingListener listener) {
        sListeners.remove(listener);
    }

    /** The assigned branding becomes the app's; done is run after, when given. */
    public void applyBranding(Runnable done) {
        com.ixsarix.dataStorage.DataStorage.getInstance(mContext).setBranding(getBrandingId());
        if (done != null) {
            done.run();
        }
    }
}
