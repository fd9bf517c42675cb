package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The apps the user kept (trusted: they leave the risky list) and the apps the user chose to
 * remove (checked again once the uninstall prompt returns).
 */
public class AppTrustManager {
    private static AppTrustManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppTrustManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE);
    }

    public static synchronized AppTrustManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppTrustManager(context.getApplicationContext());
        }
        return instance;
    }

    private Set<String> read(String key) {
        return new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public Set<String> getTrustedApps() {
        return read("kept_apps");
    }

    public boolean isTrusted(String pkgName) {
        return getTrustedApps().contains(pkgName);
    }

    /** Keeps the apps; the privacy manager's listeners hear of them as kept. */
    public void trustApps(List<String> pkgNames) {
        Set<String> kept = getTrustedApps();
        kept.addAll(pkgNames);
        prefs.edit().putStringSet("kept_apps", kept).apply();
        AppPrivacyManager.getInstance(context).notifyKept(pkgNames);
    }

    public void addUserClickedApp(String pkgName) {
        Set<String> clicked = getUserClickedApps();
        clicked.add(pkgName);
        prefs.edit().putStringSet("clicked_apps", clicked).apply();
    }

    public Set<String> getUserClickedApps() {
        return read("clicked_apps");
    }

    public void removeUserClickedApps(Collection<String> pkgNames) {
        Set<String> clicked = getUserClickedApps();
        clicked.removeAll(pkgNames);
        prefs.edit().putStringSet("clicked_apps", clicked).apply();
    }

    /** Keeps the app (the flag: the user chose it); the count of kept apps. */
    public long addKeptApp(String pkgName, boolean byUser) {
        return addKeptApps(java.util.Collections.singletonList(pkgName), byUser);
    }

    public long addKeptApps(List<String> pkgNames, boolean byUser) {
        trustApps(pkgNames);
        return getTrustedApps().size();
    }
}
