package com.renratro.android.util.util;

import android.content.pm.PackageManager;

/**
 * Package look-ups for the launch screens.
 */
public final class IconLoader
{
    private IconLoader()
    {
    }

    public static boolean isPackageInstalled(PackageManager packageManager, String packageName)
    {
        try
        {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** Whether the package is installed and the user can uninstall it (it is no system app). */
    public static boolean isRemovable(PackageManager packageManager, String packageName)
    {
        try
        {
            return !AppFilterUtils.isSystemApp(packageManager.getApplicationInfo(packageName, 0).flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** The packages installed on the device. */
    public static java.util.List<android.content.pm.PackageInfo> getInstalledPackages(android.content.Context context)
    {
        return context.getPackageManager().getInstalledPackages(0);
    }

    /** The app's icon; the system's default icon when it cannot be loaded. */
    public static android.graphics.drawable.Drawable loadIcon(android.content.Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return pm.getDefaultActivityIcon();
        }
    }

    /** Whether the app's icon cannot be loaded (the app is gone). */
    public static boolean hasLoadFailed(android.content.Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getApplicationIcon(packageName);
            return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return true;
        }
    }
}
