package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.permission.reminders.ReminderNotification;
import com.zenrivio.power.BatteryLevelNotifier;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ContextChecker;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.reminder.BackupReminderHandler;
import com.ixsarix.backup.reminder.BackupReminderManager;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.core.services.ConnectivityChangeService;
import com.ixsarix.core.services.ServiceStarter;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.SnapshotUploader;
import com.ixsarix.notification.AlertNotifier;
import com.ixsarix.notification.NotificationSetup;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.AppInitializer;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Lifecycle component that also listens for network and license changes. Only the application
 * context is kept, so this long-lived object does not hold on to the Context that created it.
 */
public class WSComponent implements ComponentLifecycle, NetworkManager.NetworkObserver, LicenseListener {
    private final Context appContext;
    private DataStorage storage;

    public WSComponent(Context context, AttributeSet attrs){
        Logger.debug("WSComponent", "WSComponent");
        appContext = context.getApplicationContext();
        // The license manager is created only to register this listener, which is what triggers
        // onLicenseChanged.
        final LicenseManager lm = new LicenseManager(appContext);
        lm.addListener(this);
    }

    @Override
    public String getName() {
        return "ws";
    }

    @Override
    public void initialize() {
        Logger.debug("WSComponent", " initialize WSComponent");
        // storage must be set here, before the geofencing check and the pending-lock check below
        // read it.
        storage = DataStorage.getInstance(appContext);
        new NetworkChecker(appContext).register(NetworkManager.Constraint.Any, this);
        DataStorageInitializer.initialize(appContext);
        AppInitializer.initialize(appContext);
        CommonPhoneUtils.registerBatteryReceiver(appContext);

        // Location permission is requested only when geofencing is on in storage and the location
        // feature is enabled.
        boolean geoFencing = (storage.isGeoFencingEnabled() &&
                WSFeatureConfig.ETrack_Location.isEnabled(appContext));
        if (geoFencing) {
            PermissionRequester.requestLocationPermission(appContext);
        }

        //initialize the command processor.
        CommandExecutor.initialize(appContext);

        Logger.debug("WSComponent", "initialize set bg flag false first when app is created");
        // Reset on every initialize, so a fresh start is never left flagged as background.
        RegistrationStorage.getInstance(appContext).setBackgroundRegistration(false);

        boolean forceLangAndBranding = (true == ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING))?true:false;
        /**
         * Get Default Msisdn will return with cc code
         */
        if (true == forceLangAndBranding) {
            String lMSIDN = SettingsStore.getInstance(appContext).getMsisdn();
            Logger.debug("WSComponent", " populate default values lMSIDN : " + lMSIDN);
            // An empty stored MSISDN is filled once from the default; a non-empty one is kept as
            // is.
            if (true == TextUtils.isEmpty(lMSIDN))
            {
                lMSIDN = CommonPhoneUtils.getPhoneNumber(appContext);
                SettingsStore.getInstance(appContext).setMsisdn(lMSIDN);
            }
        }

        //initialize the device user information
        CommonPhoneUtils.initDeviceUserInfo(appContext);

