package com.zenrivio.utils;

import java.util.ArrayList;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DefaultScanPolicy;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.core.scan.ScanTask;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.SdkManager;

import java.util.Collection;
import java.util.LinkedList;

/**
 * The screens' entry to on-demand scans: builds a scan request from the scan settings, and finds
 * or cancels the running scan, through the device scan manager.
 */
public final class ScanLauncher {
    private final Context context;

    private ScanLauncher(Context context) {
        this.context = context;
    }

    private static DeviceScanMgr manager(Context context) {
        return (DeviceScanMgr) SdkManager.getInstance(context).getManager("sdk:DeviceScanMgr");
    }

    /** Apps, messages (with READ_SMS) and files (with storage access) as the settings choose. */
    public static VsmScanRequest buildRequest(Context context, String scanType, ConfigStore.ScanSettings settings) {
        return buildRequest(context, scanType, settings, false);
    }

    /** A device scan of the given type; with downloadAppOnly the apps scanned leave out the system's. */
    public static DeviceScanManager.ScanRequest createScanRequest(Context context, String scanType,
            ConfigStore.ScanSettings settings, boolean downloadAppOnly) {
        return new DeviceScanManager.ScanRequest(buildRequest(context, scanType, settings, downloadAppOnly),
                new ScanTask(scanType, false));
    }

    /** The device scan that runs now, or null when none runs. */
    public static DeviceScanManager.RunningScan getRunningScan(Context context) {
        Object dsm = SdkManager.getInstance(context).getManager("sdk:DeviceScanMgr");
        return dsm instanceof DeviceScanManager ? ((DeviceScanManager) dsm).getRunningScan() : null;
    }

    private static VsmScanRequest buildRequest(Context context, String scanType, ConfigStore.ScanSettings settings,
            boolean downloadAppOnly) {
        Context ctx = context.getApplicationContext();
        LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
        scanners.add(new McsObjectScanner(ctx));
        scanners.add(new CloudAppScanner(ctx));
        LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
        if (settings.appEnabled) {
            enumerators.add(new ApplicationEnumerator(ctx, downloadAppOnly));
        }
        if (settings.smsEnabled && PermissionUtils.hasPermission(ctx, Manifest.permission.READ_SMS)) {
            enumerators.add(new SmsMessageEnumerator(ctx));
            enumerators.add(new MmsMessageEnumerator(ctx));
        }
        if (PermissionUtils.hasPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (settings.fileScope == 1) {
                enumerators.add(new FileEnumerator(ctx, Environment.getExternalStorageDirectory().getPath()));
            } else if (settings.fileScope == 2) {
                enumerators.add(new MediaFileEnumerator(ctx));
            } else if (settings.fileScope == 3 && settings.filePath != null) {
                enumerators.add(new FileEnumerator(ctx, settings.filePath));
            }
        }
        LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>();
        policies.add(new DefaultScanPolicy());
        return new VsmScanRequest(scanType, policies, scanners, enumerators, settings.fileScope == 1);
    }

    /** The progress of the running scan, or null when none runs. */
    public static ProgressReport getCurrentScan(Context context) {
        DeviceScanMgr dsm = manager(context);
        if (dsm == null) {
            return null;
        }
        Collection<DeviceScanMgr.DeviceScanTask> tasks = dsm.getRunningScan(null);
        return tasks.isEmpty() ? null : tasks.iterator().next().getProgressReport();
    }

    public static void cancelScan(Context context) {
        DeviceScanMgr dsm = manager(context);
        if (dsm != null) {
            dsm.cancelDeviceScan(null, false);
        }
    }

    /** Scans the named apps in the background (their threats are recorded as any scan's). */
    public static void scanApps(Context context, ArrayList<String> pkgNames, String scanType) {
        DeviceScanMgr dsm = manager(context);
        if (dsm == null) {
            return;
        }
        Context ctx = context.getApplicationContext();
        LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
        scanners.add(new McsObjectScanner(ctx));
        scanners.add(new CloudAppScanner(ctx));
        LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
        enumerators.add(new ApplicationEnumerator(ctx, pkgNames));
        LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>();
        policies.add(new DefaultScanPolicy());
        dsm.startDeviceScan(new VsmScanRequest(scanType, policies, scanners, enumerators, false), null);
    }

