package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.app.settings.AppSettings;

/**
 * The device's account state.
 */
public final class DeviceUtil
{
    private DeviceUtil()
    {
    }

    /** Registered with the server but not through provisioning yet. */
    public static boolean isPartialUser(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.getAccountIdentifier() != null && !"complete".equals(settings.getProvisioningStatus());
    }

    /** A partial user's device cannot be used until its account setup is finished. */
    public static boolean isDeviceValid(Context context)
    {
        return !isPartialUser(context);
    }

    /** A failed push registration is retried while the device holds no registration. */
    public static boolean shouldRetryGcmRegistration(Context context)
    {
        return AppUpdateChecker.getGcmToken(context) == null;
    }
    /** The registration state the server holds for the device: registered when above 0. */
    public static void applyRegistrationState(Context context, int state)
    {
        AppSettings.getInstance(context).setRegistered(state > 0);
    }

    /** Asks for a push registration when the device has a sender but no registration yet. */
    public static void registerPush(Context context, String senderId, String deviceId)
    {
        if (senderId != null && deviceId != null && AppUpdateChecker.getGcmToken(context) == null)
        {
            AppUpdateChecker.registerGcm(context);
        }
    }

    /** The registered flag the server is told ("true"/"false"). */
    public static void setRegisteredFlag(Context context, String registered)
    {
        AppSettings.getInstance(context).setString("REGISTERED", registered);
    }

    public static void setSubscriberId(Context context, String subscriberId)
    {
        AppSettings.getInstance(context).setString("subscriber_id", subscriberId);
    }

    /** The keys of the settings the exchange sends, kept for the next exchange. */
    public static void storeSyncKeys(Context context, String[] keys)
    {
        AppSettings.getInstance(context).setString("sync_keys", android.text.TextUtils.join(",", keys));
    }

    /** The device's make, model and system version, as the server is told them. */
    public static void updateDeviceInfo(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setString("DEVICE_MANUFACTURER", android.os.Build.MANUFACTURER);
        settings.setString("DEVICE_MODEL", android.os.Build.MODEL);
        settings.setString("OS_VERSION", android.os.Build.VERSION.RELEASE);
    }

    /** Plans the device's daily check (the alarm receiver's device timer). */
    public static void scheduleChecks(Context context)
    {
        SessionUtil.scheduleAlarm(context, com.renratro.android.app.constants.Actions.ACTION_DEVICE_TIMER,
                java.util.concurrent.TimeUnit.DAYS.toMillis(1));
    }

    /** A reset of the device's registration was asked for. */
    public static boolean isResetPending(Context context)
    {
        return AppSettings.getInstance(context).isAdminResetPending();
    }

    /** Drops the device's registration, push registration and session. */
    public static void resetDevice(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setRegistered(false);
        settings.setAdminResetPending(false);
        AppUpdateChecker.resetRegistration(context, false);
        SessionUtil.clearSession(context);
    }
    /** The device may sync with the server: registered and fully set up. */
    public static boolean canSync(Context context)
    {
        return AppSettings.getInstance(context).isRegistered() && !isPartialUser(context);
    }

    /** The device has several users. */
    public static boolean isMultiUserEnabled(Context context)
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && android.os.UserManager.supportsMultipleUsers();
    }

    /** The sounding alarm: a negative change ends its pending state, a positive one sets it. */
    public static void updateAlarm(Context context, int change)
    {
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings.getInstance(context);
        if (change < 0)
        {
            settings.removePendingAction(0x100);
        }
        else if (change > 0)
        {
            settings.addPendingAction(0x100);
        }
    }

    /** The settings hold their first-launch defaults (not so after an application reset). */
    public static boolean isReady(Context context)
    {
        return com.renratro.android.app.settings.AppSettings.getInstance(context).getAll().containsKey("first_launch_time");
    }

    /** Gives the settings their first-launch defaults again. */
    public static void prepare(Context context)
    {
        com.renratro.android.app.settings.AppSettings.getInstance(context).applyFirstLaunchDefaults();
    }

    /** The lock state bits to restore at boot: the device state the lock and wipe commands left. */
    public static int getPendingLockFlags(Context context)
    {
        return AppSettings.getInstance(context).getDeviceState();
    }

    /** The wipe command received and not yet carried out ("wipe", "wipefactoryonly", ...); null when none. */
    public static String getWipeCommand(Context context)
    {
        return AppSettings.getInstance(context).getString("pending_wipe_command", null);
    }

    /** A factory wipe needs the device administrator to be active. */
    public static boolean isWipeAllowed(Context context)
    {
        return AppSettings.getInstance(context).isDeviceAdminActive();
    }

    /** The server command that waits for the network; null when none. */
    public static String getPendingCommand(Context context)
    {
        return AppSettings.getInstance(context).getString("pending_command", null);
    }

    /** Push messages can reach the device: a sender is set and a push registration held. */
    public static boolean isGcmAvailable(Context context)
    {
        return AppSettings.getInstance(context).getGcmSenderId() != null && AppUpdateChecker.getGcmToken(context) != null;
    }
}
