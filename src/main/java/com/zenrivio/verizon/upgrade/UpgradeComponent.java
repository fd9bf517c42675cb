/*
 * Decides at component initialization whether an install under the legacy package name enters the
 * upgrade grace period, and starts related upkeep. shouldStartGracePeriod checks activation
 * through MdnResolver only when the package matches and none of the accepted, expired or started
 * flags is set in grace.period.cfg. When it returns true, startGracePeriod marks the period
 * started if GracePeriodManager finds the install eligible. checkGracePeriodStartDate then
 * refreshes the MDN if a launch is required and no start date is stored. Reporting, OOBE sync and
 * blocked Wi‑Fi cleanup are posted to BackgroundExecutor, while the OOBE registration flow starts
 * on the calling thread.
 */
package com.zenrivio.verizon.upgrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.migration.GracePeriodManager;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.verizon.analytics.GracePeriodNotificationTracker;
import com.zenrivio.verizon.notifications.MigrationEULANotificationManager;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.wifi.ui.BlockedWifiCleaner;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.verizonoobe.stub.registration.OobeRegistrationFlow;

public class UpgradeComponent implements ComponentLifecycle {

    /**
     * The application context is kept rather than the passed one, because it is captured by the
     * runnables posted to BackgroundExecutor and must outlive any short-lived context.
     */
    private Context appContext;

    public UpgradeComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void initialize() {
        // checkGracePeriodStartDate runs whenever shouldStartGracePeriod is true, even if
        // startGracePeriod found the install ineligible and wrote nothing.
        if (shouldStartGracePeriod()) {
            startGracePeriod();
            checkGracePeriodStartDate();
        }
        // These four steps run on every initialize. The first three only post work, so they may
        // finish after initialize returns, while startOobeSetup runs synchronously.
        reportGracePeriodInfo();
        syncOobeState();
        removeBlockedWifiEntries();
        startOobeSetup();
    }

    private void startOobeSetup() {
        OobeRegistrationFlow oobeRegistrationFlow = new OobeRegistrationFlow(appContext);
        oobeRegistrationFlow.start();
    }

