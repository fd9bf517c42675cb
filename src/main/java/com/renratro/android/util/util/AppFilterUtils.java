package com.renratro.android.util.util;

import android.content.Context;

/**
 * The lock screen's filter settings (kept in their own preferences).
 */
public final class AppFilterUtils
{
    private AppFilterUtils()
    {
    }

    /** Brings the filter settings back to their defaults (after an admin reset). */
    public static void update(Context context)
    {
        context.getApplicationContext().getSharedPreferences("app_filter", Context.MODE_PRIVATE).edit().clear().apply();
    }
    /** Application flags of an app built into the system image. */
    public static boolean isSystemApp(int flags)
    {
        return (flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Application flags of a system app updated since. */
    public static boolean isUpdatedSystemApp(int flags)
    {
        return (flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /** "1" when the lock screen hides the status bar. */
    public static String getHideStatusBarSetting(Context context)
    {
        return context.getApplicationContext().getSharedPreferences("app_filter", Context.MODE_PRIVATE).getString("hide_status_bar", "0");
    }

    /** Whether the installed package is built into the system image; false when it is not installed. */
    public static boolean isSystemApp(Context context, String packageName)
    {
        try
        {
            return isSystemApp(context.getPackageManager().getApplicationInfo(packageName, 0).flags);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** The push registration's status: "0" when one is held, "1" while it must be retried. */
    public static String getRegistrationStatus(Context context)
    {
        return com.renratro.android.common.util.DeviceUtil.shouldRetryGcmRegistration(context) ? "1" : "0";
    }

    /** The program itself, which the app catalog leaves out; false for an app without info. */
    public static boolean isIgnoredApp(android.content.pm.ApplicationInfo info, Context context)
    {
        return info != null && context.getPackageName().equals(info.packageName);
    }

    /** An app the user installed, or a system app the user updated. */
    public static boolean isUserInstalled(android.content.pm.ApplicationInfo info, Context context)
    {
        return !isSystemApp(info.flags) || isUpdatedSystemApp(info.flags);
    }

    /** The user-installed apps, without the program itself. */
    public static java.util.List<android.content.pm.ApplicationInfo> getInstalledApps(Context context)
    {
        java.util.List<android.content.pm.ApplicationInfo> apps = new java.util.ArrayList<android.content.pm.ApplicationInfo>();
        for (android.content.pm.ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
        {
            if (isUserInstalled(info, context) && !isIgnoredApp(info, context))
            {
                apps.add(info);
            }
        }
        return apps;
    }
}
