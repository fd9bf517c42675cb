package com.zenrivio.registration.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registration and EULA state, kept in the "registration" preferences.
 */
public class RegistrationStorage {
    private static RegistrationStorage sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private RegistrationStorage(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("registration", Context.MODE_PRIVATE);
    }

    public static synchronized RegistrationStorage getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new RegistrationStorage(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The device's registration (its product key), or null while it is not registered. */
    public static String getRegistration(Context context) {
        return getInstance(context).getRegistrationKey();
    }

    public boolean isEulaAccepted() {
        return mPrefs.getBoolean("eula_accepted", false);
    }

    public void setEulaAccepted(boolean accepted) {
        mPrefs.edit().putBoolean("eula_accepted", accepted).apply();
    }

    public void setBackgroundRegistration(boolean background) {
        mPrefs.edit().putBoolean("background_registration", background).apply();
    }

    public void setShowTutorial(boolean show) {
        mPrefs.edit().putBoolean("show_tutorial", show).apply();
    }

    public void setWelcomeShown(boolean shown) {
        mPrefs.edit().putBoolean("welcome_shown", shown).apply();
    }

    /** The account this device is registered to (kept by the account set-up). */
    public String getAccountId() {
        return com.alvavo.cdc.CdcInitState.getInstance(mContext).getAccountId();
    }

    public boolean hasShownWelcome() {
        return mPrefs.getBoolean("welcome_shown", false);
    }

    /** The onboarding has been completed (kept with the settings). */
    public boolean isOnboardingDone() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isOnboardingComplete();
    }

    public boolean isActivated() {
        return mPrefs.getBoolean("activated", false);
    }

    /** The CSP server already holds this device's enrollment data. */
    public boolean isEnrollmentDataSet() {
        return mPrefs.getBoolean("enrollment_data_set", false);
    }

    public boolean shouldSkipInAppUpdateCheck() {
        return mPrefs.getBoolean("skip_in_app_update_check", false);
    }

    /** A SIM (by serial) that the server knows as this account's. */
    public boolean isSimRegistered(String simSerial) {
        return simSerial != null && simSerial.equals(mPrefs.getString("registered_sim", null));
    }

    /** An activation was asked for and has not ended. */
    public boolean isActivationPending() {
        return mPrefs.getBoolean("activation_pending", false);
    }

    public void setRegistrationRequired(boolean required) {
        mPrefs.edit().putBoolean("registration_required", required).apply();
    }

    /** The product key that the command server gave (epk). */
    public void setEnrollmentKey(String key) {
        mPrefs.edit().putString("enrollment_key", key).apply();
    }

    /** The product key the device is registered with (the server's epk); null until it gives one. */
    public String getRegistrationKey() {
        return mPrefs.getString("enrollment_key", null);
    }

    public void setQuickTourShown(boolean shown) {
        mPrefs.edit().putBoolean("quick_tour_shown", shown).apply();
    }

    public void setActivationStarted(boolean started) {
        mPrefs.edit().putBoolean("activation_started", started).apply();
    }

