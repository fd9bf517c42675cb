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
        PackageManager pm = context.getPackageManager();
        try {
            view.setImageDrawable(pm.getApplicationIcon(pkgName));
        } catch (PackageManager.NameNotFoundException e) {
            view.setImageDrawable(pm.getDefaultActivityIcon());
        }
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
}
