/*
 * Reacts to license changes by starting an account-info sync when configuration allows it,
 * scheduling notifications and applying notification settings for certain license types, then
 * refreshing partner settings and updating analytics. The object registers itself as a license
 * listener when it is constructed. Its other lifecycle hooks do nothing.
 */
package com.zenrivio.verizon.license;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.analytics.AnalyticsTracker;
import com.zenrivio.verizon.notifications.NotificationScheduler;
import com.zenrivio.verizon.notifications.NotificationSettings;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.AccountInfoSync;
import com.zenrivio.wsstorage.ConfigManager;

public class PartnerComponent implements ComponentLifecycle, LicenseListener {

    private	Context context = null;
    private AccountInfoSync accountSync;
    private static final String TAG = PartnerComponent.class.getSimpleName();


    /**
     * Each construction creates its own LicenseManager and adds this object to it as a listener.
     */
    public PartnerComponent(Context context, AttributeSet attrs) {
        this.context = context;
        LicenseManager lm = new LicenseManager(context);
        lm.addListener(this);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void reset() {

    }

    /**
     * The order is fixed: an optional account sync first, then license features, then the partner
     * settings refresh, and finally the analytics update.
     */
    @Override
    public void onLicenseChanged() {
        Logger.debug(TAG, "Inside onLicenseChanged");
        if (ConfigManager.getInstance(context).isSyncAccountInfo()) {
            Logger.debug(TAG, "VZT - syncAccountInfo call happens only for wireless");
            syncAccountInfo();
        }

        updateLicenseFeatures();
        refreshPartnerState();
        AnalyticsTracker.getInstance(context).update();
    }


    private void refreshPartnerState() {
        VerizonSettings.getInstance(context).refresh();
    }

    /**
     * One AccountInfoSync is created lazily and reused, so isSyncInProgress reflects any run
     * started by an earlier license change and no second run starts while one is in progress.
     */
    private void syncAccountInfo() {
        if (accountSync == null) {
            accountSync = new AccountInfoSync();
        }

        boolean isSyncing = accountSync.isSyncInProgress();
        Logger.debug(TAG, "Is account info sync already in progress: " + isSyncing);
        if (!isSyncing) {
            AccountInfoChecker accountInfoChecker = new AccountInfoChecker(context);
            boolean shouldSyncAccountInfo = accountInfoChecker.shouldSyncAccountInfo();
            Logger.debug(TAG, "Should sync account info: " + shouldSyncAccountInfo);
            if (shouldSyncAccountInfo) {
                // A fresh checker both decides whether to sync and serves as the callback and the
                // execute argument.
                accountSync.setCallback(accountInfoChecker);
                accountSync.execute((Object) accountInfoChecker);
            }
        }
    }

    private void updateLicenseFeatures() {
        int type = ConfigManager.getInstance(context).getLicenseTypeSafe();
        Logger.debug(TAG, "License type: " + type);
        // Only license types 1 and 3 schedule notifications and apply notification settings; any
        // other value leaves both untouched.
        if ((type == 1) || (type == 3)) {
            NotificationScheduler notificationScheduler = new NotificationScheduler(context);
            notificationScheduler.schedule();
            NotificationSettings notificationSettings = new NotificationSettings(context);
            notificationSettings.apply();
        }
    }

}
