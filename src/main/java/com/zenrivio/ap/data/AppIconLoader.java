package com.zenrivio.ap.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ImageView;

/**
 * Icons of the listed apps, and whether an app still has anything to uninstall.
 */
public final class AppIconLoader {
    private AppIconLoader() {
    }

    /** Shows the app's icon, or the system's default app icon when the app is gone. */
    public static void loadIcon(Context context, ImageView view, String pkgName) {
        view.setImageDrawable(getAppIcon(context, context.getPackageManager(), pkgName));
    }

    /** An app that is no longer installed needs no uninstall prompt. */
    public static boolean shouldSkipUninstall(Context context, String pkgName) {
        try {
            context.getPackageManager().getApplicationInfo(pkgName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** The app's label, or its package name when it is gone. */
    public static CharSequence getAppLabel(PackageManager pm, String pkgName) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return pkgName;
        }
    }

    /** Gives each listed app without a name its label. */
    public static void load(PackageManager pm, java.util.List<AppData> apps) {
        for (AppData app : apps) {
            if (app.appName == null) {
                app.appName = getAppLabel(pm, app.pkgName).toString();
            }
        }
    }

    /** The app's icon, or the default app icon when it is gone. */
    public static android.graphics.drawable.Drawable getAppIcon(Context context, PackageManager pm, String pkgName) {
        try {
            return pm.getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }
}
