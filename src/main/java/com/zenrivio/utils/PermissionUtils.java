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

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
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
}
