/*
 * Keeps the identity monitoring state as named keys in the store that IdentityPreferences.storage
 * returns, through one shared instance per application context. Each getter reads its own key with
 * a fixed default (empty string, 0 or false) for a key never written, and each setter commits a
 * one-key transaction. A few accessors tie keys together: setPrimaryEmail also moves the old value
 * to previous_primary_email, isMonitoringEnabled and getActivationState are derived from stored
 * values, and the PII code accessors share pending_flag with getPendingFlag and setPendingFlag.
 */
package com.zenrivio.identity.utils.storage;

import android.content.Context;

import com.zenrivio.android.storage.SettingsStorage;

/**
 * The identity monitoring state kept between screens and runs: the emails of the enrolment and
 * verification flows, the asset being worked on, statuses and flags. Kept in IdentityPreferences.
 */
public class IdentityStorage {
    /**
     * The shared instance; getInstance replaces it whenever a caller's application context is a
     * different object, and reads and writes it only under the class lock.
     */
    private static IdentityStorage sInstance;

    /**
     * Always the application context of what was passed in, so the shared instance keeps no
     * activity or other short-lived context from callers.
     */
    private final Context mContext;

    private IdentityStorage(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Looked up on each use, so the encrypted storage is used once its agent is registered. */
    private SettingsStorage storage() {
        return IdentityPreferences.storage(mContext);
    }

    /**
     * Compares contexts by reference: the cached instance comes back only when it holds the very
     * same application context object. Being synchronized on the class, two threads calling at
     * once for the first time end up with one instance.
     */
    public static synchronized IdentityStorage getInstance(Context context) {
        // Bound to the application it was asked for, so a later application gets its own.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new IdentityStorage(context);
        }
        return sInstance;
    }

    /**
     * Returns the context captured when this instance was built, not the context of the most
     * recent caller.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    /** True once the monitoring status of the primary email is "Enabled". */
    public boolean isMonitoringEnabled() {
        // Exact, case-sensitive match, so the empty default, "enabled" or any other status gives
        // false; FlowTriggerResolver.getTrigger picks "settings" or "onboarding" from this.
        return "Enabled".equals(getMonitoringStatus());
    }

    public boolean shouldShowWhatsNew() {
        // False until setWhatsNewPending(true) has been stored, so nothing is pending on a fresh
        // store.
        return storage().getBoolean("whats_new_pending", false);
    }

    public void setWhatsNewPending(boolean value) {
        storage().transaction().putBoolean("whats_new_pending", value).commit();
    }

    public String getPrimaryEmail() {
        // Empty string when no primary email was ever written.
        return storage().getString("primary_email", "");
    }

    /** The primary email before this one is kept as the previous primary email. */
    public void setPrimaryEmail(String value) {
        // Read before the write so the old value survives: setting a, then b, leaves primary b and
        // previous a; setting b again makes both b. With nothing stored yet, the previous email
        // becomes the empty string.
        String previous = getPrimaryEmail();
        // Both keys are put on one transaction and written by a single commit call.
        storage().transaction().putString("previous_primary_email", previous).putString("primary_email", value).commit();
    }

    public String getPreviousPrimaryEmail() {
        return storage().getString("previous_primary_email", "");
    }

    public String getCurrentMailAddress() {
        // Separate from the primary email; setPrimaryEmail leaves this key unchanged.
        return storage().getString("current_mail_address", "");
    }

    public void setCurrentMailAddress(String value) {
        storage().transaction().putString("current_mail_address", value).commit();
    }

    public String getEnrollEmail() {
        return storage().getString("enroll_email", "");
    }

    public void setEnrollEmail(String value) {
        storage().transaction().putString("enroll_email", value).commit();
    }

    public String getBasicScanEmail() {
        return storage().getString("basic_scan_email", "");
    }

    public void setBasicScanEmail(String value) {
        storage().transaction().putString("basic_scan_email", value).commit();
    }

    public String getBreachEmail() {
        return storage().getString("breach_email", "");
    }

    public void setBreachEmail(String value) {
        storage().transaction().putString("breach_email", value).commit();
    }

    public String getAssetPublicId() {
        // An empty result can mean no id was ever stored or an id that was explicitly set to
        // empty; callers can't tell these apart.
        return storage().getString("asset_public_id", "");
    }

    public void setAssetPublicId(String value) {
        storage().transaction().putString("asset_public_id", value).commit();
    }