    private static DeviceScanMgr.DeviceScanTask firstRunning(Context context, final Boolean background) {
        DeviceScanMgr dsm = manager(context);
        if (dsm == null) {
            return null;
        }
        Collection<DeviceScanMgr.DeviceScanTask> tasks = dsm.getRunningScan(background == null ? null
                : new DeviceScanMgr.DeviceScanTaskFilter() {
                    public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean isBackground) {
                        return isBackground == background.booleanValue();
                    }
                });
        return tasks.isEmpty() ? null : tasks.iterator().next();
    }

    /** The running scan, or null when none runs. */
    public static DeviceScanMgr.DeviceScanTask getCurrentTask(Context context) {
        return firstRunning(context, null);
    }

    /** A scan started in the foreground (by the user) runs. */
    public static boolean isForegroundScanActive(Context context) {
        return firstRunning(context, Boolean.FALSE) != null;
    }

    /** A queued (background) scan runs. */
    public static boolean isBackgroundScanActive(Context context) {
        return firstRunning(context, Boolean.TRUE) != null;
    }

    /** The first scan after activation was started and has not finished yet. */
    public static boolean isInitialScanScheduled(Context context) {
        com.zenrivio.wsstorage.SettingsStore store = com.zenrivio.wsstorage.SettingsStore.getInstance(context);
        return store.isInitialScanTriggered() && !store.isInitialScanCompleted();
    }

    /** Scanning is on (licensed) and no scan runs. */
    public static boolean canStartScan(Context context) {
        return app.manager.VirusScanManager.getInstance(context).isEnabled() && getCurrentTask(context) == null;
    }

    /** The idle scan tile's summary: the threats recorded, or empty when there are none. */
    public static String getStatusSummary(Context context) {
        com.zenrivio.vsm.sdk.ThreatManager threats = (com.zenrivio.vsm.sdk.ThreatManager) SdkManager
                .getInstance(context).getManager("sdk:ThreatMgr");
        int count = threats == null ? 0 : threats.getThreatCount();
        if (count == 0) {
            return "";
        }
        return count == 1 ? context.getString(com.zenrivio.vsm.resources.R.string.vsm_str_1_threat_found)
                : context.getString(com.zenrivio.vsm.resources.R.string.vsm_str_threats_found, Integer.toString(count));
    }

    /** The screen was opened from outside this program: its referrer is another app. */
    public static boolean isLaunchedExternally(Activity activity) {
        Uri referrer = activity.getReferrer();
        return referrer != null && !activity.getPackageName().equals(referrer.getHost());
    }

    /** The type of the running scan, or "" when none runs. */
    public static String getScanType(Context context) {
        DeviceScanMgr.DeviceScanTask task = getCurrentTask(context);
        String type = task != null && task.getRequest() instanceof VsmScanRequest
                ? ((VsmScanRequest) task.getRequest()).scanType : null;
        return type == null ? "" : type;
    }

    /** A launcher of scans of a named type, which keeps the type it last started. */
    public static ScanLauncher getInstance(Context context) {
        return new ScanLauncher(context.getApplicationContext());
    }

    /** The type of the scan last started through launchScan, or "none". */
    public String getLastScanType() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(context).getString("last_scan_type", "none");
    }

    /** Starts a device scan of this type with the scan settings and keeps its type. */
    public void launchScan(String scanType) {
        DeviceScanMgr dsm = manager(context);
        if (dsm == null) {
            return;
        }
        ConfigStore.ScanSettings settings = ConfigStore.getInstance(context).getScanSettings();
        dsm.startDeviceScan(buildRequest(context, scanType, settings), null);
        com.zenrivio.wsstorage.SettingsStore.getInstance(context).putString("last_scan_type", scanType);
    }

    /** Starts the scan of this type again, unless a scan of it runs. */
    public void relaunchScan(String scanType) {
        if (!scanType.equals(getScanType(context))) {
            launchScan(scanType);
        }
    }
}
