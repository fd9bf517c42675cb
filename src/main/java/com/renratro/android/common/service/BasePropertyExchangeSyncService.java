package com.renratro.android.common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.prefs.PssSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.application.BaseApplication;
import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.listeners.SupportNumberUpdateListener;
import com.renratro.android.common.receiver.NetworkAvailableReceiver;
import com.renratro.android.common.service.beans.AckBean;
import com.renratro.android.common.service.beans.GlobalLocationSyncService;
import com.renratro.android.common.service.beans.LocateResultBean;
import com.renratro.android.common.service.beans.SafeBrowsingService;
import com.renratro.android.common.service.beans.ServerActionBean;
import com.renratro.android.common.util.AckUtil;
import com.renratro.android.common.util.UserInfoUtil;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.common.util.DeviceStateUtils;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.GlobalLocationUtil;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.common.util.SessionUtil;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.root.RootChecker;
import com.renratro.android.servicecommon.ama.exception.AmaException;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.servicecommon.ama.service.error.ServiceErrorCause;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.enums.AutoSyncBatteryLevel;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.enums.AutoSyncDayOfMonth;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.exception.ServerUnavailableException;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.userinfo.UserInfoStore;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ServiceUtil;
import com.renratro.psscore.utils.ConfigurationManager;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Service that sends the device property bundle to the server on each start. It applies the
 * returned settings after a full sync and routes failures by operation code. Subclasses supply the
 * scan schedule calculation and the sync-state hooks.
 */
public abstract class BasePropertyExchangeSyncService extends Service {

    private boolean propertyExchangeOnly;
    private Context appContext;
    protected AppSettings settings;
    protected FeatureChecker features;
    protected boolean notifyEnabled;
    protected boolean syncEnabled;
    protected boolean autoSyncEnabled;
    protected SupportNumberUpdateListener numberUpdateListener;
    private String lastAccountId;
    private String lastSimSerial;
    private static final Logger log = LoggerFactory.getLogger(BasePropertyExchangeSyncService.class);
    /**
     * Preference keys copied into the bundle. "security_trayicon" appears twice and produces a
     * single map entry.
     */
    public static final String[] SYNC_PREF_KEYS = {"LOCATIONCHECK_ON", "GPS_INTERVAL", "GPS_BATTERY", "INSTALLED_USER", "CURRENT_LOCKSTATUS",
            "DATA_WIPED", "AUTOBACKUP_FREQUENCY", "AUTOBACKUP_DAY", "AUTOBACKUP_MINIMUM_BATTERY_LEVEL", "AUTOBACKUP_CONTACTS", "AUTOBACKUP_PICTURES", "AUTOBACKUP_VIDEOS", "AUTOBACKUP_WIFI",
            "AUTOBACKUP_CARRIER", "ANDROID_DEVICE_ADMIN", "security_cloudav", "security_trayicon", "security_scan_nextscan", "security_scan_realtime",
            "security_scan_if_media_changed", "security_scan_dayofweek", "security_scan_frequency", "security_scan_timeofday", "security_trayicon", "security_safe_browser", "mts-filescan-fingerprint", "HandshakeToken"};

