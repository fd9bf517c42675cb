package com.renratro.android.app.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The program's push registration: the token it holds and the registration it asks for.
 */
public final class AppUpdateChecker
{
    private AppUpdateChecker()
    {
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    /** Whether the given package holds an active device administrator. */
    public static boolean isDeviceAdminEnabled(String packageName, Context context)
    {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null)
        {
            for (ComponentName admin : admins)
            {
                if (packageName.equals(admin.getPackageName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAdminActive(android.app.admin.DevicePolicyManager devicePolicyManager, android.content.ComponentName admin)
    {
        return devicePolicyManager.isAdminActive(admin);
    }

    public static String getGcmToken(Context context)
    {
        return prefs(context).getString("registration_id", null);
    }

    public static String getRegistrationId(Context context)
    {
        return getGcmToken(context);
    }

    /** The token the push service gave this device. */
    public static String getDeviceToken(Context context)
    {
        return getGcmToken(context);
    }

    /** Asks the push service for a registration; the answer comes to the GCM intent service. */
    public static void registerGcm(Context context)
    {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("app", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Forgets the registration; with retry, asks for a new one. */
    public static void resetRegistration(Context context, boolean retry)
    {
        prefs(context).edit().remove("registration_id").apply();
        if (retry)
        {
            registerGcm(context);
        }
    }

    /** The auth token that the account server last sent (kept by auto-provisioning). */
    public static String getAuthToken(Context context)
    {
        return prefs(context).getString("auth_token", null);
    }
    /**
     * When the app was updated since the server was last told its version (or when forced), tells
     * it through the property exchange and keeps the version told.
     */
    public static void checkForUpdate(Context context, boolean force)
    {
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings.getInstance(context);
        String version = settings.getAppVersion();
        if (force || (version != null && !version.equals(settings.getStoredVersion())))
        {
            settings.setStoredVersion(version);
            com.renratro.android.app.util.ActionCounter.performPropertyExchange(context);
        }
    }

    /** Run on each update of the app: the server is told the new version. */
    public static void onAppUpdated(Context context)
    {
        checkForUpdate(context, false);
    }

    /** The push sender (project number) of this app: the configuration's "gcm_sender_id". */
    public static String getSenderId(String packageName, Context context)
    {
        return com.renratro.android.util.factory.ServiceFactory.getInstance()
                .get(com.renratro.android.common.config.AppConfiguration.class).getProperty("gcm_sender_id");
    }

    /** Asks for a push registration (always when forced) and returns the one held; null until one came. */
    public static String register(Context context, boolean force)
    {
        if (force || getGcmToken(context) == null)
        {
            registerGcm(context);
        }
        return getGcmToken(context);
    }

    /** The broadcast of an update of this app. */
    public static boolean isUpdateAction(Context context, String action)
    {
        return Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    }
}
