/*
 * Keeps the launcher-icon badge in step with the notification center, and hides or restores
 * notifications when the device-status preference changes. initialize() loads the notification
 * center and resolves the launcher activity. When the badge capability is supported, it also
 * listens to the global.misc config file and schedules a first refresh. Every trigger (config
 * change, license change, notification-center update) goes through refreshBadge(), which posts
 * this object as a Runnable on the background handler. run() then recomputes the count and,
 * following the ntf_badge setting, attaches or detaches the license and notification-center
 * observers.
 */
package com.zenrivio.notificationtray;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.StorageItem;
import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.Observable;
import java.util.Observer;

public class NotificationComponent implements ComponentLifecycle, ConfigFile.Listener, LicenseListener, Runnable,
        Observer {
    /**
     * Application context, so the component never holds on to the Activity or Service that created
     * it.
     */
    private final Context context;
    /**
     * Background handler on which run() executes, so badge recomputation happens there rather than
     * on the caller's thread.
     */
    private final Handler handler;
    /**
     * Class name of this package's launcher activity, or null if none resolved; the badge count is
     * set against it.
     */
    private String launcherActivity = null;
    private boolean badgeEnabled = false;
    /**
     * True while this object is registered with the license manager and the notification center;
     * it keeps registration and unregistration from running twice.
     */
    private boolean observingStatus = false;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly; without
     * this reference the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

    public NotificationComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
        this.handler = BackgroundExecutor.getHandler();
    }

    @Override
    public void initialize() {
        NotificationCenter.getInstance(context).load();

        launcherActivity = findLauncherActivity();
        // Without a launcher activity there is nothing to badge, so no config listener is added
        // and no refresh is scheduled.
        if (launcherActivity != null) {
            CapabilityManager capabilityManager = new CapabilityManager(context);
            Capability cap = capabilityManager.getCapability("mfe:badge");
            if ((cap != null) && (cap instanceof BadgeCapability)) {
                badgeEnabled = cap.isSupported();
                
                if (badgeEnabled) {
                    // Any key change in global.misc, not just ntf_badge, reaches onStorageChanged
                    // and so causes a recount.
                    StorageItem item = (new ConfigStorage(context)).getStorage("global.misc");
                    if ((item != null) && (item instanceof ConfigFile)) {
                        ((ConfigFile)item).addListener(this);
                    }
                    refreshBadge();
                }
            }
        }

        // Runs whether or not badges are supported or a launcher activity was found.
        registerPreferenceListener();
    }

    @Override
    public void reset() {
        NotificationCenter.getInstance(context).load();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onStorageChanged(ConfigFile store, String key) {
        refreshBadge();
    }

    @Override
    public void onLicenseChanged() {
        refreshBadge();
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        refreshBadge();
    }

    /**
     * Recomputes the badge on the handler thread. Example: with ntf_badge on, a nonzero license
     * type and 4 notifications, the badge is set to 4; with ntf_badge off or license type 0, it is
     * set to 0. Observers are attached only on the enabled path, so later license or notification
     * changes refresh the badge only while the setting is on.
     */
    @Override
    public void run() {
        CapabilityManager capabilityManager = new CapabilityManager(context);
        Capability cap = capabilityManager.getCapability("mfe:badge");
        if ((cap != null) && (cap instanceof BadgeCapability)) {
            int count = 0;

            if (isBadgeEnabled(context)) {
                registerObservers();
                
                LicenseManager licenseManager = new LicenseManager(context);
                if (licenseManager.getLicenseType() != 0) {
                    count = NotificationCenter.getInstance(context).getNotifications().length;
                }
            } else {
                unregisterObservers();
            }
            ((BadgeCapability)cap).setBadge(launcherActivity, count);
        }
    }
    
    /**
     * Removing any pending post before posting again makes a burst of triggers collapse into a
     * single run() on the handler.
     */
    private final void refreshBadge() {
        handler.removeCallbacks(this);
        handler.post(this);
    }
    
    private final void registerObservers() {
        if (!observingStatus) {
            observingStatus = true;
            LicenseManager licenseManager = new LicenseManager(context);
            licenseManager.addListener(this);
            NotificationCenter.getInstance(context).addObserver(this);
        }
    }
    
    private final void unregisterObservers() {
        if (observingStatus) {
            observingStatus = false;
            LicenseManager licenseManager = new LicenseManager(context);
            licenseManager.removeListener(this);
            NotificationCenter.getInstance(context).deleteObserver(this);
        }
    }
    
    /**
     * Resolves the MAIN/LAUNCHER activity limited to this package, and returns null when the
     * package declares none.
     */
    private final String findLauncherActivity() {
        String className = null;

        PackageManager packMgmr = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(context.getPackageName());

        ResolveInfo info = packMgmr.resolveActivity(mainIntent, 0);
        if (info != null) {
            className = info.activityInfo.name;
        }
        return className;
    }

    /**
     * Reads ntf_badge from global.misc and defaults to true when the key is absent; returns false
     * when that storage is missing or is not a ConfigFile.
     */
    public static final boolean isBadgeEnabled(Context context) {
        StorageItem item = (new ConfigStorage(context)).getStorage("global.misc");
        if ((item != null) && (item instanceof ConfigFile)) {
            return ((ConfigFile)item).getBoolean("ntf_badge", true);
        }
        return false;
    }

    @Override
    public String getName() {
        return "notification";
    }

    private void registerPreferenceListener () {
        // Reusing one listener instance means repeated initialize() calls register the same object
        // again instead of adding a second listener.
        if (preferenceListener == null) {
            preferenceListener = new DeviceStatusListener(context);
        }

            SharedPreferences preferences = context.getSharedPreferences(
                    "QuaveVexAppConfig", Context.MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

    }

    /**
     * Static nested class, so it holds no reference to the enclosing component, only the
     * application context.
     */
    private static class DeviceStatusListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Context context;

        public DeviceStatusListener(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Preference callbacks arrive on the main thread, so the notification update is handed to
         * BackgroundExecutor. It runs only when device status is enabled and the changed key is
         * DEVICE_STATUS.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean used = SettingsStore.getInstance(context).isDeviceStatusEnabled();

            if (used && "DEVICE_STATUS".equals(key)) {
                BackgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        updateNotificationsVisibility();
                    }
                });
            }
        }

        private void updateNotificationsVisibility() {
            if (Logger.isLoggable("DeviceStatusMonitor", 3)) {
                Logger.debug("DeviceStatusMonitor", "Device status changed, updateNotificationsVisibility");
            }

            SettingsStore settingsStore = SettingsStore.getInstance(context);
            boolean showAll = settingsStore.isDeviceStatusAlert();

            NotificationCenter nc = NotificationCenter.getInstance(context);
            // When alerts are not shown, each notification whose priority is at least the severe
            // quota is removed. For example, with a quota of 3, entries of priority 1, 3 and 5
            // leave only the priority-1 entry. Otherwise restoreAll brings the removed ones back.
            if (!showAll) {
                int minLevel = nc.getSevereQuota();
                for (NotificationEntry entry : nc.getNotifications()) {
                    if (entry.priority >= minLevel) {
                        nc.remove(entry);
                    }
                }
            } else {
                nc.restoreAll();
            }
        }
    }

}
