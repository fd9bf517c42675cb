package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.util.locator.ServiceLocator;

/**
 * The program's main settings, kept in shared preferences.
 */
public class AppSettings
{
    private static AppSettings instance;
    protected final Context context;
    protected final SharedPreferences prefs;

    protected AppSettings(Context context)
    {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The preferences the program's main settings are kept in. */
    public static SharedPreferences getPreferences(Context context)
    {
        return getInstance(context).prefs;
    }

    /**
     * The settings of the running Application (made again for a new Application), of the class
     * that the program registered for AppSettings.
     */
    public static synchronized AppSettings getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            Class<?> type = ServiceLocator.getInstance().getImplClass(AppSettings.class);
            try
            {
                instance = type == null ? new AppSettings(context)
                        : (AppSettings) type.getDeclaredConstructor(Context.class).newInstance(context);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("cannot make " + type, e);
            }
        }
        return instance;
    }

    /** The Application the settings belong to. */
    public Context getContext()
    {
        return context;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    protected String getString(String key)
    {
        return prefs.getString(key, null);
    }

    protected void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    protected void putBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getAppVersion()
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getDeviceConfigId()
    {
        return getString("device_config_id");
    }

    public void setDeviceConfigId(String id)
    {
        putString("device_config_id", id);
    }

    public String getConfigVersion()
    {
        return getString("config_version");
    }

    public void setConfigVersion(String version)
    {
        putString("config_version", version);
    }

    public String getConfigName()
    {
        return getString("config_name");
    }

    public void setConfigName(String name)
    {
        putString("config_name", name);
    }

    /** Sets the defaults of a first launch that were not set yet. */
    public void applyFirstLaunchDefaults()
    {
        if (!prefs.contains("first_launch_time"))
        {
            prefs.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
    }

    /** Points the data path setting at the app's data directory unless it is set. */
    public void applyStorageDefaults()
    {
        if (getString("data_path") == null)
        {
            putString("data_path", context.getFilesDir().getAbsolutePath());
        }
    }

    public String getClientId()
    {
        return getString("client_id");
    }

    public String getLogLevel()
    {
        return prefs.getString("log_level", "INFO");
    }

    /** The analytics store lost its marker (made anew) while these settings kept the old one. */
    public boolean isAnalyticsManagerCleared()
    {
        return !isPreferencesCleared() && !getCurrentPrefsMarker().equals(getString("app_prefs_marker"));
    }

    /** These settings hold no marker (first start, or they were wiped). */
    public boolean isPreferencesCleared()
    {
        return !prefs.contains("app_prefs_marker");
    }

    /** Removes every setting (one by one, so listeners are told each key). */
    public void resetPreferences()
    {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet())
        {
            editor.remove(key);
        }
        editor.apply();
    }

    /** The marker kept in the analytics store; made when that store has none. */
    public String getCurrentPrefsMarker()
    {
        SharedPreferences analytics = context.getSharedPreferences("analytics_tracker", Context.MODE_PRIVATE);
        String marker = analytics.getString("prefs_marker", null);
        if (marker == null)
        {
            marker = java.util.UUID.randomUUID().toString();
            analytics.edit().putString("prefs_marker", marker).apply();
        }
        return marker;
    }

    public void setAppPrefsMarker(String marker)
    {
        putString("app_prefs_marker", marker);
    }

    public String getAccountIdentifier()
    {
        return getString("account_identifier");
    }

    public String getArchive()
    {
        return getString("archive");
    }

    public String getEmail()
    {
        return getString("email");
    }

    public String getPhoneNumber()
    {
        return getString("phonenumber");
    }

    public String getPersistentServerUrl()
    {
        return getString("persistent_server_url");
    }

    public String getProvisioningStatus()
    {
        return getString("provisioning_status");
    }

    /** Provisioning with the server has been completed. */
    public boolean isProvisioned()
    {
        return "complete".equals(getProvisioningStatus());
    }

    public void setNeedsRefresh(boolean needsRefresh)
    {
        putBoolean("needs_refresh", needsRefresh);
    }

    public String getEndpointId()
    {
        return getString("endpoint_identifier");
    }

    public String getGcmSenderId()
    {
        return getString("gcm_sender_id");
    }

    public boolean isPropertyExchangeNeeded()
    {
        return prefs.getBoolean("property_exchange_needed", false);
    }

    public void setServerError(boolean error)
    {
        putBoolean("server_error", error);
    }

    public String getGcmToken()
    {
        return com.renratro.android.app.helpers.AppUpdateChecker.getGcmToken(context);
    }

    public String getUpgradeStatus()
    {
        return prefs.getString("upgrade_status", "");
    }

    public void setUpgradeStatus(String status)
    {
        putString("upgrade_status", status);
    }

    public boolean isRegistered()
    {
        return prefs.getBoolean("registered", false);
    }

    public void setRegistered(boolean registered)
    {
        putBoolean("registered", registered);
    }

    public void setProvisioningState(String state)
    {
        putString("provisioning_status", state);
    }

    public boolean isPssRegistered()
    {
        return prefs.getBoolean("pss_registered", false);
    }

    public void setPssRegistered(boolean registered)
    {
        putBoolean("pss_registered", registered);
    }

    public String getDeviceId()
    {
        return getString("device_id");
    }

    /** This app's id with the support data service. */
    public String getAppId()
    {
        return getString("app_id");
    }

    /** The support data service's token for this device, once it registered. */
    public String getPssToken()
    {
        return getString("pss_token");
    }

    public void setPssToken(String token)
    {
        putString("pss_token", token);
    }

    public void setPssUserId(int userId)
    {
        putString("pss_user_id", String.valueOf(userId));
    }

    /** The support session the device registered in. */
    public String getPssSessionId()
    {
        return getString("pss_session_id");
    }

    public void setPssSessionId(String sessionId)
    {
        putString("pss_session_id", sessionId);
    }

    /** The key the servers know this device by: its device id. */
    public String getDeviceKey()
    {
        return getDeviceId();
    }

    public void setDeviceId(String deviceId)
    {
        putString("device_id", deviceId);
    }

    public void setSecondaryDeviceId(String deviceId)
    {
        putString("secondary_device_id", deviceId);
    }

    /** The app version seen at the last launch; a change means the app was upgraded. */
    public String getStoredVersion()
    {
        return prefs.getString("stored_version", "");
    }

    public void setStoredVersion(String version)
    {
        putString("stored_version", version);
    }

    public String getPartnerBrandId()
    {
        return getString("partner_brand_id");
    }

    public void setPartnerBrandId(String partnerBrandId)
    {
        putString("partner_brand_id", partnerBrandId);
    }

    public void setAdminActive(boolean active)
    {
        putBoolean("admin_active", active);
    }

    /** An admin reset was asked for (its filter settings are cleared when the admin goes). */
    public boolean isAdminResetPending()
    {
        return prefs.getBoolean("admin_reset_pending", false);
    }

    public void setAdminResetPending(boolean pending)
    {
        putBoolean("admin_reset_pending", pending);
    }

    /** The counters go with the password when the admin is (re)activated. */
    public boolean isPasswordResetNeeded()
    {
        return prefs.getBoolean("password_reset_needed", false);
    }

    public void setString(String key, String value)
    {
        putString(key, value);
    }

    public void setEmail(String email)
    {
        putString("email", email);
    }

    public void setUserName(String userName)
    {
        putString("user_name", userName);
    }

    public void setAccountId(String accountId)
    {
        putString("account_identifier", accountId);
    }

    /** The PIN the user chose (unlocks the lock screen). */
    public String getPin()
    {
        return getString("password");
    }

    public void setPin(String pin)
    {
        putString("password", pin);
    }

    public void setBoolean(String key, boolean value)
    {
        putBoolean(key, value);
    }

    public boolean getBoolean(String key)
    {
        return prefs.getBoolean(key, false);
    }

    /** Whether the first sync after the set-up has been done. */
    public boolean isStartupComplete()
    {
        return prefs.getBoolean("startup_complete", false);
    }

    public boolean isSetupComplete()
    {
        return prefs.getBoolean("setup_complete", false);
    }

    public void setSetupComplete(boolean complete)
    {
        putBoolean("setup_complete", complete);
    }

    /** How many settings are stored; -1 when there are none (new, or wiped). */
    public int getFeatureCount()
    {
        int count = prefs.getAll().size();
        return count == 0 ? -1 : count;
    }

    /** The device was set up once but is not provisioned. */
    public boolean isInitialized()
    {
        return prefs.getBoolean("initialized", false);
    }

    /** The account server knows this user from before (set from its answer at launch). */
    public boolean isExistingUser()
    {
        return prefs.getBoolean("existing_user", false);
    }

    public void setExistingUser(boolean existingUser)
    {
        putBoolean("existing_user", existingUser);
    }

    /** The keyword texted to the short code to opt back in to text messages. */
    public String getSmsKeyword()
    {
        return getString("sms_keyword");
    }

    public String getSmsShortCode()
    {
        return getString("sms_short_code");
    }

    /** The device's phone number (mobile directory number). */
    public String getMdn()
    {
        return getPhoneNumber();
    }

    public String getString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    public static AppSettings get(Context context)
    {
        return getInstance(context);
    }

    /** Whether battery snapshots may be taken (on unless turned off). */
    public boolean isSnapshotEnabled()
    {
        return prefs.getBoolean("snapshot_enabled", true);
    }

    /** The features of this build, as the bit set the server is told. */
    public int getFeatureVersion()
    {
        return prefs.getInt("feature_version", 0);
    }

    public void setFeatureVersion(int featureVersion)
    {
        prefs.edit().putInt("feature_version", featureVersion).apply();
    }

    /** The device's lock and wipe state bits (16: data wiped). */
    public int getDeviceState()
    {
        return prefs.getInt("device_state", 0);
    }

    /** The push token the server was last told. */
    public String getHandshakeToken()
    {
        return prefs.getString("HandshakeToken", "");
    }

    /** Marks an action (a bit) to run once the next exchange is done. */
    public void addPendingAction(int action)
    {
        prefs.edit().putInt("pending_actions", prefs.getInt("pending_actions", 0) | action).apply();
    }

    /** Marks an action (a bit) to run once the network is back. */
    public void addNetworkPendingAction(int action)
    {
        addPendingFlag(action);
    }

    /** The server answered that it is unavailable (the flag setServerError keeps). */
    public boolean isServerUnavailable()
    {
        return prefs.getBoolean("server_error", false);
    }

    public boolean isInstalledUser()
    {
        return prefs.getBoolean("installed_user", false);
    }

    /** The device administrator is active (the flag setAdminActive keeps). */
    public boolean isDeviceAdminActive()
    {
        return prefs.getBoolean("admin_active", false);
    }

    public String getSubscriberId()
    {
        return getString("subscriber_id");
    }

    public String getSimSerial()
    {
        return getString("sim_serial");
    }

    public int getRegistrationState()
    {
        return prefs.getInt("registration_state", 0);
    }

    /** Every setting, as text. */
    public java.util.Map<String, String> getAll()
    {
        java.util.Map<String, String> all = new java.util.HashMap<String, String>();
        for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }
    /** The actions (bits) marked pending since the last call; they are no longer pending after it. */
    public synchronized int takePendingActions()
    {
        int pending = prefs.getInt("pending_actions", 0);
        prefs.edit().remove("pending_actions").apply();
        return pending;
    }
    /** Acknowledgements of server actions go by text message. */
    public boolean isSmsAckEnabled()
    {
        return prefs.getBoolean("sms_ack_enabled", true);
    }

    /** Acknowledgements of server actions go over the data channel. */
    public boolean isDataAckEnabled()
    {
        return prefs.getBoolean("data_ack_enabled", true);
    }
    /** The setup was begun and is not finished (the flag VerizonAppPrefs.setSetupPending keeps). */
    public boolean isSetupPending()
    {
        return prefs.getBoolean("setup_pending", false);
    }
    /** The actions (bits) waiting for the network; the network receiver runs and clears them. */
    public int getPendingFlags()
    {
        return prefs.getInt("pending_flags", 0);
    }

    public synchronized void addPendingFlag(int flag)
    {
        prefs.edit().putInt("pending_flags", getPendingFlags() | flag).apply();
    }

    public synchronized void removePendingFlag(int flag)
    {
        prefs.edit().putInt("pending_flags", getPendingFlags() & ~flag).apply();
    }

    /** The actions (bits) marked pending, left pending. */
    public synchronized int getPendingActions()
    {
        return prefs.getInt("pending_actions", 0);
    }

    public synchronized void removePendingAction(int action)
    {
        prefs.edit().putInt("pending_actions", getPendingActions() & ~action).apply();
    }

    /** The name of the service the remote commands come from (shown on the alarm-finished screen). */
    public String getSourceName()
    {
        return prefs.getString("source_name", null);
    }

    /** The remote alarm is sounding (the alarm screen keeps it as pending action 0x100). */
    public boolean isAlarmActive()
    {
        return (getPendingActions() & 0x100) == 0x100;
    }

    /** The lock screen's last outcome (1: unlocked on the device). */
    public void setLockStatus(int status)
    {
        prefs.edit().putInt("lock_status", status).apply();
    }

    /** The message the server sent with the lock, shown on the lock screen; null when none. */
    public String getLockMessage()
    {
        return prefs.getString("lock_message", null);
    }

    /** The device supports the secure (system password) lock. */
    public boolean isSecureLockAvailable()
    {
        return prefs.getBoolean("secure_lock_available", false);
    }

    /** The one number that may be dialled while the device is locked. */
    public String getAllowedPhoneNumber()
    {
        return prefs.getString("allowed_phone_number", null);
    }

    /** Sets bits of the device state (1 locked, 0x1000 natively locked). */
    public synchronized void setActionFlag(int flag)
    {
        prefs.edit().putInt("device_state", getDeviceState() | flag).apply();
    }

    public synchronized void clearActionFlag(int flag)
    {
        prefs.edit().putInt("device_state", getDeviceState() & ~flag).apply();
    }

    /** Marks a feature (a bit) that this device cannot run (16: contacts sync). */
    public synchronized void addUnsupportedFeature(int feature)
    {
        prefs.edit().putInt("unsupported_features", prefs.getInt("unsupported_features", 0) | feature).apply();
    }

    /** The wipe turned the system's automatic sync off; the restore turns it back on. */
    public boolean isMasterSyncRestoreNeeded()
    {
        return prefs.getBoolean("master_sync_restore", false);
    }

    public void setMasterSyncRestoreNeeded(boolean needed)
    {
        prefs.edit().putBoolean("master_sync_restore", needed).apply();
    }

    /** Whether the support reports are on: the device configuration's "EnablePssReportsAndroid". */
    public boolean isReportingEnabled()
    {
        return com.renratro.psscore.utils.ConfigurationManager.getInstance().get("EnablePssReportsAndroid", Boolean.class, false);
    }

    /** What the network-available receiver retries when the network returns. */
    public void setRetryMode(int mode)
    {
        prefs.edit().putInt("retry_mode", mode).apply();
    }

    /** The install's anonymous id (a UUID, as the support events carry it), made on first use and kept. */
    public synchronized String getAnonymousId()
    {
        String id = getString("anonymous_id");
        if (id == null)
        {
            id = java.util.UUID.randomUUID().toString();
            putString("anonymous_id", id);
        }
        return id;
    }

    /** Sets the device's lock and wipe state bits as a whole. */
    public synchronized void setDeviceState(int state)
    {
        prefs.edit().putInt("device_state", state).apply();
    }

    /** The startup screen is to open on boot. */
    public boolean shouldShowStartup()
    {
        return prefs.getBoolean("show_startup", false);
    }

    /** When the last request went to the server; -1 when none did. */
    public long getLastRequestTime()
    {
        return prefs.getLong("last_request_time", -1L);
    }

    public boolean hasLastSync()
    {
        return prefs.contains("last_sync_time");
    }

    public long getLastSyncTime()
    {
        return prefs.getLong("last_sync_time", -1L);
    }

    /** Keeps the device's phone number (mobile directory number). */
    public void setMdn(String mdn)
    {
        putString("phonenumber", mdn);
    }

    /** Auto-provisioning has been done (or found not to apply). */
    public boolean isAutoProvisionDone()
    {
        return prefs.getBoolean("auto_provision_done", false);
    }

    public void setAutoProvisionDone(boolean done)
    {
        putBoolean("auto_provision_done", done);
    }

    /** The provisioning status the server last answered (null when it gave none). */
    public void setLastProvisioningStatus(String status)
    {
        putString("last_provisioning_status", status);
    }

    public void setEndpointId(String endpointId)
    {
        putString("endpoint_identifier", endpointId);
    }

    public void setGcmSenderId(String senderId)
    {
        putString("gcm_sender_id", senderId);
    }

    // The privacy categories screen's cached counts and server recheck
    public int getInt(String key, int defaultValue)
    {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLastServerRecheckTime()
    {
        return prefs.getLong("last_server_recheck_time", 0L);
    }

    public void setLastServerRecheckTime(long time)
    {
        prefs.edit().putLong("last_server_recheck_time", time).apply();
    }

    /** The session the security server gave this device; null before one. */
    public String getSessionId()
    {
        return getString("session_id");
    }
}