    /**
     * Handles pending acknowledgements and deactivates sync.
     */
    protected void refreshSyncState() {
        // Pending actions are processed before the hooks turn sync and auto sync off.
        AckUtil.processPendingActions(getApplicationContext());
        onSyncStateChanged(false);
        setAutoSyncActive(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        settings = AppSettings.getInstance(appContext);
        // Created here because onDestroy reads it without a null check.
        features = new FeatureChecker((appContext));
        if (features.isSupportNumberEnabled()) {
            numberUpdateListener = new SupportNumberUpdateListener(getApplicationContext());
            numberUpdateListener.register();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (features.isSupportNumberEnabled() && numberUpdateListener != null) {
            numberUpdateListener.unregister();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent keeps the previous value of propertyExchangeOnly.
        if (intent != null) {
            propertyExchangeOnly = intent.getBooleanExtra("com.renratro.android.extra.property.exchange.only", false);
        }
        // Each start runs its own task off the main thread, and each task calls stopSelf when
        // done.
        new PropertyExchangeTask().execute();
        // If the process is killed before stopSelf, the system restarts the service with the same
        // intent, so propertyExchangeOnly is read again from it.
        return START_REDELIVER_INTENT;
    }

    /**
     * Called only when the saved scan frequency, day or time differs from the current one.
     */
    protected abstract Date calculateSyncDate(AutoSyncFrequency frequency, AutoSyncDayOfWeek dayOfWeek, AutoSyncTimeOfDay timeOfDay);

    /**
     * Called with true when PSS reports are enabled for the first time.
     */
    protected void onPreferencesSaved(final boolean successfullSave) {

    }

    public void applyLocalSettings() {
        final AppSettings appPrefs = AppSettings.getInstance(getApplicationContext());
        DeviceUtil.applyRegistrationState(getApplicationContext(), appPrefs.getRegistrationState());

        // Push registration, sync keys, device checks and the session are set up only for a
        // registered device outside partial sync mode.
        boolean autoSyncRunning = appPrefs.isRegistered() && !DeviceUtil.isPartialUser(appContext);
        if (autoSyncRunning) {
            DeviceUtil.registerPush(getApplicationContext(),
                    appPrefs.getGcmSenderId(),
                    appPrefs.getDeviceId());
            // autoSyncRunning is always true here, so the stored flag is "true".
            DeviceUtil.setRegisteredFlag(getApplicationContext(), String.valueOf(autoSyncRunning));
            DeviceUtil.setSubscriberId(getApplicationContext(), appPrefs.getSubscriberId());
            DeviceUtil.storeSyncKeys(appContext, getSyncKeys());
            DeviceUtil.updateDeviceInfo(appContext);
            DeviceStateUtils.updateState(getApplicationContext());
            DeviceUtil.scheduleChecks(getApplicationContext());
            SessionUtil.startSession(getApplicationContext());
        }
    }

    /**
     * Whether the GPS interval exchanged with the server is in minutes while the local value is in seconds.
     */
    protected boolean isGpsIntervalInMinutes() {
        // With true, GPS_INTERVAL is divided by 60 when sent and multiplied by 60 when received. A
        // local 300 goes out as "5", and "5" comes back as 300.
        return true;
    }

    /**
     * Null means no extra parameters are passed to sendClientProperties.
     */
    public HashMap<String, String> getExtraSyncParams() {
        // return additional data here
        // if no such data, return null
        return null;
    }

    public void onPropertiesSent() {
        // can optionally do some actions
    }

    /**
     * If the phone number has changed, sync shouldn't continue.
     */
    public void checkPhoneNumberChange() {
        // showError also turns sync off through refreshSyncState before onSyncFailed runs.
        if (ActionCounter.hasPhoneNumberChanged(getApplicationContext(), settings.getMdn(), settings.getDeviceState())) {
            showError(appContext.getString(ResourceIds.Str.error_mdn_change));
            onSyncFailed();
        }
    }

    /**
     * Whether to activate/deactivate local location settings.
     */
    protected abstract void setAutoSyncActive(final boolean activate);

    protected abstract void onSyncStateChanged(final boolean syncEnabled);

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public void retrySync() {
        startAckService();
        restartSelf();
    }

    /**
     * Unlike retrySync, this also restarts the property service before the ack service.
     */
    public void restartSync() {
        startPropertyService();
        startAckService();
        restartSelf();
    }

    public void onSyncSkipped() {
    }

    /**
     * Logs the error; on a network error waits for the network to come back or schedules a retry.
     */
    public void handleSyncError(final AmaException e) {
        log.error("message[" + e.getServerMessage() + "], code[" + e.getServerCode() + "]", e);
        // Operation -1 is treated as a network failure. With a network receiver registered,
        // pending action 16 is recorded and the receiver is enabled. Without one, a retry is
        // scheduled with 60 and the current propertyExchangeOnly flag, so it repeats the same
        // mode. Other operations are only logged.
        if (e.getOperation() == -1) {
            Class<?> networkReceiver = ServiceLocator.getInstance().lookupClass(NetworkAvailableReceiver.class);
            if (networkReceiver != null) {
                AppSettings.getInstance(appContext).addNetworkPendingAction(16);
                ActionCounter.enableComponent(appContext, networkReceiver.getName());
            } else {
                AckUtil.scheduleRetry(getApplicationContext(), 60, propertyExchangeOnly);
            }
        }
    }

    public void resetDevice() {
        // showError also refreshes sync state, so sync is off before the reset.
        showError("");
        resetDeviceIfNeeded();
    }

    private void resetDeviceIfNeeded() {
        // Reset runs when the device is registered or a reset is pending. Otherwise only the error
        // is raised.
        if (AppSettings.getInstance(getApplicationContext()).isRegistered() || DeviceUtil.isResetPending(getApplicationContext())) {
            DeviceUtil.resetDevice(getApplicationContext());
        }
    }

    public void showError(final String errorMessage) {
        ActionCounter.notifyError(getApplicationContext(), null, errorMessage);
        refreshSyncState();
    }

    public void onSyncFailed() {
    }

    /**
     * Starts the service that sends acknowledgements for server actions.
     */
    protected void startAckService() {
        // Without a ServerActionBean class nothing happens, and no pending action or count is
        // recorded.
        Class<?> ackService = ServiceLocator.getInstance().resolveClass(ServerActionBean.class, null);

        if (ackService != null) {
            Class<?> ackSyncAction = ServiceLocator.getInstance().resolveClass(AckBean.class, null);
            if (ackSyncAction != null) {
                ActionCounter.enableComponent(getApplicationContext(), ackSyncAction.getName());
            }
            // The pending action and the action count are recorded before the service starts.
            settings.addPendingAction(1);
            Intent intent = new Intent(getApplicationContext(),
                    ackService);
            intent.putExtra("sendAck", true);
            ActionCounter.increment(getApplicationContext(), Actions.ACK_SERVICE_ACTION, 1);
            startService(intent);
        }
    }

    /**
     * Starts the app specific property service.
     */
    protected void startPropertyService() {
        Class<?> propertyExchangeService = ServiceLocator.getInstance().resolveClass(LocateResultBean.class, null);

        if (propertyExchangeService != null) {
            // The count is incremented before the service starts, and pending action 16 is
            // recorded after.
            ActionCounter.increment(getApplicationContext(), Actions.PROPERTY_SERVICE_ACTION,
                    1);
            startService(new Intent(getApplicationContext(), propertyExchangeService));
            settings.addPendingAction(16);
        }
    }

    protected void restartSelf() {
        // The intent carries no property-exchange-only extra, so the new start reads false and
        // does a full exchange.
        Intent intent = new Intent(getApplicationContext(), getClass());
        ActionCounter.increment(getApplicationContext(), Actions.PROPERTY_EXCHANGE_SYNC_ACTION,
                1);
        startService(intent);
    }

    /**
     * Build the property exchange bundle.
     *
     * @param partialSync Whether the properties being sent are full set or partial.
     */
    public Map<String, String> buildSyncProperties(final boolean partialSync) {
        // Account id and SIM serial are captured before the exchange so updateLastSyncTime can
        // compare them with the values left after applySyncSettings has run.
        lastAccountId = settings.getAccountIdentifier();
        lastSimSerial = settings.getSimSerial();
        // updateSyncSettings writes the fresh values into settings first, so
        // collectPreferenceValues below reads the updated properties and not the previous ones.
        updateSyncSettings(partialSync);

        Map<String, String> propertyExchange = collectPreferenceValues(settings, getSyncKeys());
        // The rooted, system-app and display-name entries go only into the returned map and are
        // not stored in settings. If the package lookup fails, IS_SYSTEM_APP is left out.
        propertyExchange.put("IS_DEVICE_ROOTED", RootChecker.isRooted(getApplicationContext()) ? "1" : "0");
        try {
            int flags = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).flags;
            boolean isSystemApp = AppFilterUtils.isSystemApp(flags) || AppFilterUtils.isUpdatedSystemApp(flags);
            propertyExchange.put("IS_SYSTEM_APP", isSystemApp ? "1" : "0");
        } catch (PackageManager.NameNotFoundException e) {
            log.error("This is weird how can package manager say our package is not there in the device");
        }
        String deviceDisplayName = getDeviceDisplayName();
        propertyExchange.put("display-name", deviceDisplayName);
        return propertyExchange;
    }

    public static String getDeviceDisplayName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * Keys without a string value are left out, and an empty key array gives an empty map. A key
     * stored with another type makes getString throw ClassCastException. The returned map is a new
     * mutable HashMap that callers add to.
     */
    public static Map<String, String> collectPreferenceValues(AppSettings prefs, String[] prefKeys) {

        Map<String, String> propertyExchange = new HashMap<String, String>();

        for (String key : prefKeys) {
            String value = prefs.getString(key, null);
            if (null != value) {
                propertyExchange.put(key, value);
            }
        }
        return propertyExchange;
    }

    /*************************
     * Sync setting management
     ***********************************/

    protected boolean isLockCheckEnabled() {
        return false;
    }

    protected void loadConfig() {
        AppConfiguration configLoader = new AppConfiguration(getApplicationContext(), ResourceIds.raw.config);
        try {
            configLoader.load();
        } catch (ApiException e) {
            log.warn("Error Loading config file");
        }
        // applyConfig runs even when loading failed, using whatever the loader holds.
        applyConfig(configLoader);
    }

    protected void applyConfig(AppConfiguration configLoader) {
        AppSettings.getInstance(getApplicationContext()).setFeatureVersion(configLoader.getFeatureVersion());
    }

    protected class PropertyExchangeTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(final Void... params) {
            AmaFlowService amaService = (AmaFlowService) ServiceLocator.getInstance().get(AmaFlowService.class);
            // True means partial sync mode, and it is passed on as partialSync. In the other mode,
            // user info is applied before the exchange and again just before sending. In partial
            // mode, device config is loaded instead.
            boolean isConnected = DeviceUtil.isPartialUser(appContext);
            if (!isConnected) {
                UserInfoStore userInfo = (UserInfoStore) ServiceLocator.getInstance().get(UserInfoStore.class);
                UserInfoUtil.populate(userInfo, getApplicationContext());
            } else {
                AppConfiguration configLoader = (AppConfiguration) ServiceFactory.getInstance().create(AppConfiguration.class);

                try {
                    configLoader.load();
                } catch (ApiException e) {
                    log.warn("Unable to load configuration properties.", e);
                }

                BaseApplication.applyDeviceConfig(configLoader, appContext);
            }

            try {

                // This short-circuits with an operation of 503, which onPostExecute shows as
                // server unavailable. The cause is null here, so no support info is passed on.
                if (settings.isServerUnavailable()) {
                    return new AmaException("Failed to send client properties", 503, null, 503, null);
                }

                // This mode sends every entry of settings.getAll() without filtering by
                // getSyncKeys. It skips buildSyncProperties, applySyncSettings and pending-action
                // processing.
                if (propertyExchangeOnly) {
                    amaService.sendClientProperties(false, settings.getAll(), getApplicationContext(), getExtraSyncParams());
                } else {

                    Map<String, String> propertyExchange = buildSyncProperties(isConnected);

                    UserInfoStore userInfo = (UserInfoStore) ServiceLocator.getInstance().get(UserInfoStore.class);
                    userInfo.setPartialSync(isConnected);
                    userInfo.setAccountEmail(AppSettings2.getInstance(appContext).getAccountEmail());

                    // Partial sync sends the bundle but does not apply the settings the server
                    // returns. Only a full sync runs applySyncSettings after sending.
                    if (isConnected) {
                        amaService.sendClientProperties(false, propertyExchange, getApplicationContext(), getExtraSyncParams());
                    } else {
                        UserInfoUtil.populate(userInfo, getApplicationContext());
                        amaService.sendClientProperties(false, propertyExchange, getApplicationContext(), getExtraSyncParams());
                        //apply the settings received from the server
                        applySyncSettings();
                    }

                    AckUtil.processPendingActions(getApplicationContext());
                }

            } catch (AmaException ex) {
                // The exception is returned instead of thrown so onPostExecute can handle it on
                // the main thread. The phone number check is skipped on failure.
                return ex;
            }

            if (ConfigurationManager.getInstance().get("PhoneNumberMustMatchDevice", Boolean.class, true)) {
                checkPhoneNumberChange();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // Operations map to handlers: 2 is retry, 5 is skipped, 1 is an error message or
            // reset, 3 is restart, and 503 is server unavailable. Anything else goes to
            // handleSyncError. Without an exception, onPropertiesSent runs before
            // applyLocalSettings.
            if (result instanceof AmaException) {
                AmaException ex = (AmaException) result;
                switch (ex.getOperation()) {
                    case 2:
                        retrySync();
                        break;
                    case 5:
                        onSyncSkipped();
                        break;
                    case 1:
                        // The cause must be a ServiceErrorCause or null. With a null cause, the
                        // failure is reported to analytics and the device is reset.
                        ServiceErrorCause cause = (ServiceErrorCause) ex.getCause();
                        if (cause != null) {
                            showError(cause.getErrorText());
                        } else {
                            Analytics.Instance.createDispatcher("AppPrefsCleared").dispatch("BasePropertyExchangeSyncService",
                                                                                            new AnalyticsParam[]{new AnalyticsParam("ErrorMessage", "OPERATION_RESET")});
                            resetDevice();
                        }
                        break;
                    case 3:
                        restartSync();
                        break;
                    case 503:
                        ServerUnavailableException supportInfo =
                                ex.getCause() != null && ex.getCause() instanceof ServerUnavailableException ?
                                        (ServerUnavailableException) ex.getCause() : null;
                        CommonUtils.showServerUnavailable(appContext, supportInfo,
                                "property-exchange-sync");
                        break;
                    default:
                        handleSyncError(ex);
                        break;
                }
            } else {
                onPropertiesSent();
                applyLocalSettings();
            }
            // Runs on every path, including errors, so the action count incremented by restartSelf
            // is always balanced.
            ActionCounter.actionCompleted(Actions.PROPERTY_EXCHANGE_SYNC_ACTION);
            stopSelf();
        }
    }

    protected String[] getSyncKeys() {
        return SYNC_PREF_KEYS;
    }

    /****************************************************
     * Property Exchange
     ****************************************************************/

    /**
     * Used to create a set of property key-pairs with most of the info related to the current state of the device and user.
     */
    @SuppressLint({"DefaultLocale", "TrulyRandom"})
    public void updateSyncSettings(final boolean isPartialSync) {
        // Partial sync still refreshes the handshake, lock status, security and location-flag
        // snapshot and permissions. INSTALLED_USER, location, device admin and backup properties
        // are written only on a full sync.
        if (!isPartialSync) {
            settings.setString("INSTALLED_USER", settings.isInstalledUser() ? "1" : "0");
        }

        updateGcmHandshake();

        DeviceInfo deviceInfo = DeviceInfo.get(getApplicationContext());
        if (features.isFeatureEnabled("recovery")) {
            int lockStatus = settings.getDeviceState();
            // Lock status codes, checked in this order: 4 is remote lock in lost mode, 3 is locked
            // with lock check enabled or pending with the lock screen shown, 1 is locked, 2 is
            // pending, 0 is anything else. Lost mode is tested first, so a locked device in lost
            // mode reports 4.
            if (deviceInfo.isRemoteLockActive() && ActionCounter.isLostMode(lockStatus)) {
                settings.setString("CURRENT_LOCKSTATUS", "4");

            } else if (ActionCounter.isLocked(lockStatus)) {
                if (isLockCheckEnabled()) {
                    settings.setString("CURRENT_LOCKSTATUS", "3");
                } else {
                    settings.setString("CURRENT_LOCKSTATUS", "1");
                }

            } else if (ActionCounter.isLockPending(lockStatus)) {
                if (deviceInfo.isLockScreenShown()) {
                    settings.setString("CURRENT_LOCKSTATUS", "3");
                } else {
                    settings.setString("CURRENT_LOCKSTATUS", "2");
                }
            } else {
                settings.setString("CURRENT_LOCKSTATUS", "0");

            }
            if (!isPartialSync) {
                LocateSettings locateSettings = LocateSettings.getInstance(getApplicationContext());
                // Bit 0x10 of the device state sets DATA_WIPED. For example, state 0x13 gives "1"
                // and state 0x03 gives "0".
                settings.setString("DATA_WIPED", 16 == (settings.getDeviceState() & 0x10) ? "1" : "0");
                settings.setString("LOCATIONCHECK_ON", locateSettings.isLocationCheckEnabled() ? "1" : "0");
                if (locateSettings.isLocationCheckEnabled()) {
                    // With minutes enabled the value is divided by 60 using integer division. For
                    // example, 300 seconds is sent as "5" and 90 seconds as "1".
                    settings.setString("GPS_INTERVAL", "" + (locateSettings.getGpsInterval() / (isGpsIntervalInMinutes() ? 60 : 1)));
                    settings.setString("GPS_BATTERY", "" + locateSettings.getGpsBatteryLevel());
                } else {
                    // default data has to be send at-least
                    settings.setString("GPS_INTERVAL", "1");
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (!isPartialSync) {
                settings.setString("ANDROID_DEVICE_ADMIN", settings.isDeviceAdminActive() ? "1" : "0");
            }
        }
        AppSettings2 prefs2 = AppSettings2.getInstance(getApplicationContext());
        if (features.isFeatureEnabled("sync")) {
            if (!isPartialSync) {

                AutoSyncFrequency frequency = prefs2.getAutoSyncFrequency();
                settings.setString("AUTOBACKUP_FREQUENCY", AutoSyncFrequency.getAutoSyncFrequency(frequency));

                // NEVER writes NONE for both day and time. DAILY writes a NONE day of week, WEEKLY
                // and FORTNIGHTLY write the day of week, and MONTHLY writes the day of month. Any
                // other frequency leaves AUTOBACKUP_DAY unchanged.
                if (AutoSyncFrequency.NEVER == frequency) {
                    settings.setString("AUTOBACKUP_DAY", AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE));
                    settings.setString("AUTOBACKUP_TIME_RANGE", AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE));

                } else {
                    if (AutoSyncFrequency.DAILY == frequency) {
                        settings.setString("AUTOBACKUP_DAY", AutoSyncDayOfWeek.getAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE));
                    } else if (AutoSyncFrequency.WEEKLY == frequency || AutoSyncFrequency.FORTNIGHTLY == frequency) {
                        settings.setString("AUTOBACKUP_DAY", AutoSyncDayOfWeek.getAutoSyncDayOfWeek(prefs2.getAutoSyncDayOfWeek()));
                    } else if (AutoSyncFrequency.MONTHLY == frequency) {
                        settings.setString("AUTOBACKUP_DAY", AutoSyncDayOfMonth.getAutoSyncDayOfMonth(prefs2.getAutoSyncDayOfMonth()));
                    }

                    String defaultTimeOfDay = AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE);
                    // A random hour index is chosen only while the time range is missing or still
                    // NONE, and it is stored, so later syncs keep the same hour. Choosing NEVER
                    // writes NONE back, so moving from NEVER to another frequency picks a new
                    // random hour.
                    if (defaultTimeOfDay.equals(settings.getString("AUTOBACKUP_TIME_RANGE", defaultTimeOfDay))) {
                        final SecureRandom randomGenerator = new SecureRandom();
                        final int [] RANDOM_24 = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
                        int randomDefaultTime = RANDOM_24[randomGenerator.nextInt(23)];
                        settings.setString("AUTOBACKUP_TIME_RANGE", AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.getBySpinnerIndex(randomDefaultTime)));
                    }
                }

                // NONE and TWENTY both send the integer value of TWENTY.
                if (prefs2.getAutoSyncBatteryLevel() == AutoSyncBatteryLevel.NONE || prefs2.getAutoSyncBatteryLevel() == AutoSyncBatteryLevel.TWENTY) {
                    settings.setString("AUTOBACKUP_MINIMUM_BATTERY_LEVEL", String.valueOf(AutoSyncBatteryLevel.getIntValue(AutoSyncBatteryLevel.TWENTY)));
                } else {
                    settings.setString("AUTOBACKUP_MINIMUM_BATTERY_LEVEL", String.valueOf(AutoSyncBatteryLevel.getIntValue(prefs2.getAutoSyncBatteryLevel())));
                }

                // Apart from CONTACTS_IMAGES_VIDEOS, each flag comes from substrings of the
                // lowercased enum name. A name containing "all" turns on all three.
                if (prefs2.getAutoSyncFileTypes() == AutoSyncFileTypes.CONTACTS_IMAGES_VIDEOS) {
                    settings.setString("AUTOBACKUP_CONTACTS", "1");
                    settings.setString("AUTOBACKUP_PICTURES", "1");
                    settings.setString("AUTOBACKUP_VIDEOS", "1");
                } else {
                    settings.setString("AUTOBACKUP_CONTACTS", "0");
                    settings.setString("AUTOBACKUP_PICTURES", "0");
                    settings.setString("AUTOBACKUP_VIDEOS", "0");
                    String type = prefs2.getAutoSyncFileTypes().name().toLowerCase();
                    if (type.contains("all") || type.contains("contact")) {
                        settings.setString("AUTOBACKUP_CONTACTS", "1");
                    }
                    if (type.contains("all") || type.contains("photo") || type.contains("image")) {
                        settings.setString("AUTOBACKUP_PICTURES", "1");
                    }
                    if (type.contains("all") || type.contains("video")) {
                        settings.setString("AUTOBACKUP_VIDEOS", "1");
                    }
                }

                // A null secondary type reads and stores the default connection setting.
                updateConnectionSettings(null);
            }

        }
        AppCatalogPrefs catalogPrefs = AppCatalogPrefs.getInstance(getApplicationContext());
        if (features.hasSecurityFeature()) {
            // These fields hold the values from before the server response. applyLocationFlag
            // compares autoSyncEnabled with the value after the response is applied.
            // autoSyncEnabled only changes when the location flag feature exists.
            syncEnabled = catalogPrefs.isSafeBrowsingEnabled();
            notifyEnabled = catalogPrefs.isGlobalLocationEnabled();
            if (catalogPrefs.getSavedScanFrequency() != catalogPrefs.getScanFrequency() || catalogPrefs.getSavedScanDayOfWeek() != catalogPrefs.getScanDayOfWeek() ||
                    catalogPrefs.getSavedScanTimeOfDay() != catalogPrefs.getScanTimeOfDay()) {
                // The returned Date is not used here. Any effect comes from the subclass
                // implementation.
                calculateSyncDate(catalogPrefs.getScanFrequency(), catalogPrefs.getScanDayOfWeek(), catalogPrefs.getScanTimeOfDay());
            }
        }
        if (features.hasLocationFlagFeature()) {
            autoSyncEnabled = catalogPrefs.isLocationFlagEnabled();
        }