    /** The app came with the device's system image. */
    public boolean isPreInstalled() {
        return (mContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Whether the licence is in its renewal. */
    public void setRenewalFlag(boolean renewal) {
        mPrefs.edit().putBoolean("renewal_flag", renewal).apply();
    }

    /** The e-mail the device is registered with. */
    public String getEmail() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getUserEmail();
    }

    /** The device is registered with the command server. */
    public boolean isRegistered() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).isRegistered();
    }

    public void setActivated(boolean activated) {
        mPrefs.edit().putBoolean("activated", activated).apply();
    }

    /** The app must be opened once after an upgrade: the carrier flow's launch-required flag. */
    public boolean needsRelaunch() {
        return com.zenrivio.launch.LaunchIntents.isLaunchRequired(mContext);
    }

    /** This install came preloaded (as the branding says): it registers without the user. */
    public void setPreloadEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("preload_enabled", enabled).apply();
    }

    public void setPendingUpgradeAction(boolean pending) {
        mPrefs.edit().putBoolean("pending_upgrade_action", pending).apply();
    }

    /** The legacy package, whose data this one took over on the upgrade, had its EULA accepted. */
    public boolean hasLegacyEulaAccepted() {
        return mPrefs.getBoolean("legacy_eula_accepted", false);
    }

    // The activation screen's state: its screen, its stored dialog, the phone and the typed account.

    public int getScreenState() {
        return mPrefs.getInt("screen_state", 0);
    }

    public void saveScreenState(int state) {
        mPrefs.edit().putInt("screen_state", state).apply();
    }

    /** The account was registered with the backend. */
    public boolean isSetupComplete() {
        return mPrefs.getBoolean("setup_complete", false);
    }

    public void setSetupComplete(boolean complete) {
        mPrefs.edit().putBoolean("setup_complete", complete).commit();
    }

    /** The name of the Constants.DialogID to show again, or "". */
    public String getDialogId() {
        return mPrefs.getString("dialog_id", "");
    }

    public void setDialogId(String id) {
        mPrefs.edit().putString("dialog_id", id).apply();
    }

    public String getDialogMessage() {
        return mPrefs.getString("dialog_message", "");
    }

    public String getDefaultTitle() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getDefaultTitle();
    }

    public boolean isTablet() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).isTabletDevice();
    }

    public String getPhoneCountry() {
        return mPrefs.getString("phone_country", "");
    }

    /** The e-mail of the account on the device, when one was saved. */
    public boolean hasDeviceEmail() {
        return mPrefs.contains("device_email");
    }

    public String getDeviceEmail() {
        return mPrefs.getString("device_email", "");
    }

    public String getPhoneNumber() {
        return mPrefs.getString("phone_number", "");
    }

    public void setPhone(String country, String number) {
        mPrefs.edit().putString("phone_country", country).putString("phone_number", number).apply();
    }

    /** The number the user typed; "" clears it. */
    public void setUserNumber(String number) {
        mPrefs.edit().putString("phone_number", number).apply();
    }

    public void setVerifyInProgress(boolean inProgress) {
        mPrefs.edit().putBoolean("verify_in_progress", inProgress).apply();
    }

    /** Replaces the verification code kept from an SMS. */
    public void clearVerificationCode(String code) {
        mPrefs.edit().putString("verification_code", code).apply();
    }

    public void setAwaitingSms(boolean awaiting) {
        mPrefs.edit().putBoolean("awaiting_sms", awaiting).apply();
    }

    public boolean hasPendingRetry() {
        return mPrefs.getBoolean("pending_retry", false);
    }

    public void setNetworkErrorPending(boolean pending) {
        mPrefs.edit().putBoolean("network_error_pending", pending).apply();
    }

    /** The account was made on this device (no credentials were saved before). */
    public boolean isNewUser() {
        return mPrefs.getBoolean("new_user", false);
    }

    public boolean hasPin() {
        return getPin().length() > 0;
    }

    public String getPin() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getString("pin", "");
    }

    public boolean isCredentialsSaved() {
        return getEmail().length() > 0;
    }

    /** The saved account's e-mail, as a reminder on the credentials screen. */
    public String getCredentialsHint() {
        return getEmail();
    }

    public void saveCredentials(String email, String pin) {
        mPrefs.edit().putBoolean("new_user", !isCredentialsSaved()).commit();
        com.ixsarix.dataStorage.DataStorage storage = com.ixsarix.dataStorage.DataStorage.getInstance(mContext);
        storage.setEmail(email);
        storage.setPin(pin);
    }

    public String getInstallId() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getInstallId();
    }

    public boolean isQuickTourDone() {
        return mPrefs.getBoolean("quick_tour_done", false);
    }

    public boolean isWelcomeDone() {
        return mPrefs.getBoolean("welcome_shown", false);
    }

    public boolean isAutoVerifyPending() {
        return mPrefs.getBoolean("auto_verify_pending", false);
    }

    public void setAutoVerifyPending(boolean pending) {
        mPrefs.edit().putBoolean("auto_verify_pending", pending).apply();
    }

    /** Starts counted since the renewal banner was closed. */
    public int getLaunchMmsCount() {
        return mPrefs.getInt("launch_mms_count", 0);
    }

    public void setLaunchMmsCount(int count) {
        mPrefs.edit().putInt("launch_mms_count", count).apply();
    }

    /** The product's period in days, as the registration was last updated with. */
    public void setSkuPeriodDays(int days) {
        mPrefs.edit().putInt("sku_period_days", days).apply();
    }

    /** The state of the registration's banner on the dashboard (0: none). */
    public void setBannerState(int state) {
        mPrefs.edit().putInt("banner_state", state).apply();
    }

    /** The registration holds: the device is activated. */
    public boolean isRegistrationValid() {
        return isActivated();
    }
}