    private void removeBlockedWifiEntries() {
//        Start in the background thread
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("UpgradeComponent", "deleteBlockListedWiFiFromDB");
                BlockedWifiCleaner wifiCleaner = new BlockedWifiCleaner(appContext);
                wifiCleaner.clean();
            }
        });
    }

    private void checkGracePeriodStartDate() {
        // TextUtils.isEmpty treats both null and "" as a missing date, and either case triggers an
        // MDN refresh; a stored date leaves the MDN untouched.
        if (LaunchIntents.isLaunchRequired(appContext)) {
            VerizonSettings verizonSettings = VerizonSettings.getInstance(appContext);
            String gracePeriodDate = verizonSettings.getGracePeriodStartDate();
            Logger.debug("UpgradeComponent", "gracePeriodStartDate : " + gracePeriodDate);
            if (TextUtils.isEmpty(gracePeriodDate)) {
                MdnResolver.refreshMdn(appContext);
            }
        }
    }

    private void syncOobeState() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                VerizonSettings settings = VerizonSettings.getInstance(appContext);
                // The retry flag is computed and stored on the background thread before OOBE sync
                // is considered.
                settings.setRetryExhausted(isRetryCountExhausted());

                OobeManager oobeManager = OobeManager.getInstance(appContext);
                if (oobeManager.needsSync()) oobeManager.sync();
            }
        });
    }

    /**
     * Returns true only when a retry counter exists and its value is zero or less. For example, a
     * counter of 0 gives true, a counter of 3 gives false, and no counter gives false. If
     * hasRetryCounter is true but "OOBE_RETRY_COUNT" is absent, the default of 0 also gives true.
     */
    private boolean isRetryCountExhausted() {
        VerizonSettings settings = VerizonSettings.getInstance(appContext);
        boolean retryExausted = false;
        if (settings.hasRetryCounter()) {
            long retryCounter = settings.getLong("OOBE_RETRY_COUNT", 0L);
            Logger.debug("UpgradeComponent", "retry counter : " + retryCounter);
            retryExausted = retryCounter <= 0;
        }
        Logger.debug("UpgradeComponent", "retryExausted : " + retryExausted);
        return retryExausted;
    }

    private void reportGracePeriodInfo() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("UpgradeComponent", "Report grace period info");
                VerizonSettings settings = VerizonSettings.getInstance(appContext);
                // The last report time is stamped on every initialize, before reportIfNeeded runs
                // and whether or not the tracker sends anything.
                settings.setLastReportTime(MdnResolver.getCurrentTime());
                GracePeriodNotificationTracker appInventoryReporter = new GracePeriodNotificationTracker(appContext);
                appInventoryReporter.reportIfNeeded();
            }
        });
    }

    private void startGracePeriod() {
        final GracePeriodManager gracePeriodManager = GracePeriodManager.getInstance(appContext);
        // An ineligible install gets no started flag, no EULA reminders and no analytics event, so
        // shouldStartGracePeriod will again query activation on the next initialize.
        if (gracePeriodManager.isEligible()) {
            if (Logger.isLoggable("UpgradeComponent", Log.DEBUG)) {
                Logger.debug("UpgradeComponent", "Grace period started!");
            }
            ConfigStorage storage = new ConfigStorage(appContext);
            ConfigFile prop = (ConfigFile) storage.getStorage("grace.period.cfg");
            // Once this flag is set, later shouldStartGracePeriod calls return false without
            // checking activation.
            prop.edit().putBoolean("grace_period_started", true).commit();
            new MigrationEULANotificationManager(appContext).scheduleEulaReminders();
            AnalyticsEvents.trackEvent(appContext, VZGAEvent.GRACE_PERIOD_STARTED);
        }
    }

    /**
     * The result is true only for the legacy package with all three flags false and MdnResolver
     * reporting the device activated. Any set flag, including grace_period_expired written by the
     * expiry reminder, gives false without an activation query.
     */
    private boolean shouldStartGracePeriod() {
        String legacyPackage = "com.renratro.android.verizon.vms";
        final String packageName = appContext.getPackageName();
        boolean isLegacyPackageName = legacyPackage.equals(packageName);
        if (Logger.isLoggable("UpgradeComponent", Log.DEBUG)) {
            Logger.debug("UpgradeComponent", "isLegacyPackageName = " + isLegacyPackageName);
        }
        boolean isActivated = false;
        if (isLegacyPackageName) {
            ConfigStorage storage = new ConfigStorage(appContext);
            ConfigFile prop = (ConfigFile) storage.getStorage("grace.period.cfg");
            boolean isUpgradeEULAAccepted = prop.getBoolean("upgrade_eula_accepted", false);
            boolean isGracePeriodExpired = prop.getBoolean("grace_period_expired", false);
            boolean isGracePeriodStarted = prop.getBoolean("grace_period_started", false);
            if (Logger.isLoggable("UpgradeComponent", Log.DEBUG)) {
                Logger.debug("UpgradeComponent", "\nisUpgradeEULAAccepted = " + isUpgradeEULAAccepted
                        + "\nisGracePeriodStarted = " + isGracePeriodStarted
                        + "\nisGracePeriodExpired = " + isGracePeriodExpired);
            }

            if (!isUpgradeEULAAccepted && !isGracePeriodExpired && !isGracePeriodStarted) {
                isActivated = MdnResolver.isActivated(appContext);
                if (Logger.isLoggable("UpgradeComponent", Log.DEBUG)) {
                    Logger.debug("UpgradeComponent", "isActivated = " + isActivated);
                }
            }
        }
        Logger.debug("UpgradeComponent", "needStart : " + isActivated);
        return isActivated;
    }

    @Override
    public void reset() {

    }

    @Override
    public void onLowMemory() {

    }
}
