package com.zenrivio.vsm.config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The run state of the scan feature, kept in its configuration: first run, run after an upgrade
 * of the app, or run after an upgrade from a version that kept no version code.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /** The folder of the configuration files, ending with a separator. */
    public static String getConfigDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/vsm/";
    }

    public static boolean isFirstRun(Context context) {
        return !"true".equals(ConfigStore.getInstance(context).getValue("APP", "AppRun"));
    }

    public static boolean isUpgraded(Context context) {
        String saved = ConfigStore.getInstance(context).getValue("APP", "AppVerCode");
        return saved != null && !saved.equals(Long.toString(versionCode(context)));
    }

    public static boolean isLegacyUpgrade(Context context) {
        return !isFirstRun(context) && ConfigStore.getInstance(context).getValue("APP", "AppVerCode") == null;
    }

    /** Records the app's version code as the one that last ran. */
    public static void saveRunState(Context context) {
        ConfigStore.getInstance(context).setValue("APP", "AppVerCode", Long.toString(versionCode(context)));
    }

    private static long versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