    public String getPreferredEmail() {
        return storage().getString("preferred_email", "");
    }

    public void setPreferredEmail(String value) {
        storage().transaction().putString("preferred_email", value).commit();
    }

    public String getPreferredEmailPublicId() {
        return storage().getString("preferred_email_public_id", "");
    }

    public void setPreferredEmailPublicId(String value) {
        storage().transaction().putString("preferred_email_public_id", value).commit();
    }

    public String getEnrolledEmail() {
        return storage().getString("enrolled_email", "");
    }

    public void setEnrolledEmail(String value) {
        storage().transaction().putString("enrolled_email", value).commit();
    }

    public String getCsidActivationUrl() {
        return storage().getString("csid_activation_url", "");
    }

    public void setCsidActivationUrl(String value) {
        storage().transaction().putString("csid_activation_url", value).commit();
    }

    public String getTransactionKey() {
        return storage().getString("transaction_key", "");
    }

    public void setTransactionKey(String value) {
        storage().transaction().putString("transaction_key", value).commit();
    }

    public String getTransactionId() {
        return storage().getString("transaction_id", "");
    }

    public void setTransactionId(String value) {
        storage().transaction().putString("transaction_id", value).commit();
    }

    public String getOtpAccessToken() {
        return storage().getString("otp_access_token", "");
    }

    public void setOtpAccessToken(String value) {
        storage().transaction().putString("otp_access_token", value).commit();
    }

    public String getOtpCode() {
        return storage().getString("otp_code", "");
    }

    public void setOtpCode(String value) {
        storage().transaction().putString("otp_code", value).commit();
    }

    public String getUniqueId() {
        return storage().getString("unique_id", "");
    }

    public void setUniqueId(String value) {
        storage().transaction().putString("unique_id", value).commit();
    }

    public String getMonitoringStatus() {
        return storage().getString("monitoring_status", "");
    }

    public void setMonitoringStatus(String value) {
        // Stored verbatim; only the exact text "Enabled" makes isMonitoringEnabled true, so
        // "ENABLED" or a padded value reads as not monitoring.
        storage().transaction().putString("monitoring_status", value).commit();
    }

    public String getBreachErrorCode() {
        return storage().getString("breach_error_code", "");
    }

    public void setBreachErrorCode(String value) {
        storage().transaction().putString("breach_error_code", value).commit();
    }

    public String getOtpFlow() {
        return storage().getString("otp_flow", "");
    }

    public void setOtpFlow(String value) {
        storage().transaction().putString("otp_flow", value).commit();
    }

    public int getBreachCount() {
        // Zero until a count is stored; nothing here increments it, and callers always write the
        // whole value.
        return storage().getInt("breach_count", 0);
    }

    public void setBreachCount(int value) {
        storage().transaction().putInt("breach_count", value).commit();
    }

    public int getFlowStatus() {
        // Like every int key in this class it defaults to 0, so a stored 0 and a key never written
        // read the same.
        return storage().getInt("flow_status", 0);
    }

    public void setFlowStatus(int value) {
        storage().transaction().putInt("flow_status", value).commit();
    }

    public int getEnrollmentState() {
        return storage().getInt("enrollment_state", 0);
    }

    public void setEnrollmentState(int value) {
        storage().transaction().putInt("enrollment_state", value).commit();
    }

    public int getDwmEmailStatus() {
        return storage().getInt("dwm_email_status", 0);
    }

    public void setDwmEmailStatus(int value) {
        storage().transaction().putInt("dwm_email_status", value).commit();
    }

    public int getCsidStatus() {
        return storage().getInt("csid_status", 0);
    }

    public void setCsidStatus(int value) {
        storage().transaction().putInt("csid_status", value).commit();
    }

    public int getIdtpStatus() {
        return storage().getInt("idtp_status", 0);
    }

    public void setIdtpStatus(int value) {
        storage().transaction().putInt("idtp_status", value).commit();
    }

    public int getSubscriptionState() {
        return storage().getInt("subscription_state", 0);
    }

    public void setSubscriptionState(int value) {
        storage().transaction().putInt("subscription_state", value).commit();
    }

    public int getUserType() {
        return storage().getInt("user_type", 0);
    }

    public void setUserType(int value) {
        storage().transaction().putInt("user_type", value).commit();
    }

    public int getOnboardingOrigin() {
        return storage().getInt("onboarding_origin", 0);
    }

