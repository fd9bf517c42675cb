package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.SharedPreferences;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The anti-theft data of the app, kept in the "ws.data" preferences.
 */
public class DataStorage {
    private static DataStorage sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private DataStorage(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("ws.data", Context.MODE_PRIVATE);
    }

    /** Makes sure the storage is set up (read) before its values are used. */
    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized DataStorage getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DataStorage(context);
        }
        return sInstance;
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public boolean isActivated() {
        return com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext).isActivated();
    }

    public void setActivated(boolean activated) {
        com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext).setActivated(activated);
    }

    /**
     * The EULA state is kept by RegistrationStorage.
     */
    public boolean isEulaAccepted() {
        return RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    public void setEulaAccepted(boolean accepted) {
        RegistrationStorage.getInstance(mContext).setEulaAccepted(accepted);
    }

    /**
     * The app's name as branded; the label of the application when no branding set one.
     */
    public String getAppName() {
        String name = getString("app_name", null);
        return null != name ? name : String.valueOf(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
    }

    public String getProductName() {
        return getString("product_name", getAppName());
    }

    public String getAppTitle() {
        return getString("app_title", getAppName());
    }

    /** The device's current time, in milliseconds. */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public long getLicenseStartTime() {
        return getLong("license_start_time", 0);
    }

    public String getUserName() {
        return getString("user_name", "");
    }

    public String getUserEmail() {
        return getString("user_email", "");
    }

    // Anti-theft, backup and subscription state

    public String getOwnerNumber() {
        return getString("owner_number", "");
    }

    public String getPhoneNumber() {
        return getString("phone_number", "");
    }

    public String getCountryCode() {
        return getString("country_code", "");
    }

    public String getAdminPhoneNumber() {
        return getString("admin_phone_number", "");
    }

    public String getDefaultNumber() {
        return getString("default_number", "");
    }

    public String getSimNotifyNumber() {
        return getString("sim_notify_number", "");
    }

    public boolean isSimNotifyPending() {
        return getBoolean("sim_notify_pending", false);
    }

    public long getUnsafeSimTime() {
        return getLong("unsafe_sim_time", 0L);
    }

    public String getLockMessage() {
        return getString("lock_message", "");
    }

    public boolean isLockMessageEnabled() {
        return getBoolean("lock_message_enabled", false);
    }

    public String getLockCommand() {
        return getString("lock_command", "");
    }

    public String getLocationCommand() {
        return getString("location_command", "");
    }

    public boolean isDeviceLocked() {
        return getBoolean("device_locked", false);
    }

    public boolean isLockPending() {
        return getBoolean("lock_pending", false);
    }

    public boolean isLockActive() {
        return getBoolean("device_locked", false);
    }

    public boolean canSendSms() {
        return getBoolean("can_send_sms", true);
    }

    public int getWrongPinAttempts() {
        return getInt("wrong_pin_attempts", 0);
    }

    public boolean isPendingAuthSim() {
        return getBoolean("pending_auth_sim", false);
    }

    public boolean isPendingFaParams() {
        return getBoolean("pending_fa_params", false);
    }

    public boolean isCaptureCamEnabled() {
        return getBoolean("capture_cam_enabled", false);
    }

    public boolean isLockEnabled() {
        return getBoolean("lock_on_sim_change", false);
    }

    public boolean isAirplaneLock() {
        return getBoolean("airplane_lock", false);
    }

    public boolean isNoSimLock() {
        return getBoolean("no_sim_lock", false);
    }

    public boolean isAlarmLockEnabled() {
        return getBoolean("alarm_lock", false);
    }

    public boolean isCspAuthEnabled() {
        return getBoolean("csp_auth", false);
    }

    public boolean isRegistered() {
        return getBoolean("registered", false);
    }

    public String getDeviceState() {
        return getString("device_state", "");
    }

    public boolean isLocationTrackingOn() {
        return getBoolean("location_tracking", false);
    }

    public boolean isLocationEnabled() {
        return getBoolean("location_on_sim_change", false);
    }

    public boolean isLockAlertEnabled() {
        return getBoolean("lock_alert", false);
    }

    public boolean isGeoFencingEnabled() {
        return getBoolean("geo_fencing", false);
    }

    public boolean isLegacyActivated() {
        return getBoolean("legacy_activated", false);
    }

    public long getLastHeartbeat() {
        return getLong("last_heartbeat", 0L);
    }

    public String getBuddyList() {
        return getString("buddy_list", "");
    }

    public boolean isBuddyListSynced() {
        return getBoolean("buddy_list_synced", false);
    }

    public boolean isSmscEnabled() {
        return getBoolean("smsc_enabled", false);
    }

    public boolean isUserUpdateReceived() {
        return getBoolean("user_update_received", false);
    }

    public boolean isUserUpdateAcked() {
        return getBoolean("user_update_acked", false);
    }

    public String getPlanDuration() {
        return getString("plan_duration", "");
    }

    /** Whether the no-ads notification is to be shown. */
    public void setMonetizationNotificationEnabled(boolean enabled) {
        putBoolean("monetization_notification_enabled", enabled);
    }

    /** The ad placements that the monetization configuration turns on (bits of MonetizationAdsConfig). */
    public String getMonetizationAdsFlags() {
        return getString("monetization_ads_flags", "0");
    }

    public String getCurrencyAndValue() {
        return getString("currency_and_value", "");
    }

    public long getLastPurchaseTime() {
        return getLong("last_purchase_time", 0L);
    }

    public boolean isFreeUser() {
        return getBoolean("free_user", false);
    }

    public boolean isSettingsCorrupted() {
        return getBoolean("settings_corrupted", false);
    }

    public boolean isLockOnLoadDisabled() {
        return getBoolean("lock_on_load_disabled", false);
    }

    public boolean isSimRemovedOnBoot() {
        return getBoolean("sim_removed_on_boot", false);
    }

    public String getSecurityQuestion() {
        return getString("security_question", "");
    }

    public void setPhoneNumber(String value) {
        putString("phone_number", value);
    }

    public void setNumber(String value) {
        putString("phone_number", value);
    }

    public void setUnsafeSimTime(long value) {
        putLong("unsafe_sim_time", value);
    }

    public void setLockCommand(String value) {
        putString("lock_command", value);
    }

    public void setLocationCommand(String value) {
        putString("location_command", value);
    }

    public void setWrongPinAttempts(int value) {
        putInt("wrong_pin_attempts", value);
    }

    public void setPendingAuthSim(boolean value) {
        putBoolean("pending_auth_sim", value);
    }

    public void setPendingFaParams(boolean value) {
        putBoolean("pending_fa_params", value);
    }

    public void setDeviceState(String value) {
        putString("device_state", value);
    }

    public void setLastHeartbeat(long value) {
        putLong("last_heartbeat", value);
    }

    public void setSmscEnabled(boolean value) {
        putBoolean("smsc_enabled", value);
    }

    public void setSmscChanged(boolean value) {
        putBoolean("smsc_changed", value);
    }

    public void setUserUpdateReceived(boolean value) {
        putBoolean("user_update_received", value);
    }

    public void setEmail(String value) {
        putString("user_email", value);
    }

    public void setAccountEmail(String value) {
        putString("account_email", value);
    }

    public void setPendingEmail(String value) {
        putString("pending_email", value);
    }

    public void setLanguage(String value) {
        putString("language", value);
    }

    /** The PIN, and its hash where PINUtils checks it. */
    public void setPin(String value) {
        putString("pin", value);
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).putString("pin_hash",
                com.zenrivio.encryptionv1.HashUtils.hash(value));
    }

    public void setProvisioningId(String value) {
        putString("provisioning_id", value);
    }

    public void setPartnerId(String value) {
        putString("partner_id", value);
    }

    public void setMpServer(String value) {
        putString("mp_server", value);
    }

    public void setEnrollmentServer(String value) {
        putString("enrollment_server", value);
    }

    public void setBranding(String value) {
        putString("branding", value);
    }

    public void setAccountId(String value) {
        putString("account_id", value);
    }

    public void setStateSynced(boolean value) {
        putBoolean("state_synced", value);
    }

    public void setFlxEnabled(boolean value) {
        putBoolean("flx_enabled", value);
    }

    public void setAppUpdated(boolean value) {
        putBoolean("app_updated", value);
    }

    public void setEncryptedProductKey(String value) {
        putString("encrypted_product_key", value);
    }

    public void setPaymentPlans(String value) {
        putString("payment_plans", value);
    }

    public void setLicenseLimit(String value) {
        putString("license_limit", value);
    }

    public void setLicenseQuantity(String value) {
        putString("license_quantity", value);
    }

    public void setAccountSubscription(int value) {
        putInt("account_subscription", value);
    }

    /** The backup settings' main switch. */
    public boolean isAutoBackupEnabled() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_auto_backup_enabled_key", false);
    }

    public long getLastAutoBackupTime() {
        return getLong("last_auto_backup_time", 0L);
    }

    public void setLastAutoBackupTime(long value) {
        putLong("last_auto_backup_time", value);
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public boolean isSubKeyRequired() {
        return getBoolean("sub_key_required", false);
    }

    /** The buddies, kept as "name:number" records separated by ";". */
    public java.util.Vector<com.zenrivio.wsstorage.StorageRecord> getBuddies() {
        java.util.Vector<com.zenrivio.wsstorage.StorageRecord> buddies = new java.util.Vector<com.zenrivio.wsstorage.StorageRecord>();
        for (String record : getBuddyList().split(";")) {
            String[] fields = record.split(":", -1);
            if (fields.length == 2 && fields[1].length() > 0) {
                buddies.add(new com.zenrivio.wsstorage.StorageRecord(fields[0], fields[1]));
            }
        }
        return buddies;
    }

    public void addBuddy(String name, String number, boolean synced) {
        String list = getBuddyList();
        putString("buddy_list", (list.length() == 0 ? "" : list + ";") + name.replace(":", " ").replace(";", " ") + ":" + number);
        putBoolean("buddy_list_synced", synced);
    }

    /** Wrong unlocks before the camera takes a photo. */
    public int getLockAttempts() {
        return getInt("lock_attempts", 3);
    }

    public void setLockAttempts(int attempts) {
        putInt("lock_attempts", attempts);
    }

    /** The user's switch: send the location when the battery runs low. */
    public boolean isLocationOnLowBattery() {
        return getBoolean("low_battery_location", false);
    }

    public void setLowBatteryLocation(boolean send) {
        putBoolean("low_battery_location", send);
    }

    public boolean isBatteryEventEnabled() {
        return getBoolean("battery_event_enabled", true);
    }

    /** No low-battery location was sent since the battery was last charged (kept in SettingsStore). */
    public boolean isFirstTrigger() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isFirstTrigger();
    }

    public void setBatteryTriggered(boolean triggered) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setFirstTrigger(triggered);
    }

    /** 0 never backed up, 1 nothing new, 2 backup pending, 3 backed up. */
    public int getBackupStatus() {
        return getInt("backup_status", 0);
    }

    public void setBackupStatus(int status) {
        putInt("backup_status", status);
    }

    public long getLastSmsBackupTime() {
        return getLong("last_sms_backup_time", 0L);
    }

    public void setLastSmsBackupTime(long time) {
        putLong("last_sms_backup_time", time);
    }

    public long getLastCallLogBackupTime() {
        return getLong("last_calllog_backup_time", 0L);
    }

    public void setLastCallLogBackupTime(long time) {
        putLong("last_calllog_backup_time", time);
    }

    public long getLastContactsBackupTime() {
        return getLong("last_contacts_backup_time", 0L);
    }

    public void setLastContactsBackupTime(long time) {
        putLong("last_contacts_backup_time", time);
    }

    public long getUnsafeSimInsertedTime() {
        return getUnsafeSimTime();
    }

    public String getUserPhoneNumber() {
        return getPhoneNumber();
    }

    /** The lock state: the device is locked, and a lock waits to be shown again. */
    public void setLockFlags(boolean locked, boolean pending) {
        mPrefs.edit().putBoolean("device_locked", locked).putBoolean("lock_pending", pending).commit();
    }

    /** Stores an SMS to send again (address, body, try count, delete after sending). */
    public synchronized void storeSmsForResend(String address, String body, int tries, boolean delete) {
        try {
            org.json.JSONArray stored = new org.json.JSONArray(getString("sms_resend", "[]"));
            stored.put(new org.json.JSONArray().put(address).put(body).put(tries).put(delete));
            putString("sms_resend", stored.toString());
        } catch (org.json.JSONException e) {
            putString("sms_resend", "[]");
        }
    }

    /** The stored SMS as {address, body, tries, delete}. */
    public synchronized java.util.List<String[]> getSmsForResend() {
        java.util.List<String[]> list = new java.util.ArrayList<String[]>();
        try {
            org.json.JSONArray stored = new org.json.JSONArray(getString("sms_resend", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                org.json.JSONArray sms = stored.getJSONArray(i);
                list.add(new String[] { sms.getString(0), sms.getString(1), sms.getString(2), sms.getString(3) });
            }
        } catch (org.json.JSONException e) {
            list.clear();
        }
        return list;
    }

    public synchronized void clearSmsForResend() {
        putString("sms_resend", "[]");
    }

    /** The plan's price as shown to the user. */
    public String getDisplayPrice() {
        return getString("display_price", "");
    }

    /** The buddies' numbers: every buddy (", " between them) or the first; with the name before each number. */
    public String getBuddyNumber(boolean all, boolean withName) {
        StringBuilder numbers = new StringBuilder();
        for (com.zenrivio.wsstorage.StorageRecord buddy : getBuddies()) {
            if (numbers.length() > 0) {
                numbers.append(", ");
            }
            String name = buddy.getField(0);
            numbers.append(withName && name.length() > 0 ? name + " " + buddy.getField(1) : buddy.getField(1));
            if (!all) {
                break;
            }
        }
        return numbers.toString();
    }

    /** Where the client update is downloaded from (the clu command's answer). */
    public void setUpdateUrl(String url) {
        putString("update_url", url);
    }

    public String getUpdateUrl() {
        return getString("update_url", "");
    }

    public boolean isAppUpdateRequired() {
        return getBoolean("app_update_required", false);
    }

    public void setAppUpdateRequired(boolean required) {
        putBoolean("app_update_required", required);
    }

    /** The device came with a tablet offer (its own asp pair). */
    public boolean hasTabOffer() {
        return getBoolean("tab_offer", false);
    }

    /** The SIM now in the device becomes the one that the state is kept for. */
    public void refreshSimState() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        putInt("sim_state", tm.getSimState());
        putBoolean("sim_removed_on_boot", tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_ABSENT);
    }

    /** The buddies' names, as getBuddyNumber gives their numbers. */
    public String getBuddyNames(boolean all, boolean withNumber) {
        StringBuilder names = new StringBuilder();
        for (com.zenrivio.wsstorage.StorageRecord buddy : getBuddies()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            String name = buddy.getField(0).length() > 0 ? buddy.getField(0) : buddy.getField(1);
            names.append(withNumber && !name.equals(buddy.getField(1)) ? name + " " + buddy.getField(1) : name);
            if (!all) {
                break;
            }
        }
        return names.toString();
    }

    public boolean hasUserName() {
        return getUserName().length() > 0;
    }

    /** The lock sounds the alarm too. */
    public boolean isAlarmEnabled() {
        return isAlarmLockEnabled();
    }

    /** When the shown lock began (0: no lock). */
    public long getLockTime() {
        return getLong("lock_time", 0L);
    }

    public void setLockTime(long time) {
        putLong("lock_time", time);
    }

    /** The find-device state the server gave (ds): "1" while the owner looks for the device. */
    public String getFindDeviceStatus() {
        return getString("find_device_status", "0");
    }

    public void setFindDeviceStatus(String status) {
        putString("find_device_status", status);
    }

    /** The owner turned off the check of the SIM card. */
    public boolean isSimCheckDisabled() {
        return getBoolean("sim_check_disabled", false);
    }

    /** The SIMs (by subscriber id) the owner trusts, separated by ",". */
    public boolean isSafeImsi(String imsi) {
        return imsi != null && java.util.Arrays.asList(getString("safe_imsi", "").split(",")).contains(imsi);
    }

    public void addSafeImsi(String imsi) {
        if (imsi != null && imsi.length() > 0 && !isSafeImsi(imsi)) {
            String list = getString("safe_imsi", "");
            putString("safe_imsi", list.length() == 0 ? imsi : list + "," + imsi);
        }
    }

    /** A trusted SIM was added that the server does not know yet. */
    public void setSafeSimUpdatePending(boolean pending) {
        putBoolean("safe_sim_update_pending", pending);
    }

    /** The security questions: "#"-separated question index and answer pairs. */
    public String getSecurityQuestions() {
        return getSecurityQuestion();
    }

    /** The title of the app's dialogs: the app's name. */
    public String getDialogTitle() {
        return getAppName();
    }

    /** Removes all the anti-theft data: written at once (now) or in the background. */
    public void clearData(boolean now) {
        SharedPreferences.Editor editor = mPrefs.edit().clear();
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** The price points the server gave (the GP command's pp), as JSON. */
    public String getPricePointsJson() {
        return getString("payment_plans", "");
    }

    /** The affiliate and product (ASP) of the purchase under way. */
    public void setPurchaseAsp(String asp) {
        putString("purchase_asp", asp);
    }

    public String getAspIdParam() {
        return getString("purchase_asp", "");
    }

    /** The licence's time left from now (or its length from its start), in milliseconds. */
    public long getRemainingValidity(boolean fromStart) {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getSubscriptionLengthMillis(fromStart);
    }

    public boolean isTablet() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isTabletDevice();
    }

    /** Survey answers wait to be sent. */
    public boolean isSurveySubmitPending() {
        return getBoolean("survey_submit_pending", false);
    }

    /** The MLS promotion's state, kept with the settings. */
    public int getMlsDisplayState() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getMlsDisplayState();
    }

    public void setMlsDisplayState(int state) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setMlsDisplayState(state);
    }

    public int getMlsSessionCount() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getMlsSessionCount();
    }

    public void setMlsSessionCount(int count) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setMlsSessionCount(count);
    }

    public int getMlsPromoDisplayCount() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getMlsPromoDisplayCount();
    }

    public void setMlsPromoDisplayCount(int count) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setMlsPromoDisplayCount(count);
    }

    /** The promotion trial's state as the server last told it (4: the trial runs). */
    public int getTrialState() {
        return getInt("trial_state", 0);
    }

    /** The app's version before its last upgrade ("" when none was kept). */
    public String getOldVersion() {
        return getString("old_version", "");
    }

    /** The loopback page's retry count, kept with the settings. */
    public long getRetryCount() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getRetryCount();
    }

    public void setRetryCount(long count) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setRetryCount(count);
    }

    /** The user update's last error, as the server gave it. */
    public void setUserUpdateError(com.ixsarix.commands.UserUpdateCommand.UserUpdateError error) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).putString("UserEmailError", error.name());
    }

    /** The SIM state kept since the last boot: removed, and a notification owed for it. */
    public void updateSimState(boolean removed, boolean notifyPending) {
        mPrefs.edit().putBoolean("sim_removed_on_boot", removed).putBoolean("sim_notify_pending", notifyPending).commit();
    }

    /** At boot, a setup left half done (a lock screen shown, a transfer running) starts over. */
    public void resetSetupState() {
        mPrefs.edit().putBoolean("lock_screen_active", false).putBoolean("lock_screen_showing", false).commit();
    }

    /** Buy notifications on events (SMS, apps, SD card, browsing, contacts) are on. */
    public boolean isEventNotificationEnabled() {
        return getBoolean("event_notification_enabled", true);
    }

    /** When any event notification was last shown. */
    public long getMasterEventTime() {
        return getLong("event_time_master", 0L);
    }

    public void updateMasterEventTime() {
        putLong("event_time_master", System.currentTimeMillis());
    }

    public long getEventTime(com.ixsarix.notification.EventBasedNotification.EventTypes event) {
        return getLong("event_time_" + event.name(), 0L);
    }

    public void updateEventTime(com.ixsarix.notification.EventBasedNotification.EventTypes event) {
        putLong("event_time_" + event.name(), System.currentTimeMillis());
    }

    /** The licence is paid or on trial and has not run out. */
    public boolean isLicensed() {
        com.zenrivio.wsstorage.ConfigManager config = com.zenrivio.wsstorage.ConfigManager.getInstance(mContext);
        return !config.isFree() && config.getLicenseExpiry() > System.currentTimeMillis();
    }

    /** A lock or a SIM authentication waits to be done. */
    public boolean hasPendingAction() {
        return isLockPending() || isPendingAuthSim();
    }

    /** The app's screens ask for the PIN (a PIN is set and the owner wants it asked). */
    public boolean isPinRequired() {
        return getBoolean("pin_required", true)
                && com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getString("pin_hash", "").length() > 0;
    }

    /** The app's screens are open without the PIN, so a wipe asks for it first. */
    public boolean isPinLess() {
        return !isPinRequired();
    }

    /** Track SIM: buddies are told by SMS when an unknown SIM is put in. */
    public boolean isTrackSimEnabled() {
        return com.zenrivio.wsstorage.ConfigManager.getInstance(mContext).isUnsafeSimSmsEnabled();
    }

    public void setTrackSimEnabled(boolean enabled) {
        com.zenrivio.wsstorage.ConfigManager.getInstance(mContext).setUnsafeSimSmsEnabled(enabled);
    }

    /** A subscription key was sent and its answer is awaited. */
    public void setTupPending(boolean pending) {
        putBoolean("tup_pending", pending);
    }

    /** Times the upgrade prompt was shown (capped by the prompt). */
    public int getForceUpgradeCounter() {
        return getInt("force_upgrade_counter", 0);
    }

    public void setForceUpgradeCounter(int count) {
        putInt("force_upgrade_counter", count);
    }

    /** The upgrade prompt last shown was the forced one. */
    public void setForceUpgradeMandatory(boolean mandatory) {
        putBoolean("force_upgrade_mandatory", mandatory);
    }

    /** The download link the upgrade server gave ("download_link"), or "". */
    public String getDownloadUrl() {
        return getString("download_link", "");
    }

    public void setDownloadLink(String link) {
        putString("download_link", link);
    }

    /** The prompt is forced on each start (the forced prompt was the last shown). */
    public boolean isForceUpgradeRequired() {
        return getBoolean("force_upgrade_mandatory", false);
    }

    /** The upgrade server's answer: invitations left (-1: none asked for this build yet). */
    public int getNotificationAttempt() {
        return getInt("notification_attempt", -1);
    }

    public void setNotificationAttempt(int attempts) {
        putInt("notification_attempt", attempts);
    }

    /** The upgrade server's answer: the upgrade is forced once the invitations are used. */
    public boolean isForceUpgradeFlag() {
        return getBoolean("force_upgrade", false);
    }

    public void setForceUpgrade(boolean force) {
        putBoolean("force_upgrade", force);
    }

    /** The invitation is shown at this start (every other start). */
    public boolean shouldShowAtAlternateLaunch() {
        return getBoolean("show_at_alternate_launch", true);
    }

    public void setShouldShowAtAlternateLaunch(boolean show) {
        putBoolean("show_at_alternate_launch", show);
    }

    /** The build the upgrade server was last asked about. */
    public String getStoredBuildVersion() {
        return getString("stored_build_version", "");
    }

    public void setStoredBuildVersion(String version) {
        putString("stored_build_version", version);
    }

    public void setUpgradeDisplayed(boolean displayed) {
        putBoolean("upgrade_displayed", displayed);
    }

    /** The install's branding was set up from its referrer (the start's branding task). */
    public boolean isBrandingInitialized() {
        return getBoolean("branding_initialized", false);
    }

    /** The install id the referrer carried, kept where the activation reads it. */
    public void setInstallId(String installId) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).putString("install_id", installId);
    }

    /** The device is set up as a tablet. */
    public void enableTabletSettings() {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setTabletDevice();
    }

    /** The device is set up as a phone. */
    public void disableTabletSettings() {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).setPhoneDevice();
    }

    /**
     * Remembers the user's answer on the legacy open-Wi-Fi prompt: a blocked access point by BSSID,
     * an allowed network by SSID, on the legacy protection's lists.
     */
    public void saveWifiChoice(String network, boolean blocked) {
        com.zenrivio.wifiprotection.WiFiManager wifi = com.zenrivio.wifiprotection.WiFiManager.getInstance(mContext);
        if (blocked) {
            wifi.addWifiToBlackList(network);
        } else {
            wifi.addWifiToWhiteList(network);
        }
    }

    public int getBuddyCount() {
        return getBuddies().size();
    }

    /** A provisioning id was stored for this device. */
    public boolean usesProvisioningId() {
        return getString("provisioning_id", "").length() > 0;
    }

    /** Phone auto lock (lock when the screen locks) was turned on. */
    public boolean isAutoLockEnabled() {
        return getBoolean("auto_lock_enabled", false);
    }

    private static final androidx.lifecycle.MutableLiveData<Boolean> sBuddyLiveData = new androidx.lifecycle.MutableLiveData<Boolean>();
    private static final androidx.lifecycle.MutableLiveData<Boolean> sSettingsLiveData = new androidx.lifecycle.MutableLiveData<Boolean>();

    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("buddy_list".equals(key)) {
                sBuddyLiveData.postValue(true);
            }
            sSettingsLiveData.postValue(true);
        }
    };

    /** Tells its observers each time the buddy list changes. */
    public androidx.lifecycle.LiveData<Boolean> getBuddyLiveData() {
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
        return sBuddyLiveData;
    }

    /** Tells its observers each time a setting of this storage changes. */
    public androidx.lifecycle.LiveData<Boolean> getSettingsLiveData() {
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
        return sSettingsLiveData;
    }

    /** Auto backup was never turned on or off, and its reminder was not turned away. */
    public boolean isAutoSecurityNeverSet() {
        return !mPrefs.contains("auto_backup_enabled") && !getBoolean("auto_security_reminder_disabled", false);
    }

    public void disableAutoSecurityReminder() {
        putBoolean("auto_security_reminder_disabled", true);
    }

    /** 2: the manual backup row is not shown. */
    public int getBackupDisplayMode() {
        return getInt("backup_display_mode", 0);
    }

    /** The user took the feedback survey. */
    public boolean isSurveyCompleted() {
        return getBoolean("survey_completed", false);
    }

    /** When the feedback survey prompt last opened. */
    public void setLastSurveyTime(long time) {
        putLong("last_survey_time", time);
    }

    public long getLastSurveyTime() {
        return getLong("last_survey_time", 0L);
    }

    /** When the product was activated (0: not activated), as the carrier settings hold it. */
    public long getActivationTime() {
        return com.zenrivio.verizon.settings.VerizonSettings.getInstance(mContext).getActivationTime();
    }

    /** The MCC of the country chosen for buddy numbers. */
    public String getMcc() {
        return getString("mcc", "");
    }

    public void setMcc(String mcc) {
        putString("mcc", mcc);
    }

    /**
     * The buddies with their ids (1 for the first): the list is first rid of the records that
     * deleteBuddy emptied, so the ids hold until the next call.
     */
    public java.util.Vector<com.zenrivio.wsstorage.StorageRecord> getBuddyRecords() {
        java.util.Vector<com.zenrivio.wsstorage.StorageRecord> buddies = getBuddies();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < buddies.size(); i++) {
            list.append(i == 0 ? "" : ";").append(buddies.get(i).getField(0)).append(':').append(buddies.get(i).getField(1));
            buddies.get(i).withId(String.valueOf(i + 1));
        }
        if (!list.toString().equals(getBuddyList())) {
            putString("buddy_list", list.toString());
        }
        return buddies;
    }

    /** Empties the buddy record of the id getBuddyRecords gave (the others keep their ids). */
    public void deleteBuddy(Long id) {
        String[] records = getBuddyList().split(";", -1);
        if (id != null && id >= 1 && id <= records.length) {
            records[(int) (id - 1)] = ":";
            putString("buddy_list", android.text.TextUtils.join(";", records));
            putBoolean("buddy_list_synced", false);
        }
    }

    /** The number last typed in the add-buddy dialog. */
    public void setBuddyNumberInput(String number) {
        putString("buddy_number_input", number);
    }

    /** The buddies as the user update (UU) carries them: "name:number" joined by ",", ":" for none. */
    public String getBuddyListData() {
        StringBuilder data = new StringBuilder();
        for (com.zenrivio.wsstorage.StorageRecord buddy : getBuddies()) {
            data.append(data.length() == 0 ? "" : ",").append(buddy.getField(0)).append(':').append(buddy.getField(1));
        }
        return data.length() == 0 ? ":" : data.toString();
    }

    /** Whether the restore's duplicate warning has been shown (the restore menu then asks for the PIN instead). */
    public boolean isDuplicatePromptShown() {
        return getBoolean("duplicate_prompt_shown", false);
    }

    /** Whether backups and restores wait for an unmetered network (the backup-on-Wi-Fi-only setting). */
    public boolean requiresUnmeteredNetwork() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isWifiOnly();
    }

    /** The backup-on-Wi-Fi-only setting (the backup settings' Wi-Fi row). */
    public boolean isWifiEnabled() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isWifiOnly();
    }

    public void setWifiEnabled(Boolean wifiOnly) {
        com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).putBoolean("backup_wifi_only", wifiOnly);
    }

    public void setLockMessage(String message) {
        putString("lock_message", message);
    }

    public void setAlarmEnabled(Boolean enabled) {
        putBoolean("alarm_lock", enabled);
    }

    /** The user's switch: send the location to the buddies when the SIM changes. */
    public boolean isAutoSendLocation() {
        return getBoolean("auto_send_location", false);
    }

    public void setAutoSendLocation(Boolean send) {
        putBoolean("auto_send_location", send);
    }

    public void setAirplaneLock(Boolean lock) {
        putBoolean("airplane_lock", lock);
    }

    public void setCaptureCamEnabled(boolean enabled) {
        putBoolean("capture_cam_enabled", enabled);
    }

    public void setNoSimLock(boolean lock) {
        putBoolean("no_sim_lock", lock);
    }

    /** The account is a cellular-only one (no location sending to buddies). */
    public boolean isCellularOnly() {
        return getBoolean("cellular_only", false);
    }

    public String getNickName() {
        return getString("nick_name", "");
    }

    public void setUserEmail(String email) {
        putString("user_email", email);
    }

    public void setUserName(String name) {
        putString("user_name", name);
    }

    /** The user lets the app manage its notifications (the general settings' row). */
    public boolean isManageNotifications() {
        return getBoolean("manage_notifications", false);
    }

    public void setManageNotifications(boolean manage) {
        putBoolean("manage_notifications", manage);
    }

    /** The PIN prompt also takes a fingerprint. */
    public boolean isFingerprintEnabled() {
        return getBoolean("fingerprint_enabled", false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        putBoolean("fingerprint_enabled", enabled);
    }

    /** The plan of the purchase last begun: its duration and its price ("USD 9.99"). */
    public void setPurchasePlanDuration(String duration) {
        putString("purchase_plan_duration", duration);
    }

    public void setPurchasePlanPrice(String price) {
        putString("purchase_plan_price", price);
    }

    /** Block the phone's task killer (mini mode) while the uninstall watch runs; off unless set. */
    public boolean isTaskKillerBlockEnabled() {
        return getBoolean("task_killer_block", false);
    }

    /** The overall status last reported to the server ("" before any). */
    public void setLastStatusReport(String report) {
        putString("last_status_report", report);
    }

    /** The threats of the last device scan reported ("" before any). */
    public void setLastThreatReport(String report) {
        putString("last_threat_report", report);
    }

    /** The overall status was reported since the status component started. */
    public void setStatusReported(boolean reported) {
        putBoolean("status_reported", reported);
    }
}
