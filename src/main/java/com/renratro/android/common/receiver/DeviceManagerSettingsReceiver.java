package com.renratro.android.common.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.util.DeviceStateUtils;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.RemoveButtonListener;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Device admin callbacks that keep the stored admin and device state in step with the system.
 */
public class DeviceManagerSettingsReceiver extends DeviceAdminReceiver {

    private static final Logger log = LoggerFactory.getLogger(DeviceManagerSettingsReceiver.class);

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        DeviceStateUtils.updateState(context);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Stored admin state is updated before the hook and the state refresh, so both see the new
        // value.
        updateAdminState(context, true);
        onAdminEnabled(context);
        DeviceStateUtils.updateState(context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        updateAdminState(context, false);
        clearDeviceState(context);
        DeviceStateUtils.updateState(context);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is shown to the user when they try to disable device admin.
        return context.getString(ResourceIds.Str.device_admin_disable_warning);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        DeviceInfo deviceInfo = DeviceInfo.get(context);

        if (deviceInfo.isPasswordTrackingEnabled()) {
            int wrongPasswordCount = deviceInfo.getWrongPasswordCount();
            log.debug("Wrong Password Entered, Count:" + wrongPasswordCount);

            // The count is checked before it is incremented. With a maximum of 5, the password is
            // replaced on the failure that finds 5 stored, and the count then restarts at 1.
            if (wrongPasswordCount == deviceInfo.getMaxWrongPasswordCount()) {
                // reset the password
                DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Needs active device admin. RESET_PASSWORD_REQUIRE_ENTRY stops other admins from
                // changing the password again until the user has entered it.
                policyManager.resetPassword(RemoveButtonListener.generateRandomPassword(), DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);

                deviceInfo.setWrongPasswordCount(1);
                log.debug("New Password Set and Wrong Password Count Reset");

            } else {
                deviceInfo.setWrongPasswordCount(wrongPasswordCount + 1);
            }
        }
    }

    public boolean resetDevicePassword(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return AppUpdateChecker.isAdminActive(devicePolicyManager, new ComponentName(context, this.getClass())) ||
            devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
    }

    public void clearSavedPassword(Context context) {
        ActionCounter.resetCounters(context);
    }

    protected void onAdminEnabled(Context context) {

    }

    protected void clearDeviceState(Context context) {
        // The pending flag is cleared before the filter update, so the update runs once per
        // pending reset.
        if (AppSettings.getInstance(context).isAdminResetPending()) {
            AppSettings.getInstance(context).setAdminResetPending(false);
            AppFilterUtils.update(context);
        }
    }

    private void updateAdminState(Context context, boolean isActive) {
        AppSettings settings = AppSettings.getInstance(context);

        if (isActive) {
            try {
                resetDevicePassword(context);
            } catch (SecurityException e) {
                log.error("Resetting the Native  Password Failed " + e.toString());
            }
        }

        settings.setAdminActive(isActive);

        // Counters are reset only when the settings say a password reset is needed.
        if (settings.isPasswordResetNeeded()) {
            clearSavedPassword(context);
        }
    }
}
