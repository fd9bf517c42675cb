package com.zenrivio.verizon.mdn;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.verizon.license.AccountInfoChecker;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.AccountInfoSync;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Checks whether the phone number (MDN) changed since it was kept: the SIM's number is kept, and
 * the account of a changed number is synced again (when account sync is on), as the account's
 * services belong to the number.
 */
public class MdnChecker {
    private static final String TAG = "MdnChecker";
    private final Context context;

    public MdnChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** @param syncAlways sync the account even when the number did not change */
    public void runMdnCheck(boolean syncAlways) {
        VerizonSettings settings = VerizonSettings.getInstance(context);
        String stored = settings.getMdn();
        String current = MdnResolver.getMdn(context);
        boolean changed = !TextUtils.isEmpty(current) && !current.equals(stored);
        Logger.debug(TAG, "MDN changed = " + changed);
        if (changed) {
            settings.setMdn(current);
        }
        if ((changed || syncAlways) && ConfigManager.getInstance(context).isSyncAccountInfo()) {
            AccountInfoSync sync = new AccountInfoSync();
            sync.setCallback(new AccountInfoChecker(context));
            sync.execute(this);
        }
    }
}
