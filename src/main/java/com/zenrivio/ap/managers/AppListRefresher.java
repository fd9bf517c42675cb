package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.cloudscan.mc20.AppResult;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rates the installed apps: each app's score is the number of dangerous permissions it asks for,
 * its rating the reputation the cloud scan gives it (unknown until the cloud answers).
 */
public class AppListRefresher {
    /** Hears of each app the cloud rated during a refresh and of the refresh's end (0 when it reached the cloud). */
    interface RatingListener {
        void onRated(String appName, int rating, int total);

        void onFinished(int code);
    }

    private static AppListRefresher instance;
    private final Context context;
    private final Map<String, AppData> apps = new ConcurrentHashMap<String, AppData>();

    private AppListRefresher(Context context) {
        this.context = context;
    }

    public static synchronized AppListRefresher getInstance(Context context) {
        if (instance == null) {
            instance = new AppListRefresher(context.getApplicationContext());
        }
        return instance;
    }

    public List<AppData> getApps() {
        return new ArrayList<AppData>(apps.values());
    }

    /** The rated app of this name, or null. */
    public AppData findByName(String appName) {
        for (AppData app : apps.values()) {
            if (appName.equals(app.appName)) {
                return app;
            }
        }
        return null;
    }

    void remove(List<String> pkgNames) {
        apps.keySet().removeAll(pkgNames);
    }

    void clear() {
        apps.clear();
    }

    public void refresh() {
        refresh(null);
    }

    CloudScanRegistry.ScanTask refresh(final RatingListener listener) {
        PackageManager pm = context.getPackageManager();
        List<String> pkgs = new ArrayList<String>();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            AppData app = new AppData();
            app.pkgName = info.packageName;
            ApplicationInfo ai = info.applicationInfo;
            app.appName = ai != null ? String.valueOf(pm.getApplicationLabel(ai)) : info.packageName;
            app.isSystemApp = ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            app.appScore = dangerousPermissions(pm, info.requestedPermissions);
            AppData old = apps.get(app.pkgName);
            if (old != null) {
                app.appRating = old.appRating;
            }
            apps.put(app.pkgName, app);
            pkgs.add(app.pkgName);
        }
        apps.keySet().retainAll(pkgs);

        final int total = pkgs.size();
        CloudScanRegistry.ScanOptions options = new CloudScanRegistry.ScanOptions();
        return CloudScanManager.getInstance(context).getCloudScanService().scan(pkgs, options, new CloudScanRegistry.TaskListener() {
            @Override
            public void onTaskFinished(int code) {
                if (listener != null) {
                    listener.onFinished(code);
                }
            }

            @Override
            public void onAppResult(int code, String pkgName, AppResult appResult) {
                AppData app = apps.get(pkgName);
                if (app != null && appResult != null && appResult.reputation != null) {
                    app.appRating = appResult.reputation.rating;
                    app.isNotable = appResult.reputation.notableFlag == 1 && !app.isSystemApp;
                }
                if (app != null && listener != null) {
                    listener.onRated(app.appName, app.appRating, total);
                }
            }
        });
    }

    private static int dangerousPermissions(PackageManager pm, String[] permissions) {
        int count = 0;
        if (permissions == null) {
            return 0;
        }
        for (String p : permissions) {
            try {
                PermissionInfo pi = pm.getPermissionInfo(p, 0);
                if ((pi.getProtection() & PermissionInfo.PROTECTION_DANGEROUS) != 0) {
                    count++;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // an unknown permission counts for nothing
            }
        }
        return count;
    }
}
