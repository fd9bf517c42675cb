package com.zenrivio.utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and their reports.
 */
public class PermissionUtils {
    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** The device is a phone (has telephony), so its phone-state features apply. */
    public static boolean isFeatureSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return getDeniedPermissions(context, permissions).length == 0;
    }

    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        if (null != permissions) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /** What a feature needs, as its fragments declare it when inflated. */
    private static final class FeatureNeeds {
        final boolean writeSettings;
        final boolean drawOverApps;
        final boolean usageAccess;
        final String[] permissions;

        FeatureNeeds(boolean writeSettings, boolean drawOverApps, boolean usageAccess, String[] permissions) {
            this.writeSettings = writeSettings;
            this.drawOverApps = drawOverApps;
            this.usageAccess = usageAccess;
            this.permissions = null == permissions ? new String[0] : permissions;
        }
    }

    private static final java.util.Map<String, FeatureNeeds> sFeatureNeeds =
            new java.util.concurrent.ConcurrentHashMap<String, FeatureNeeds>();

    public static void registerFeaturePermissions(String feature, boolean writeSettings, boolean drawOverApps,
            boolean usageAccess, String[] permissions) {
        sFeatureNeeds.put(feature, new FeatureNeeds(writeSettings, drawOverApps, usageAccess, permissions));
    }

    public static void updateFeaturePermissions(String feature, boolean writeSettings, boolean drawOverApps,
            boolean usageAccess, String[] permissions) {
        registerFeaturePermissions(feature, writeSettings, drawOverApps, usageAccess, permissions);
    }

    /** The runtime permissions that the features need and the app does not hold. */
    public static String[] getRequiredPermissions(Context context, String[] features) {
        List<String> needed = new ArrayList<String>();
        for (String feature : features) {
            FeatureNeeds needs = sFeatureNeeds.get(feature);
            if (null != needs) {
                for (String permission : getDeniedPermissions(context, needs.permissions)) {
                    if (!needed.contains(permission)) {
                        needed.add(permission);
                    }
                }
            }
        }
        return needed.toArray(new String[0]);
    }

    public static boolean needDrawOverApps(Context context, String[] features) {
        for (String feature : features) {
            FeatureNeeds needs = sFeatureNeeds.get(feature);
            if (null != needs && needs.drawOverApps) {
                return !canDrawOverlays(context);
            }
        }
        return false;
    }

    public static boolean needWriteSystemSettings(Context context, String[] features) {
        for (String feature : features) {
            FeatureNeeds needs = sFeatureNeeds.get(feature);
            if (null != needs && needs.writeSettings) {
                return !canWriteSettings(context);
            }
        }
        return false;
    }

    public static boolean needUsageAccess(Context context, String[] features) {
        for (String feature : features) {
            FeatureNeeds needs = sFeatureNeeds.get(feature);
            if (null != needs && needs.usageAccess) {
                return !hasUsageAccess(context);
            }
        }
        return false;
    }

    /** The runtime permissions of each permission group that the app asks for. */
    public static final java.util.Map<String, ArrayList<String>> groupPermissions =
            new java.util.HashMap<String, ArrayList<String>>();

    static {
        groupPermissions.put("android.permission-group.CONTACTS", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)));
        groupPermissions.put("android.permission-group.CAMERA", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.CAMERA)));
        groupPermissions.put("android.permission-group.LOCATION", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
        groupPermissions.put("android.permission-group.SMS", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS)));
        groupPermissions.put("android.permission-group.STORAGE", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        groupPermissions.put("android.permission-group.PHONE", new ArrayList<String>(java.util.Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_NUMBERS)));
    }

    /**
     * The given permissions by group (a permission of no known group stands as its own group),
     * added to groups when given.
     */
    public static java.util.Map<String, ArrayList<String>> getPermissionGroups(String[] permissions,
            java.util.Map<String, ArrayList<String>> groups) {
        java.util.Map<String, ArrayList<String>> result = null == groups
                ? new java.util.LinkedHashMap<String, ArrayList<String>>() : groups;
        for (String permission : permissions) {
            String group = permission;
            for (java.util.Map.Entry<String, ArrayList<String>> entry : groupPermissions.entrySet()) {
                if (entry.getValue().contains(permission)) {
                    group = entry.getKey();
                    break;
                }
            }
            ArrayList<String> members = result.get(group);
            if (null == members) {
                members = new ArrayList<String>();
                result.put(group, members);
            }
            members.add(permission);
        }
        return result;
    }

    /** Reports the flow (trigger) that opened the permission guide. */
    public static void recordTrigger(Context context, String trigger) {
        reportFlow(context, trigger);
    }

    /** Reports the usage access state when the guide asks for it, with its trigger. */
    public static void recordUsageAccessTrigger(Context context, String trigger) {
        reportUsageStatsResult(context, trigger, hasUsageAccess(context));
    }

    public static boolean allGranted(boolean[] results) {
        if (null == results) {
            return false;
        }
        for (boolean granted : results) {
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(int[] results) {
        if (null == results) {
            return false;
        }
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Whether the app holds every runtime permission that its features need. */
    public static boolean hasRequiredPermissions(Context context) {
        return getRequiredPermissions(context, sFeatureNeeds.keySet().toArray(new String[0])).length == 0;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return null != appOps && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return null != pm && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Toasts over other apps need their own window from Android O on.
     */
    public static boolean isToastWindowRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Reports each permission with its state (granted, or as results say).
     */
    public static void reportPermissions(Context context, String trigger, String[] permissions, boolean[] results) {
        ReportSession session = new ReportSessionImpl(context);
        if (null == permissions || !session.isEnabled()) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = null == results ? hasPermission(context, permissions[i]) : results[i];
            Report report = ReportFactory.createReport("event");
            report.putField("event", "permission");
            report.putField("trigger", trigger);
            report.putField("label", permissions[i]);
            report.putField("desired", String.valueOf(granted));
            session.send(report);
        }
    }

    public static void reportUsageStatsResult(Context context, String trigger, boolean granted) {
        reportPermissions(context, trigger, new String[] {Manifest.permission.PACKAGE_USAGE_STATS},
                new boolean[] {granted});
    }

    public static void reportFlow(Context context, String flow) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "permission_flow");
            report.putField("label", flow);
            session.send(report);
        }
    }

    /** The runtime permissions that the app's features need and that are not granted. */
    public static String[] getDeniedPermissions(Context context) {
        return getRequiredPermissions(context, sFeatureNeeds.keySet().toArray(new String[0]));
    }

    public static boolean allTrue(boolean[] values) {
        for (boolean value : values) {
            if (!value) {
                return false;
            }
        }
        return true;
    }
    /** Reports that a permission reminder was shown, with the screen it came from. */
    public static void reportReminderShown(Context context, String trigger) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "permission_reminder_shown");
            report.putField("trigger", trigger);
            session.send(report);
        }
    }
    /** Tells, before the request, why the feature asks for the permissions it still misses. */
    public static void showRationale(android.app.Activity activity, String feature, String[] permissions,
            android.content.DialogInterface.OnClickListener listener) {
        if (null == activity || null == permissions || permissions.length == 0) {
            return;
        }
        new android.app.AlertDialog.Builder(activity).setTitle(feature)
                .setMessage(com.quavevex.suite.R.string.vz_consolidated_permission_needed_primer_description)
                .setPositiveButton(com.quavevex.suite.R.string.ok_string, listener).show();
    }

    /**
     * After a request: a permission for which the system shows no rationale any more is turned on
     * only in the system settings, which the user is told.
     */
    public static void handleResults(Context context, String feature, String[] permissions, boolean[] showRationales) {
        if (null == permissions || null == showRationales) {
            return;
        }
        for (int i = 0; i < permissions.length && i < showRationales.length; i++) {
            if (!showRationales[i] && !hasPermission(context, permissions[i])) {
                android.widget.Toast.makeText(context,
                        com.quavevex.suite.R.string.vz_consolidated_permission_needed_description,
                        android.widget.Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Reports a flow's (trigger's) permission request: one event per permission asked or denied,
     * with whether the system would show a rationale when that is known.
     */
    public static void logPermissionRequest(Context context, String trigger, String[] permissions, boolean[] showRationale) {
        if (permissions == null) {
            return;
        }
        ReportSession session = new ReportSessionImpl(context.getApplicationContext());
        if (!session.isEnabled()) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "permission_request");
            report.putField("trigger", trigger);
            report.putField("permission", permissions[i]);
            if (showRationale != null && i < showRationale.length) {
                report.putField("rationale", String.valueOf(showRationale[i]));
            }
            session.send(report);
        }
    }

    /** Every runtime permission that the features need, granted or not. */
    public static String[] getRequiredPermissions(Context context) {
        List<String> needed = new ArrayList<String>();
        for (FeatureNeeds needs : sFeatureNeeds.values()) {
            for (String permission : needs.permissions) {
                if (!needed.contains(permission)) {
                    needed.add(permission);
                }
            }
        }
        return needed.toArray(new String[0]);
    }

    /** The denied ones of these permissions that the app declares, so that it may ask for them. */
    public static String[] getRequestablePermissions(Context context, String[] permissions) {
        List<String> requestable = new ArrayList<String>();
        try {
            String[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> declaredList = declared == null ? new ArrayList<String>() : java.util.Arrays.asList(declared);
            for (String permission : getDeniedPermissions(context, permissions)) {
                if (declaredList.contains(permission)) {
                    requestable.add(permission);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // The app's own package is always found.
        }
        return requestable.toArray(new String[0]);
    }
}
