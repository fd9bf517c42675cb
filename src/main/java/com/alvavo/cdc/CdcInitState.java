/*
 * Holds CSP and console state in one private SharedPreferences file, read and written through a
 * single process-wide instance. Each shown setter stores its change with apply, and each getter
 * returns a default when its key is absent. The EULA check reads RegistrationStorage instead of
 * these preferences.
 */
package com.alvavo.cdc;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The CSP client's and the cross-device console's state: CSP client id and service discovery URLs,
 * getAppInfo retries left, console initialised, and the account values the console is set up with.
 * Nothing of CSP runs before the user accepts the EULA.
 */
public class CdcInitState {
    private static final String PREFS = "cdc.init_state";
    /**
     * Returned by getRetryCount until setRetryCount stores a value, so a fresh install starts with
     * 3 retries.
     */
    private static final int DEFAULT_RETRY_COUNT = 3;
    private static CdcInitState sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private CdcInitState(Context context) {
        // The application context is kept rather than the caller's, because this instance lives as
        // long as the process.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CdcInitState getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CdcInitState(context);
        }
        return sInstance;
    }

    public boolean isEulaAccepted() {
        return RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    public String getCspClientId() {
        // Gives an empty string, not null, when no id is stored yet.
        return mPrefs.getString("csp_client_id", "");
    }

    public String getClientId() {
        // Alias of getCspClientId; both read the same key.
        return getCspClientId();
    }

    public void setCspClientId(String id) {
        // apply writes to disk in the background, while a read right after it already sees the new
        // value.
        mPrefs.edit().putString("csp_client_id", id).apply();
    }

    public String getServiceDiscoveryUrls() {
        return mPrefs.getString("sd_urls", "");
    }

    public void setServiceDiscoveryUrls(String urls) {
        mPrefs.edit().putString("sd_urls", urls).apply();
    }

    public int getRetryCount() {
        return mPrefs.getInt("retry_count", DEFAULT_RETRY_COUNT);
    }

    public void setRetryCount(int count) {
        mPrefs.edit().putInt("retry_count", count).apply();
    }

    public boolean isInitialized() {
        // False until setCdcInitialized(true) is called.
        return mPrefs.getBoolean("cdc_initialized", false);
    }

    public void setCdcInitialized(boolean initialized) {
        mPrefs.edit().putBoolean("cdc_initialized", initialized).apply();
    }

    public String getMyAccountId() {
        return mPrefs.getString("my_account_id", "");
    }

    /**
     * Alias of getMyAccountId, reading the same key.
     */
    public String getAccountId() {
        return getMyAccountId();
    }

    public String getSubRefId() {
        return mPrefs.getString("sub_ref_id", "");
    }

    public String getProvisionId() {
        return mPrefs.getString("provision_id", "");
    }

    public String getProductKey() {
        return mPrefs.getString("product_key", "");
    }

    /**
     * Alias of getProductKey, reading the same key.
     */
    public String getPKey() {
        return getProductKey();
    }
}