    public void setOnboardingOrigin(int value) {
        storage().transaction().putInt("onboarding_origin", value).commit();
    }

    public boolean isEmailAlertEnabled() {
        // Booleans default to false, so both alert channels read as off until a setter stores
        // true.
        return storage().getBoolean("email_alert_enabled", false);
    }

    public void setEmailAlertEnabled(boolean value) {
        storage().transaction().putBoolean("email_alert_enabled", value).commit();
    }

    public boolean isPushAlertEnabled() {
        return storage().getBoolean("push_alert_enabled", false);
    }

    public void setPushAlertEnabled(boolean value) {
        storage().transaction().putBoolean("push_alert_enabled", value).commit();
    }

    public boolean getPendingFlag() {
        // Also backs isPiiOtpVerified, so anything that sets or clears this flag changes that
        // verification result too.
        return storage().getBoolean("pending_flag", false);
    }

    public void setPendingFlag(boolean value) {
        storage().transaction().putBoolean("pending_flag", value).commit();
    }

    public boolean isEmailAdded() {
        return storage().getBoolean("email_added", false);
    }

    public void setEmailAdded(boolean value) {
        storage().transaction().putBoolean("email_added", value).commit();
    }

    public boolean isAssetDeleted() {
        return storage().getBoolean("asset_deleted", false);
    }

    public void setAssetDeleted(boolean value) {
        storage().transaction().putBoolean("asset_deleted", value).commit();
    }

    public boolean isPrimaryVerificationPending() {
        return storage().getBoolean("primary_verification_pending", false);
    }

    public void setPrimaryVerificationPending(boolean value) {
        storage().transaction().putBoolean("primary_verification_pending", value).commit();
    }

    public boolean isEmailListRefreshRequired() {
        return storage().getBoolean("email_list_refresh_required", false);
    }

    public void setEmailListRefreshRequired(boolean value) {
        storage().transaction().putBoolean("email_list_refresh_required", value).commit();
    }

    public boolean isUnseenBreachAlert() {
        // Kept apart from unseen_breach_badge; clearing one flag leaves the other as it was.
        return storage().getBoolean("unseen_breach_alert", false);
    }

    public void setUnseenBreachAlert(boolean value) {
        storage().transaction().putBoolean("unseen_breach_alert", value).commit();
    }

    public boolean isUnseenBreachBadge() {
        return storage().getBoolean("unseen_breach_badge", false);
    }

    public void setUnseenBreachBadge(boolean value) {
        storage().transaction().putBoolean("unseen_breach_badge", value).commit();
    }

    public boolean isBreachesFetched() {
        // Independent of breach_history_fetched; setting one key leaves the other false until it
        // is set itself.
        return storage().getBoolean("breaches_fetched", false);
    }

    public void setBreachesFetched(boolean value) {
        storage().transaction().putBoolean("breaches_fetched", value).commit();
    }

    public boolean isBreachHistoryFetched() {
        return storage().getBoolean("breach_history_fetched", false);
    }

    public void setBreachHistoryFetched(boolean value) {
        storage().transaction().putBoolean("breach_history_fetched", value).commit();
    }

    /** The owner's code for private breach details was verified: the pending flag the details screen reads. */
    public boolean isPiiOtpVerified() {
        // Same key as getPendingFlag, so setPendingFlag(false) anywhere also clears this
        // verification.
        return getPendingFlag();
    }

    public void setPiiOtpVerified(boolean value) {
        // Writes pending_flag through setPendingFlag; no separate key exists for this
        // verification.
        setPendingFlag(value);
    }

    public boolean isPrimaryEmailSyncPending() {
        return storage().getBoolean("primary_email_sync_pending", false);
    }

    public void setPrimaryEmailSyncPending(boolean value) {
        storage().transaction().putBoolean("primary_email_sync_pending", value).commit();
    }

    public boolean isEnrolled() {
        // Drives getActivationState; false by default, so a fresh store reports activation state
        // 0.
        return storage().getBoolean("enrolled", false);
    }

    public void setEnrolled(boolean value) {
        storage().transaction().putBoolean("enrolled", value).commit();
    }

    /** The identity activation state the overview's menu goes by: 2 once enrolled, 0 before. */
    public int getActivationState() {
        // Returns only 0 or 2: no key stores the state itself, it follows the enrolled flag alone,
        // so setEnrolled(false) drops it back to 0.
        return isEnrolled() ? 2 : 0;
    }
}
