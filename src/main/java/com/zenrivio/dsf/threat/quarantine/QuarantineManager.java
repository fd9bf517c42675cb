package com.zenrivio.dsf.threat.quarantine;

import android.provider.Settings;
import android.net.Uri;
import android.content.Intent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.ChangeObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Quarantines infected apps by disabling them (which needs the permission to change component
 * states) and keeps the record of what each was quarantined for, so it can be restored.
 */
public final class QuarantineManager {
    private static final String TAG = "QuarantineManager";
    private static QuarantineManager instance;

    public static class QuarantinedThreat {
        public final String pkg;
        public final String tType;
        public final String tName;
        public final String tVariant;
        public final String path;

        public QuarantinedThreat(Threat threat) {
            this(threat.getInfectedObjID(), threat.getType() == null ? null : threat.getType().getTypeString(),
                    threat.getName(), threat.getVariant(), threat.getElementName());
        }

        QuarantinedThreat(String pkg, String tType, String tName, String tVariant, String path) {
            this.pkg = pkg;
            this.tType = tType;
            this.tName = tName;
            this.tVariant = tVariant;
            this.path = path;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final List<ChangeObserver> observers = new ArrayList<ChangeObserver>();

    private QuarantineManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("dsf_quarantine", Context.MODE_PRIVATE);
    }

    public static synchronized QuarantineManager getInstance(Context context) {
        if (instance == null) {
            instance = new QuarantineManager(context);
        }
        return instance;
    }

    public void addObserver(ChangeObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(ChangeObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    private void notifyChanged() {
        List<ChangeObserver> snapshot;
        synchronized (observers) {
            snapshot = new ArrayList<ChangeObserver>(observers);
        }
        for (ChangeObserver o : snapshot) {
            o.onContentChanged();
        }
    }

    /** Quarantine needs the permission to disable other apps. */
    public boolean isAvailable() {
        return context.checkCallingOrSelfPermission("android.permission.CHANGE_COMPONENT_ENABLED_STATE")
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean quarantineApplication(QuarantinedThreat threat) {
        if (!isAvailable()) {
            return false;
        }
        try {
            context.getPackageManager().setApplicationEnabledSetting(threat.pkg,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            JSONObject o = new JSONObject().put("type", threat.tType).put("name", threat.tName)
                    .put("variant", threat.tVariant).put("path", threat.path);
            prefs.edit().putString(threat.pkg, o.toString()).apply();
        } catch (IllegalArgumentException | SecurityException | JSONException e) {
            Tracer.w(TAG, "Cannot quarantine " + threat.pkg, e);
            return false;
        }
        notifyChanged();
        return true;
    }

    public boolean restoreApplication(String pkgName) {
        if (!prefs.contains(pkgName)) {
            return false;
        }
        try {
            context.getPackageManager().setApplicationEnabledSetting(pkgName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        } catch (IllegalArgumentException e) {
            // the app is gone: only its record is left to drop
        } catch (SecurityException e) {
            return false;
        }
        prefs.edit().remove(pkgName).apply();
        notifyChanged();
        return true;
    }

    public boolean isQuarantined(String pkgName) {
        return prefs.contains(pkgName);
    }

    public int getQuarantinedCount() {
        return prefs.getAll().size();
    }

    public List<QuarantinedApplication> getQuarantinedList() {
        List<QuarantinedApplication> list = new ArrayList<QuarantinedApplication>();
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            QuarantinedApplication app = new QuarantinedApplication(e.getKey());
            try {
                JSONObject o = new JSONObject((String) e.getValue());
                app.quarantinedThreat = new QuarantinedThreat(e.getKey(), o.optString("type", null),
                        o.optString("name", null), o.optString("variant", null), o.optString("path", null));
            } catch (JSONException ex) {
                continue;
            }
            try {
                PackageInfo info = pm.getPackageInfo(e.getKey(), PackageManager.MATCH_DISABLED_COMPONENTS);
                ApplicationInfo ai = info.applicationInfo;
                app.versionName = info.versionName;
                app.applicationLabel = ai == null ? e.getKey() : pm.getApplicationLabel(ai).toString();
                app.applicationIcon = ai == null ? null : pm.getApplicationIcon(ai);
            } catch (PackageManager.NameNotFoundException ex) {
                app.applicationLabel = e.getKey();
            }
            list.add(app);
        }
        return list;
    }

    public void clearDB() {
        prefs.edit().clear().apply();
        notifyChanged();
    }

    public static boolean isQuarantineSupported(Context context) {
        return getInstance(context).isAvailable();
    }

    /** Without quarantine the user is sent to the app's system settings, to disable or uninstall it there. */
    public static void handleWithoutQuarantine(Context context, String pkgName) {
        startSystemScreen(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgName);
    }

    /** Opens the system's screen for the action on the package. */
    private static void startSystemScreen(Context context, String action, String pkgName) {
        Intent intent = new Intent(action, Uri.fromParts("package", pkgName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Tracer.w(TAG, "No screen for " + action + " on " + pkgName, e);
        }
    }

    /** An app threat whose app is part of the system image: it cannot be uninstalled, only disabled. */
    public static boolean isNonRemovableApp(Context context, Threat threat) {
        if (threat == null || !ContentType.APP.getTypeString().equals(threat.getContentType())) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(threat.getObjectId(), 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** False only for an app threat whose package is no longer installed. */
    public static boolean isAppInstalled(Context context, Threat threat) {
        if (threat == null || !ContentType.APP.getTypeString().equals(threat.getContentType())) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(threat.getObjectId(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A system app is disabled by the user in its system settings screen. */
    public static void disableApp(Context context, String pkgName) {
        handleWithoutQuarantine(context, pkgName);
    }

    /** An app threat whose app is in quarantine. */
    public static boolean isQuarantined(Context context, Threat threat) {
        return threat != null && ContentType.APP.getTypeString().equals(threat.getContentType())
                && getInstance(context).isQuarantined(threat.getObjectId());
    }

    /** An app in quarantine, by its package. */
    public static boolean isQuarantined(Context context, String pkgName) {
        return getInstance(context).isQuarantined(pkgName);
    }

    /** Takes the app out of quarantine and asks the system to uninstall it. */
    public static void removeFromQuarantine(Context context, String pkgName) {
        getInstance(context).restoreApplication(pkgName);
        startSystemScreen(context, Intent.ACTION_DELETE, pkgName);
    }

    /**
     * The app cannot change other apps' states itself (no permission to enable or disable them): a
     * restore from the quarantine list then goes through the guide and a rescan.
     */
    public static boolean isReadOnly(Context context) {
        return !isQuarantineSupported(context);
    }

    /** Takes the app out of quarantine; {@code first} tells the first of a batch (not read here). */
    public static boolean restore(Context context, String pkgName, boolean first) {
        return getInstance(context).restoreApplication(pkgName);
    }
}