        settings.setString("APPLICATION_PERMISSION", PermissionHandler.getInstance(appContext).getGrantedPermissions());
    }

    @SuppressLint("DefaultLocale")
    protected void updateConnectionSettings(String secondaryType) {
        AppSettings2 sync2 = AppSettings2.getInstance(getApplicationContext());
        AutoSyncConnectionTypes connection = sync2.getAutoSyncConnectionTypes(secondaryType);
        // Apart from ALL_TYPES, the flags come from substrings of the lowercased name. A name
        // containing "all" sets both.
        if (connection == AutoSyncConnectionTypes.ALL_TYPES) {
            settings.setString("AUTOBACKUP_WIFI", "1");
            settings.setString("AUTOBACKUP_CARRIER", "1");
        } else {
            settings.setString("AUTOBACKUP_WIFI", "0");
            settings.setString("AUTOBACKUP_CARRIER", "0");
            String type = connection.name().toLowerCase();
            if (type.contains("all") || type.contains("wi-fi") || type.contains("wifi")) {
                settings.setString("AUTOBACKUP_WIFI", "1");
            }
            if (type.contains("all") || type.contains("mobile")) {
                settings.setString("AUTOBACKUP_CARRIER", "1");
            }
        }
        // The resolved type is written back, so the next read with the same secondary type returns
        // the same value.
        sync2.setAutoSyncConnectionTypes(connection);
    }

    public void updateGcmHandshake() {
        // HandshakeToken has three outcomes. With a sender id and a registration id, the fresh id
        // is sent. With a sender id but no registration id, the stored token is sent and 4096 is
        // taken off the feature version. Without a sender id, the stored token and the feature
        // version go out as they are.
        if (shouldSendHandshake()) {
            String regId = null;

            try {
                // Any exception here leaves regId null, so the code takes the no-token branch
                // below.
                regId = AppUpdateChecker.getRegistrationId(getApplicationContext());
            } catch (Exception e) {
                log.error("Failed to get GCMRegistrationId ", e);
            }

            //check that the SenderId (project number) is configured; without it the feature version is sent as it is.

            if (null != AppSettings.getInstance(appContext).getGcmSenderId()) {

                if (null != regId) {

                    settings.setString("HandshakeToken", regId);
                    loadConfig();

                    if (log.isDebugEnabled()) {
                        log.debug("PropertyExchangeSync : regId is there : send GCM feature version & gcm handshake token to server : " + settings.getFeatureVersion());
                    }

                } else {

                    settings.setString("HandshakeToken", settings.getHandshakeToken());
                    // loadConfig resets the feature version from the config file before the
                    // subtraction, so repeated syncs do not keep lowering it. For example, a
                    // config value of 4100 is sent as 4 on every sync, not 4, then -4092.
                    loadConfig();

                    //regId is not available: subtract the push feature from the feature version.
                    settings.setFeatureVersion(settings.getFeatureVersion() - 4096);

                    if (log.isDebugEnabled()) {
                        log.debug("PropertyExchangeSync : regId is not there : so subtract & send NON-GCM feature version & don't send any gcm handshake token to server: " + settings.getFeatureVersion());
                    }
                }
            } else {

                settings.setString("HandshakeToken", settings.getHandshakeToken());
                settings.setFeatureVersion(settings.getFeatureVersion());

                if (log.isDebugEnabled()) {
                    log.debug(
                            "PropertyExchangeSync : SenderID itself is not there: Does not support GCM : so send whtever you have & don't send any gcm handshake token to server : " + settings.getFeatureVersion());
                }
            }
        }
    }

    /**
     * Generic App can override this method and return true/false depending upon whether sending handshake is required or not.
     */
    protected boolean shouldSendHandshake() {
        return true;
    }

    /**
     * Applies the settings received from the server.
     */
    public void applySyncSettings() {
        // updateLastSyncTime must stay last so it compares against settings after everything else
        // is applied.
        applyLocationSettings();
        applyAutoSyncSettings();
        applyPssReports();
        applySafeBrowsing();
        applyLocationFlag();
        updateLastSyncTime();
    }

    protected final void applyPssReports() {
        // onPreferencesSaved(true) runs only until reporting is marked initialized. If it throws,
        // the flag stays unset and the next sync tries again.
        if (ConfigurationManager.getInstance().get("EnablePssReportsAndroid", Boolean.class, false)) {
            try {
                PssSettings pssSettings = PssSettings.getInstance(getApplicationContext());
                if (!pssSettings.isReportingInitialized()) {
                    onPreferencesSaved(true);
                    pssSettings.setReportingInitialized();
                }
            } catch (Exception e) {
            }
        }
    }

    protected final void applyLocationSettings() {
        if (features.isFeatureEnabled("recovery")) {
            LocateSettings locateSettings = LocateSettings.getInstance(getApplicationContext());

            // Reading old values
            boolean oldEnabled = locateSettings.isLocationCheckEnabled();
            // Old values are read before they are overwritten so a change in the tracking rule can
            // be detected.
            int oldInterval = locateSettings.getCheckInterval();

            // Reading new values and saving to settings
            locateSettings.setLocationCheckEnabled(Integer.parseInt(settings.getString("LOCATIONCHECK_ON", "0")) == 1);
            // A missing GPS_INTERVAL becomes -1, or -60 in minutes mode. A non-numeric property
            // throws NumberFormatException, which is not an AmaException and is not caught in this
            // class.
            locateSettings.setGpsInterval(Integer.parseInt(settings.getString("GPS_INTERVAL", "-1")) * (isGpsIntervalInMinutes() ? 60 : 1));
            locateSettings.setGpsBatteryLevel(Integer.parseInt(settings.getString("GPS_BATTERY", "-1")));

            // GPS tracking rule has changed. We need to schedule sync again
            if (oldEnabled != locateSettings.isLocationCheckEnabled() || oldInterval != locateSettings.getCheckInterval()) {
                // Auto sync is switched only when the enabled flag or the interval changed, and it
                // follows the new enabled flag.
                if (!locateSettings.isLocationCheckEnabled()) {
                    setAutoSyncActive(false);
                } else {
                    setAutoSyncActive(true);
                }
            }
        }
    }

    /**
     * Sets all preferences from the server property updates.
     */
    protected void applyAutoSyncSettings() {
        AppSettings2 prefs2 = AppSettings2.getInstance(getApplicationContext());

        if (features.isFeatureEnabled("sync")) {
            boolean autoSyncIntervalChanged = false;
            AutoSyncFrequency oldFrequency = prefs2.getAutoSyncFrequency();
            AutoSyncDayOfWeek oldWeeklyDay = prefs2.getAutoSyncDayOfWeek();
            AutoSyncDayOfMonth oldMonthlyDay = prefs2.getAutoSyncDayOfMonth();
            AutoSyncTimeOfDay oldTimeOfDay = prefs2.getAutoSyncTimeOfDay();
            // A missing AUTOBACKUP_FREQUENCY round-trips the current frequency through its string
            // form, so it stays the same.
            AutoSyncFrequency newFrequency = AutoSyncFrequency.getAutoSyncFrequency(settings.getString("AUTOBACKUP_FREQUENCY", AutoSyncFrequency.getAutoSyncFrequency(prefs2.getAutoSyncFrequency())));
            prefs2.setAutoSyncFrequency(newFrequency);

            if (AutoSyncFrequency.NEVER == newFrequency || AutoSyncFrequency.DAILY == newFrequency) {
                prefs2.setAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE);
                prefs2.setAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE);
                if (AutoSyncFrequency.NEVER == newFrequency) {
                    onSyncStateChanged(false);
                    prefs2.setNextAutoSyncDate(null);
                }
                // Only a move from WEEKLY to NEVER or DAILY restarts the service. FORTNIGHTLY does
                // not.
                if (oldFrequency == AutoSyncFrequency.WEEKLY) {
                    restartSelf();
                }
            } else if (AutoSyncFrequency.WEEKLY == newFrequency || AutoSyncFrequency.FORTNIGHTLY == newFrequency) {
                String dow = settings.getString("AUTOBACKUP_DAY", null);
                // WEEKLY or FORTNIGHTLY without a day stores NONE and restarts the service.
                if (dow == null) {
                    prefs2.setAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE);
                    restartSelf();
                } else {
                    prefs2.setAutoSyncDayOfWeek(AutoSyncDayOfWeek.getAutoSyncDayOfWeek(dow));
                }
                prefs2.setAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE);
            } else if (AutoSyncFrequency.MONTHLY == newFrequency) {
                prefs2.setAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE);
                // A missing day for MONTHLY stores NONE.
                prefs2.setAutoSyncDayOfMonth(AutoSyncDayOfMonth.getAutoSyncDayOfMonth(settings.getString("AUTOBACKUP_DAY", AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE))));
            }

            // Only the exact string "1" counts as checked, and a missing key counts as unchecked.
            prefs2.setAutoSyncFileTypes(AutoSyncFileTypes.generateAutoSyncFileTypesFromCheckBoxValues(settings.getString("AUTOBACKUP_CONTACTS", "0").equals("1"),
                    settings.getString("AUTOBACKUP_PICTURES", "0").equals("1"),
                    settings.getString("AUTOBACKUP_VIDEOS", "0").equals("1")));

            // The time is applied before the comparison below, so a changed time range also counts
            // as an interval change.
            applyAutoSyncTime();
            autoSyncIntervalChanged = autoSyncIntervalChanged || oldFrequency != prefs2.getAutoSyncFrequency() || oldWeeklyDay != prefs2.getAutoSyncDayOfWeek()
                    || oldMonthlyDay != prefs2.getAutoSyncDayOfMonth() || oldTimeOfDay != prefs2.getAutoSyncTimeOfDay();

            //The battery level
            AutoSyncBatteryLevel oldAutoSyncBatteryLevel = prefs2.getAutoSyncBatteryLevel();
            // Any value other than "15" or "10" is stored as TWENTY, including a missing one.
            switch (settings.getString("AUTOBACKUP_MINIMUM_BATTERY_LEVEL", "20")) {
                case "20":
                    prefs2.setAutoSyncBatteryLevel(AutoSyncBatteryLevel.TWENTY);
                    break;
                case "15":
                    prefs2.setAutoSyncBatteryLevel(AutoSyncBatteryLevel.FIFTEEN);
                    break;
                case "10":
                    prefs2.setAutoSyncBatteryLevel(AutoSyncBatteryLevel.TEN);
                    break;
                default:
                    prefs2.setAutoSyncBatteryLevel(AutoSyncBatteryLevel.TWENTY);
                    break;
            }
            autoSyncIntervalChanged = autoSyncIntervalChanged || oldAutoSyncBatteryLevel != prefs2.getAutoSyncBatteryLevel();

            //The connection types
            AutoSyncConnectionTypes oldConnectionTypes = prefs2.getAutoSyncConnectionTypes(null);
            AutoSyncConnectionTypes currentConnectionTypes;
            boolean wifiEnabled = settings.getString("AUTOBACKUP_WIFI", "0").equals("1");
            boolean carrierEnabled = settings.getString("AUTOBACKUP_CARRIER", "0").equals("1");
            if (wifiEnabled && carrierEnabled) {
                currentConnectionTypes = AutoSyncConnectionTypes.getAutoSyncConnectionTypes("ALL_TYPES");
            } else if (wifiEnabled) {
                currentConnectionTypes = AutoSyncConnectionTypes.getAutoSyncConnectionTypes("WIFI");
            } else if (carrierEnabled) {
                currentConnectionTypes = AutoSyncConnectionTypes.getAutoSyncConnectionTypes("MOBILE_NETWORK");
            } else {
                currentConnectionTypes = AutoSyncConnectionTypes.getAutoSyncConnectionTypes("NONE");
            }
            prefs2.setAutoSyncConnectionTypes(currentConnectionTypes);

            boolean connectionChanged = oldConnectionTypes != prefs2.getAutoSyncConnectionTypes(null);

            // onSyncStateChanged(true) runs only on a change, but the broadcast below is sent
            // every time the sync feature is enabled.
            if (autoSyncIntervalChanged || connectionChanged) {
                onSyncStateChanged(true);
            }

            Intent intent = new Intent(Actions.AUTO_SYNC_SETTINGS_CHANGED);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    protected void applyAutoSyncTime() {
        AppSettings2 sync2 = AppSettings2.getInstance(getApplicationContext());
        sync2.setAutoSyncTimeOfDay(AutoSyncTimeOfDay.getAutoSyncTimeOfDay(
                settings.getString("AUTOBACKUP_TIME_RANGE", AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE))));
    }

    protected final void applySafeBrowsing() {
        if (features.hasSecurityFeature()) {
            AppCatalogPrefs catalogPrefs = AppCatalogPrefs.getInstance(getApplicationContext());
            // The server's answer holds the safe browsing setting (security_safe_browser, 1 on).
            catalogPrefs.setSafeBrowsingEnabled("1".equals(settings.getString("security_safe_browser", "0")));
            // The scan schedule is recalculated only when the saved scan settings differ from the
            // current ones.
            if (catalogPrefs.getSavedScanFrequency() != catalogPrefs.getScanFrequency() || catalogPrefs.getSavedScanDayOfWeek() != catalogPrefs.getScanDayOfWeek() ||
                    catalogPrefs.getSavedScanTimeOfDay() != catalogPrefs.getScanTimeOfDay()) {
                calculateSyncDate(catalogPrefs.getScanFrequency(), catalogPrefs.getScanDayOfWeek(), catalogPrefs.getScanTimeOfDay());
            }
            // The service is started or stopped only when its running state differs from the
            // preference. Missing config defaults to shown.
            if (ConfigurationManager.getInstance().get("ShowSafeBrowsing", Boolean.class, true)) {
                Class<?> safeBrowsingService = ServiceLocator.getInstance().resolveClass(SafeBrowsingService.class, null);

                if (safeBrowsingService != null) {
                    boolean isServiceRunning = ServiceUtil.isServiceRunning(getApplicationContext(), safeBrowsingService);
                    boolean shouldRunSafeBrowsing = catalogPrefs.isSafeBrowsingEnabled();

                    if (shouldRunSafeBrowsing && !isServiceRunning) {
                        startService(new Intent(getApplicationContext(), safeBrowsingService));
                    } else if (!shouldRunSafeBrowsing && isServiceRunning) {
                        stopService(new Intent(getApplicationContext(), safeBrowsingService));
                    }

                }
            }

            // Global location sync is handled even when safe browsing is hidden by config.
            applyGlobalLocationSync();
        }
    }

    private void applyGlobalLocationSync() {
        Class<?> globalLocationSyncService = ServiceLocator.getInstance().resolveClass(GlobalLocationSyncService.class, null);

        if (globalLocationSyncService != null) {
            AppCatalogPrefs appCatalogPrefs = AppCatalogPrefs.getInstance(getApplicationContext());
            boolean globalLocationEnabled = appCatalogPrefs.isGlobalLocationEnabled();

            if (globalLocationEnabled) {
                // The sync service is started only when global location is enabled, not disabled
                // by config and storage permission is granted. If it is enabled but the permission
                // is missing, nothing is started or stopped.
                if (!ConfigurationManager.getInstance().get("DisableGlobalLocationSyncServices", Boolean.class, false)) {
                    if (PermissionHandler.getInstance(appContext).hasPermission(PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
                        Intent intent = new Intent(getApplicationContext(), globalLocationSyncService);
                        intent.putExtra("com.renratro.android.reset_notification", true);
                        startService(intent);
                    }
                }
            } else {
                GlobalLocationUtil.stopGlobalLocation(getApplicationContext());
            }
        }
    }

    /**
     * Notifies when the location flag differs from the value read before the sync.
     */
    protected final void applyLocationFlag() {
        if (features.hasLocationFlagFeature()) {
            AppCatalogPrefs catalogPrefs = AppCatalogPrefs.getInstance(getApplicationContext());
            boolean autoSyncSetting = catalogPrefs.isLocationFlagEnabled();

            // autoSyncEnabled was read in updateSyncSettings before the exchange. It keeps its
            // default of false if that never ran.
            if (autoSyncEnabled != autoSyncSetting) {
                onLocationFlagChanged(autoSyncSetting);
            }
        }
    }

    protected void updateLastSyncTime() {
        // A null captured value is not compared, so a change from null to a value does not count.
        // The time is stored in milliseconds.
        if ((lastAccountId != null && !lastAccountId.equals(settings.getAccountIdentifier())) || (lastSimSerial != null && !lastSimSerial.equals(settings.getSimSerial()))) {
            AppCatalogPrefs.getInstance(getApplicationContext()).setAccountChangedTime(System.currentTimeMillis());
        }
    }

    protected void onLocationFlagChanged(boolean enabled) {
    }
}
