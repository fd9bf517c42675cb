package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The branding the server assigned to this install (dynamic branding).
 */
public class DynamicBrandingManager {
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

    /** The assigned branding becomes the app's; done is run after, when given. */
    public void applyBranding(Runnable done) {
        com.ixsarix.dataStorage.DataStorage.getInstance(mContext).setBranding(getBrandingId());
        if (done != null) {
            done.run();
        }
    }
}
