package com.zenrivio.verizon.license;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * Hears the account sync's answer: a successful one may change what the licence gives, so the
 * licence's listeners re-check it.
 */
public class AccountInfoChecker {
    private static final String TAG = "AccountInfoChecker";
    private final Context mContext;

    public AccountInfoChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The sync posts the stored phone number, so it is worth running once one is known and its
     * account was not synced yet (a sync's success itself is told to the licence listeners).
     */
    public boolean shouldSyncAccountInfo() {
        VerizonSettings settings = VerizonSettings.getInstance(mContext);
        return !TextUtils.isEmpty(settings.getMdn()) && !settings.getMdn().equals(settings.getAccountSyncedMdn());
    }

    public void onSuccess(Object src, AbstractBaseResponse responseObject) {
        VerizonSettings settings = VerizonSettings.getInstance(mContext);
        settings.setAccountSyncedMdn(settings.getMdn());
        LicenseManager.notifyLicenseChanged(mContext);
    }

    public void onFailure(Object src, AbstractBaseResponse responseObject) {
        Logger.debug(TAG, "account sync failed: " + responseObject);
    }
}