        //scheduling the up sell notification process
        if (true == PreferenceReader.getBoolean(appContext, "user_registered") &&
                ConfigManager.getInstance(appContext)
                        .getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION) &&
                 false == ConfigManager.getInstance(appContext).isMssb()) {

            // Scheduled only for a registered user, with the uptrade config on and isMssb false.
            UpsellNotificationManager.getInstance(appContext)
                    .scheduleFirstUpsellNotification();
        }

        //Initialize subscription Manager
        SubscriptionCheck.schedule(appContext, false);

        //Initialize Remote Alert Service
        AlertNotifier.initialize(appContext);
        //Initialize tracking service
        NotificationSetup.initialize(appContext, "WSComponent");
        //initialize Pending Permissions  Reminders in Status Bar
        ReminderNotification.initialize(appContext);
        //initialize back up process
        initBackup();
        //RUN Lock to Phone if required.

        int simState = CommonPhoneUtils.getSimState(appContext);
        Logger.debug("WSComponent", "simState = " + simState);
        boolean mAlreadyLocked = false;

        // States 0 and 1 become 2 when lock-on-load applies and the phone is already locked. Any
        // other state passes through unchanged.
        if (simState == 0 || simState == 1) {
            // an already locked phone is handled like a SIM that requires a PIN
            if (shouldLockOnLoad()) {
                mAlreadyLocked = CommonPhoneUtils.isAlreadyLocked(appContext);
            }
            if (mAlreadyLocked) {
                simState = 2;
            }
        }


        // State 2 skips locking and only writes the marker. Any other state replays a pending
        // lock. If the SIM lock state is OFFLINE, the pending lock flags are cleared instead of
        // locking.
        if (simState != 2) {
            Logger.debug("WSComponent", "locking phone on component load");

            // check the saved lock marker
            if (storage.isLockPending()) {
                if (CommonPhoneUtils.getCurrentIMSIStateOnBoot(appContext, false, false) == CommonPhoneUtils.SimState.OFFLINE) {
                    storage.setLockFlags(false, false);
                } else {
                    CommandExecutor.lockPhone(appContext, true);
                }
            }
        } else {
            Logger.debug("WSComponent", "Sim state pin required and thus we are not locking in already lock case");
            // We need to put in marker even if did NOT lock
            SharedPreferences lsharedpreferences = appContext.getSharedPreferences("sim.file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = lsharedpreferences.edit();
            editor.putBoolean("already locked", true);
            // commit() writes synchronously, so the marker is stored before initialize moves on.
            editor.commit();
        }
        DynamicBrandingManager dBranding = new DynamicBrandingManager(appContext);
        String lBrandingId = ContextChecker.getBrandingId(appContext);
        // get the dynamic branding id from preferences
        String lCurrentDBrandingid = dBranding.getBrandingId();
        // The stored id is replaced when it is empty or differs from the fetched one. An empty
        // fetched id never replaces a non-empty stored id.
        boolean lFetchDynamicBranding = false;

        // in case the dynamic branding id is empty, we need to put the currently fetched branding Id from the content provider
        if (TextUtils.isEmpty(lCurrentDBrandingid)) {
            lFetchDynamicBranding = true;
        } else {
            // if the branding id field is not empty
            // check for if the one is not equal to the newly fetched one, we need to perform the branding update.
            if (!TextUtils.isEmpty(lBrandingId) && !lBrandingId.equals(lCurrentDBrandingid)) {
                lFetchDynamicBranding = true;
            }
        }
        // put the newly fetched dBranding id into preferences
        if (lFetchDynamicBranding) {
            dBranding.setBrandingId(ContextChecker.getBrandingId(appContext));
        }
        //Initializing Backup Reminder
        BackupReminderManager.getInstance(appContext).initialize();
        //Registering Observer to observe BR notifications
        BackupReminderManager.getInstance(appContext).registerObserver(new BackupReminderHandler(appContext));
        new BackupReminderHandler(appContext).updateReminderSchedule();
        // Runs last, after every initializer above has been called.
        new ServiceStarter(appContext).start();
    }

    @Override
    public void reset() {
        // Clears the permission requester state and the ws config store.
        PermissionRequester.resetPermissionState(appContext);
        //Remove references to ws cfg file
        WSConfigStore.clear(appContext);
    }

    @Override
    public void onNetworkAvailable() {
        // Availability is checked again here. When it reports no network, only the charging check
        // below runs.
        boolean noNetwork = !NetworkUtils.isNetworkAvailable(appContext);
        // A null receiver returns the last sticky battery intent without registering anything. The
        // result can be null.
        Intent intent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            // -1 stands for a missing extra and never equals BATTERY_STATUS_CHARGING.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (BatteryManager.BATTERY_STATUS_CHARGING == status) {
                //Notify that the device is charging.
                BatteryLevelNotifier.onCharging(appContext);
            }
        }
        if (!noNetwork) {
            if (DataStorage.getInstance(appContext).isLockActive() && WSFeatureConfig.EMugshot.isEnabled(appContext)) {
                Logger.debug("WSComponent", "Upload pending snapshot if any");
                SnapshotUploader.upload(appContext);
            }
            appContext.startService(QuaveVexIntents.CONNECTIVITY_CHANGE.getIntentObj(appContext).
                    setClass(appContext, ConnectivityChangeService.class));
            // boot_received is cleared only when no lock is active; while a lock is active it is
            // left untouched.
            if (!DataStorage.getInstance(appContext).isLockActive()) {
                DataStorage.getInstance(appContext).putBoolean("boot_received", false);
            }
        }
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onLicenseChanged() {
        // The threshold defaults to 1 when the ws config has no device_found_share_threshold.
        ShareManager.getInstance(appContext).setThreshold("device_found_share",
                WSConfigStore.getInt(appContext,
                        "device_found_share_threshold", 1));
    }

    private void initBackup() {
        BaseBackup.updateBackupFlags(appContext);
    }

    /**
     * True only when the platform supports lock on load and storage has not disabled it.
     */
    private boolean shouldLockOnLoad() {
        boolean shouldLock = false;
        if (CommonPhoneUtils.isLockOnLoadSupported())
        {
            shouldLock = !DataStorage.getInstance(appContext).isLockOnLoadDisabled();
        }
        return shouldLock;

    }

}
