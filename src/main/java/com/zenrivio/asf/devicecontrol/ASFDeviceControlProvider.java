/*
 * Keeps per-app and device-wide allow/deny state for a fixed set of device ids and enforces it by
 * adding and removing ASF device watches, then answering the matching security events with DENY.
 * Setup runs once in the background through loadDataAsync: it scans installed packages into
 * accessStatusByApp, replays the access database into deniedAppAccess and blockAllDevices, and
 * installs the watches. Every public entry point first checks isSupported and waitForLoad, so
 * calls made before loading finishes block for up to three seconds and then give up. A package
 * broadcast receiver keeps the maps and the database in step with installs, removals and updates.
 * When the ASF service terminates, watches are dropped and a retry loop rebuilds everything from
 * the database.
 */
package com.zenrivio.asf.devicecontrol;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.intel.asf.AsfException;
import com.intel.asf.DeviceSecurityEvent;
import com.intel.asf.DeviceSecurityManager;
import com.intel.asf.DeviceWatch;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.TimeoutSecurityEvent;
import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This provider controls app access to devices such as camera, microphone,
 * screen capture and bluetooth through ASF.
 *
 * Device ids: 1 camera, 2 microphone, 3 screen capture, 4 location, 5 bluetooth.
 * Status values: 1 not requested, 2 blocked, 4 default.
 */
@SuppressLint("UseSparseArrays")
public class ASFDeviceControlProvider implements DeviceControlCapability, OnSecurityEventListener,
        SettingsStorage.OnStorageChangeListener {

    /**
     * Carries one denied event to the observers on its own thread, so the ASF callback can return
     * its DENY response without waiting for observer code; a new thread is started for each denied
     * event.
     */
    class EventNotifierThread extends Thread {
        DeviceSecurityEvent event = null;

        public EventNotifierThread(DeviceSecurityEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            notifyDeviceAccessDenied(event);
        }

    }

    private static final String TAG = "ASFDeviceControlProvider";
    /**
     * Number of re-initialization attempts made by startDeviceManagerRecovery after the ASF
     * service terminates.
     */
    private static int retryCount = 3;
    /**
     * Pause before each recovery attempt; with three attempts the last one runs about nine seconds
     * after the termination event.
     */
    private static int retryWaitMillis = 3000;

    private Context context = null;

    private com.intel.asf.SecurityManager securityManager = null;
    private DeviceSecurityManager deviceSecurityManager = null;

    /**
     * Filled both during the startup scan and by later per-package lookups; shouldIgnorePackage
     * and getAccessStatusForAll read it to hide system apps unless the config allows controlling
     * them.
     */
    private HashSet<String> systemPackages = new HashSet<String>(); /*
     * System apps, including updated ones,
     * are stored separately.
     */
    private Boolean permissionsGranted = null;
    /**
     * The provider never controls or reports on its own package; the scan, shouldIgnorePackage and
     * getAccessStatusForApp all skip this name.
     */
    private String ownPackageName = "";

    /*
     * Each app's access status is stored here. It combines the values
     * from the app's requested permissions and the denied access.
     */
    private Map<String, SparseIntArray> accessStatusByApp = new HashMap<String, SparseIntArray>();
    /**
     * Guards accessStatusByApp; applyDeniedStatus and applyBlockedStatus take deniedAppLock while
     * holding this lock, so the two are always taken in that order there.
     */
    private Object accessStatusLock = new Object();

    private SnapshotList<DeviceControlCapabilityObserver> observers = new SnapshotArrayList<DeviceControlCapabilityObserver>();

    /* List of controllable devices */
    private List<Integer> controllableDevices = new LinkedList<Integer>();

    /*Database related variables */
    private ASFDeviceAccessDB accessDb = null;
    private Object dbLock = new Object();

    /**
     * In-memory mirror of the database rows other than the block-all row: package name to a map of
     * device id to 2 for each denied device. shouldBlock and addWatchesForDeniedApps read it.
     */
    private Map<String, SparseIntArray> deniedAppAccess = new HashMap<String, SparseIntArray>();
    private Object deniedAppLock = new Object();

    /*
     * Blocked all devices list is for blocking access to a selected device for
     * every app.
     */
    private List<Integer> blockAllDevices = new ArrayList<Integer>();
    /**
     * Guards blockAllDevices; watch changes for block-all devices are made while holding it so the
     * list and the installed watches change together.
     */
    private Object blockAllLock = new Object();
    /**
     * Monitor used only for the wait in waitForLoad and the notify at the end of loadDataAsync.
     */
    private Object loadLock = new Object();

    /* load state of the provider data */
    private final static int STATE_IDLE = -1;
    private final static int STATE_LOADING = 0;
    private final static int STATE_LOADED = 1;
    /**
     * Moves IDLE to LOADING to LOADED and never back, so the compareAndSet in loadDataAsync lets
     * only the first call per provider run the load.
     */
    private AtomicInteger loadState = new AtomicInteger(STATE_IDLE);

    /**
     * Device id to the Android permissions that control it; if an app holds any one of them,
     * buildAccessStatus marks that device with status 4.
     */
    private SparseArray<Set<String>> devicePermissions = new SparseArray<Set<String>>();

    /**
     * Runs on the main thread and hands the actual map and database work to the background worker
     * through handlePackageEvent.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }

            if (!isSupported()) {
                return;
            }

            if (!waitForLoad()) {
                return;
            }

            // For a package broadcast the data URI looks like package:com.example.app, and the
            // scheme-specific part yields the bare name com.example.app.
            Uri data = intent.getData();
            String pkgName = null;
            if (data != null) {
                pkgName = data.getSchemeSpecificPart();
            }
            String action = intent.getAction();

            if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(action)) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onReceive: action: " + action + ", pkgName: " + pkgName);
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // An app update sends REMOVED and ADDED with EXTRA_REPLACING set, followed by
                    // REPLACED; skipping the first two keeps an update from wiping the package's
                    // stored denials.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        handlePackageEvent(action, pkgName);
                    }
                    // else handled by ACTION_PACKAGE_REPLACED
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        handlePackageEvent(action, pkgName);
                    }
                    // else handled by ACTION_PACKAGE_REPLACED
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    handlePackageEvent(action, pkgName);
                }
            }
        }
    };

    /**
     * Nothing is loaded when ASF is unavailable; when ASF exists but the config is off, the
     * provider listens for config changes so onStorageChanged can start the load later.
     */
    public ASFDeviceControlProvider(Context context) {
        this.context = context.getApplicationContext();
        ownPackageName = this.context.getPackageName();
        if (isAsfAvailable()) {
            if (isAsfConfigEnabled()) {
                loadDataAsync();
            } else {
                AsfConfig.getInstance(this.context).registerListener(this);
            }
        }
    }

    /**
     * Builds the initial per-app status map; packages whose requestedPermissions is null get no
     * entry here and are filled lazily by getAccessStatusForApp.
     */
    private void loadInstalledPackages() {
        PackageManager pkgManager = context.getPackageManager();
        if (null == pkgManager) {
            return;
        }

        List<PackageInfo> installedApps = pkgManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (null == installedApps) {
            return;
        }

        SparseIntArray curStatus = null;
        for (PackageInfo pkgInfo : installedApps) {
            if (pkgInfo.packageName.equals(this.ownPackageName)) {
                continue;
            }

            if (isSystemApp(pkgInfo.applicationInfo)) {
                systemPackages.add(pkgInfo.packageName);
            }

            if (null != pkgInfo.requestedPermissions) {
                curStatus = buildAccessStatus(pkgInfo);
                if (curStatus != null) {
                    synchronized (accessStatusLock) {
                        accessStatusByApp.put(pkgInfo.packageName, curStatus);
                    }
                }
            }

        }
    }

    /**
     * Maps the numeric device ids to ASF device constants; any other id yields null.
     */
    private DeviceSecurityEvent.Device deviceForId(int deviceId) {
        DeviceSecurityEvent.Device device = null;
        switch (deviceId) {
        case 1:
            device = DeviceSecurityEvent.Device.CAMERA;
            break;
        case 2:
            device = DeviceSecurityEvent.Device.MICROPHONE;
            break;
        case 3:
            device = DeviceSecurityEvent.Device.SCREEN_CAPTURE;
            break;
        case 4:
            device = DeviceSecurityEvent.Device.LOCATION;
            break;
        case 5:
            device = DeviceSecurityEvent.Device.BLUETOOTH;
            break;
        default:
            break;
        }
        return device;
    }

    /**
     * Asks the ASF security manager for the device interface at the requested version; a failure
     * is logged and returns null, which initDeviceControlManager treats as unavailable.
     */
    private DeviceSecurityManager getDeviceSecurityManager(
            InterfaceVersion version) {
        Tracer.d(TAG, "getDeviceSecuityManager");
        DeviceSecurityManager deviceSecurityMgr = null;
        try {

            deviceSecurityMgr = (DeviceSecurityManager) securityManager
                    .getInterface("com.intel.asf.DeviceSecurityManager",
                            version);
        } catch (AsfException e) {
            Tracer.e(TAG, "getDeviceSecuityManager exeption", e);
        }
        return deviceSecurityMgr;
    }

    /**
     * Inverse of deviceForId; returns 0 for a null device and -1 for a device outside the five
     * known ones.
     */
    private int deviceToId(DeviceSecurityEvent.Device device) {
        int ret = -1;
        if (null == device) {
            return 0;
        }
        switch (device) {
        case CAMERA:
            ret = 1;
            break;
        case MICROPHONE:
            ret = 2;
            break;
        case SCREEN_CAPTURE:
            ret = 3;
            break;
        case LOCATION:
            ret = 4;
            break;
        case BLUETOOTH:
            ret = 5;
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Returns null for ids without an entry, such as 4, which initDevicePermissions never
     * registers.
     */
    private Set<String> getPermissionsForDevice(int deviceId) {
        return devicePermissions.get(deviceId);
    }

    private void onServiceTerminated() {
        /*
         * All watches are cleared; the device manager is re-initialized in the
         * background and access control is restarted.
         */
        stopDeviceSecurityManager();
        startDeviceManagerRecovery();

        // Order matters: stopDeviceSecurityManager drops the dead manager and its listener,
        // recovery is queued in the background, and once the manager is back, recovery calls
        // startAccessControl to rebuild state from the database. addBlockAllWatch can
        // re-initialize the manager itself on that path.
        ASFDeviceControlIntentFilter.getInstance(context).disable();
    }

    /**
     * Registers devices 1, 2, 3 and 5 as controllable; id 4 is mapped in deviceForId but gets
     * neither a list entry nor permissions, so it never appears in any status map. Each list entry
     * must have a permissions set, because buildAccessStatus iterates the sets without a null
     * check.
     */
    private void initDevicePermissions(){
        this.controllableDevices.add(Integer.valueOf(1));
        Set<String> permissions = new HashSet<String>();
        permissions.add("android.permission.CAMERA");
        this.devicePermissions.append(1, permissions);

        this.controllableDevices.add(Integer.valueOf(2));
        permissions = new HashSet<String>();
        permissions.add("android.permission.RECORD_AUDIO");
        this.devicePermissions.append(2, permissions);

        this.controllableDevices.add(Integer.valueOf(3));
        permissions = new HashSet<String>();
        permissions.add("android.permission.READ_FRAME_BUFFER");
        this.devicePermissions.append(3, permissions);

        this.controllableDevices.add(Integer.valueOf(5));
        permissions = new HashSet<String>();
        permissions.add("android.permission.BLUETOOTH");
        permissions.add("android.permission.BLUETOOTH_ADMIN");
        this.devicePermissions.append(5, permissions);

    }
    /**
     * Rebuilds blockAllDevices and deniedAppAccess from the database and installs the matching
     * watches: one package-less watch per block-all device and, for other denied devices, one
     * watch per package and device.
     */
    private void initDeniedAccessStatus() {
        Tracer.d(TAG, "initDeniedAccessStatus");
        ASFDeviceAccessDB.Record record = null;

        synchronized (blockAllLock) {
            blockAllDevices.clear();
        }

        synchronized (deniedAppLock) {
            deniedAppAccess.clear();
        }

        // The row under this key stores the block-all setting for each device, using the same
        // value 2 as an app denial; get on the row's map returns 0 for devices that are absent.
        record = accessDb.get("dc:asf:all");
        if (null != record) {
            for (Integer integer : controllableDevices) {
                int dcId = integer;
                if (record.permissions.get(dcId) == 2) {
                    synchronized (blockAllLock) {
                        addBlockAllWatch(dcId);
                        blockAllDevices.add(Integer.valueOf(dcId));
                    }
                }
            }
        }

        // Per-app rows are replayed after block-all so that a device covered by a block-all watch
        // does not also get a redundant per-app watch.
        accessDb.beginIteration();
        while (accessDb.hasNext()) {
            record = accessDb.next();
            if (record.pkgName.equals("dc:asf:all")) {
                continue;
            }

            for (int i = 0; i < record.permissions.size(); i++) {
                int deviceId = record.permissions.keyAt(i);
                synchronized (blockAllLock) {
                    if (!blockAllDevices.contains(deviceId) && record.permissions.valueAt(i) == 2) {
                        if (Tracer.isLoggable(TAG, Log.DEBUG)){
                            Tracer.d(TAG, "mBlockAll size: "+ blockAllDevices.size());
                        }
                        addWatch(deviceId, record.pkgName);
                    }
                }
            }
            // The whole stored map is kept even for block-all devices, so lifting block-all later
            // can restore the per-app watches from it.
            synchronized (deniedAppLock) {
                deniedAppAccess.put(record.pkgName, record.permissions);
            }
        }
        accessDb.endIteration();
    }

    /**
     * Idempotent and synchronized on the provider: returns true at once while a manager is held,
     * otherwise obtains the singleton, fetches the device interface and registers this object as
     * the event listener. Exceptions are logged and reported as false so callers can retry later.
     */
    private synchronized boolean initDeviceControlManager() {
        if (null != deviceSecurityManager) {
            return true;
        }

        try {
            initSecurityManager();
            if (null == securityManager) {
                return false;
            }

            deviceSecurityManager = getDeviceSecurityManager(ASFVersionControl.EXPECTED_DEVICE_INTERFACE_VERSION);
            if (null == deviceSecurityManager) {
                Tracer.d(TAG, "Can't get mDeviceSecurityManager.");
                return false;
            } else {
                deviceSecurityManager.setOnSecurityEventListener(this);
            }
        } catch (Exception e) {
            Tracer.d(TAG, "initDeviceControlManager exception", e);
            return false;
        }
        Tracer.d(TAG, "DeviceMgr initialized!");
        return true;
    }

    private synchronized void initSecurityManager() {
        Tracer.d(TAG, "initSecurityManager");
        try {
            securityManager = com.intel.asf.SecurityManager.getInstance();
        } catch (Exception e) {
            Tracer.e(TAG, "initSecurityManager exception", e);
        }
    }

    /**
     * Synchronized so recovery and the initial load cannot interleave their rebuilds. Denials are
     * read from the database first, then merged into the status map, and only then is the intent
     * filter enabled.
     */
    private synchronized void startAccessControl() {
        initDeniedAccessStatus();
        applyBlockedStatus();
        ASFDeviceControlIntentFilter.getInstance(context).enable(this);
    }
    /**
     * Requires API level 19 or higher, both ASF permissions and a working device manager; the
     * checks short-circuit in that order, so each call after a termination may try to re-create
     * the manager.
     */
    private boolean isAsfAvailable() {
        boolean ret = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                && (checkPermissionsGranted() && initDeviceControlManager());
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "isAsfAvailable result: " + ret);
        }
        return ret;
    }

    /**
     * A single bounded wait rather than a loop: if the load has not finished within three seconds,
     * callers get false and their public operation silently does nothing.
     */
    private boolean waitForLoad() {
        if (loadState.get() == STATE_LOADED) {
            return true;
        }

        synchronized (loadLock) {
            try {
                loadLock.wait(3000);
            } catch (Exception e) {
            }
        }
        if (loadState.get() == STATE_LOADED) {
            return true;
        }
        return false;
    }

    private boolean isAsfConfigEnabled() {
        return AsfConfig.getInstance(context).isAsfEnabled()
                && AsfConfig.getInstance(context).isAsfDeviceControlEnabled();
    }

    /**
     * A null PackageManager counts as not granted.
     */
    private boolean hasPermission(String permission, String packageName) {
        boolean result = false;
        PackageManager pkgManager = context.getPackageManager();
        if (null == pkgManager) {
            return false;
        }

        if (pkgManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Updated system apps carry FLAG_UPDATED_SYSTEM_APP, so both flags are checked to keep them
     * classed as system packages.
     */
    private boolean isSystemApp(ApplicationInfo appInfo) {
        if (appInfo == null) {
            return false;
        }
        int flags = appInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The receiver is registered before the data loads; its callbacks wait in waitForLoad until
     * the load finishes. Because loadState is checked with compareAndSet, a second call such as
     * one from onStorageChanged does nothing once the first load has begun.
     */
    private void loadDataAsync() {
        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                if (loadState.compareAndSet(STATE_IDLE, STATE_LOADING)) {
                    Tracer.d(TAG, "load data start...");
                    registerPackageReceiver();
                    initDevicePermissions();
                    accessDb = new ASFDeviceAccessDB(context);
                    loadInstalledPackages();

                    if (Tracer.isLoggable(TAG, Log.DEBUG)){
                        Tracer.d(TAG, "mAllAccessStatus size: "+ accessStatusByApp.size());
                        Tracer.d(TAG, "mDeniedAppAccess size: "+ deniedAppAccess.size());
                        Tracer.d(TAG, "mBlockAllAccess size: "+ blockAllDevices.size());
                    }
                    startAccessControl();
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "new mAllAccessStatus size: "+ accessStatusByApp.size());
                        Tracer.d(TAG, "new mDeniedAppAccess size: "+ deniedAppAccess.size());
                        Tracer.d(TAG, "new mBlockAllAccess size: "+ blockAllDevices.size());
                    }
                    // The state must be set before the notify, because waiters re-read loadState
                    // after waking and treat anything but LOADED as failure.
                    loadState.set(STATE_LOADED);
                    synchronized (loadLock) {
                        loadLock.notify();
                    }
                    Tracer.d(TAG, "load data end.");
                }
            }
        });

    }

    /**
     * Iterates a snapshot so observers can register or unregister during delivery; each observer
     * gets the numeric device id from deviceToId and the package name.
     */
    private void notifyDeviceAccessDenied(DeviceSecurityEvent event) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "notifyDeviceSecurityListeners: " + observers.size());
        }

        for (DeviceControlCapabilityObserver obsv : observers.getSnapshot()) {
            obsv.onDeviceAccessDenied(deviceToId(event.getDevice()), event.getPackageName());
        }
    }

    /**
     * Runs for fresh installs only. A newly built status holds only 1 and 4, so the record usually
     * stays empty, and the else branch deletes any stored row and denial left under that name.
     */
    private void onPackageAdded(final String pkgName) {
        SparseIntArray curStatus = getAccessStatusForPackage(pkgName);

        if (null == curStatus || curStatus.size() <= 0){
            return;
        }

        ASFDeviceAccessDB.Record record = new ASFDeviceAccessDB.Record(pkgName);
        if (curStatus.size() > 0) {
            for (int i = 0; i < curStatus.size(); i++) {
                if (curStatus.valueAt(i) == 2) {
                    record.permissions.put(curStatus.keyAt(i), 2);
                }
            }
        }
        if (record.permissions.size() > 0) {
            accessDb.update(record);
            deniedAppAccess.put(pkgName, record.permissions);
        } else {
            accessDb.delete(pkgName);
            deniedAppAccess.remove(pkgName);
        }

        synchronized (accessStatusLock) {
            if (null != curStatus && curStatus.size() > 0) {
                accessStatusByApp.put(pkgName, curStatus);
            }
        }
    }

    /**
     * Moves the package work off the receiver's thread; the action string picks exactly one
     * handler.
     */
    private void handlePackageEvent(final String action, final String pkgName) {
        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    onPackageAdded(pkgName);
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    onPackageRemoved(pkgName);
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    onPackageReplaced(pkgName);
                }

            }
        });
    }

    /*
     * Removes all the managed watches and the stored access data for a removed application.
     */
    private void onPackageRemoved(String pkgName) {
        removeWatchesForPackage(pkgName);

        synchronized (accessStatusLock) {
            accessStatusByApp.remove(pkgName);
        }

        synchronized (deniedAppLock) {
            deniedAppAccess.remove(pkgName);
        }

        synchronized (dbLock) {
            accessDb.delete(pkgName);
        }
    }

    /**
     * Merges the pre-update status with the status rebuilt from the new version. For each device
     * the old state was not 1: if the new version no longer holds the permission (status 1), any
     * denial or block-all watch for it is lifted; otherwise the old value is carried over.
     * Example: old camera 2 and new camera 4 gives camera 2, so a denial survives the update.
     */
    private void onPackageReplaced(String pkgName) {
        SparseIntArray oldStatus;
        synchronized (accessStatusLock) {
            // Removing the entry first means allowDeviceAccess below finds no cached status to
            // overwrite; the merged status is stored back at the end.
            oldStatus = accessStatusByApp.remove(pkgName);
        }
        SparseIntArray curStatus = getAccessStatusForPackage(pkgName);
        if (null == curStatus) {
            curStatus = new SparseIntArray();
        }

        if (null != oldStatus && oldStatus.size() > 0) {
            for (int i = 0; i < oldStatus.size(); i++) {
                int deviceId = oldStatus.keyAt(i);
                int status = oldStatus.valueAt(i);

                if (status == 1) {
                    continue;
                }

                if (curStatus.get(deviceId) == 1) {
                    boolean blocked;
                    synchronized (blockAllLock) {
                        blocked = blockAllDevices.contains(deviceId);
                    }
                    // Status 4 with block-all on still means the package is covered by the
                    // device-wide watch, so it is also released through allowDeviceAccess.
                    if (status == 2 || (status == 4 && blocked)) {
                        allowDeviceAccess(deviceId, pkgName);
                    }
                } else {
                    curStatus.put(deviceId, status);
                }
            }
        }

        // Only denied devices (value 2) are persisted; an empty record deletes the package's row
        // so the database never holds packages without denials.
        ASFDeviceAccessDB.Record record = new ASFDeviceAccessDB.Record(pkgName);
        if (curStatus.size() > 0) {
            for (int i = 0; i < curStatus.size(); i++) {
                if (curStatus.valueAt(i) == 2) {
                    record.permissions.put(curStatus.keyAt(i), 2);
                }
            }
        }

        if (record.permissions.size() > 0) {
            accessDb.update(record);
            synchronized (deniedAppLock) {
                deniedAppAccess.put(pkgName, record.permissions);
            }
        } else {
            accessDb.delete(pkgName);
            synchronized (deniedAppLock) {
                deniedAppAccess.remove(pkgName);
            }
        }

        synchronized (accessStatusLock) {
            if (null != curStatus && curStatus.size() > 0) {
                accessStatusByApp.put(pkgName, curStatus);
            }
        }
    }

    /**
     * Also records system-app membership as a side effect. Returns null when the package is not
     * found or requests no permissions, because the exception is caught and logged.
     */
    private SparseIntArray getAccessStatusForPackage(String pkgName) {
        SparseIntArray pkgStatus = null;
        PackageManager pkgManager = context.getPackageManager();
        if (null == pkgManager) {
            return null;
        }

        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (null != pkgInfo && isSystemApp(pkgInfo.applicationInfo)) {
                systemPackages.add(pkgInfo.packageName);
            }

            if (null != pkgInfo && null != pkgInfo.requestedPermissions) {
                pkgStatus = buildAccessStatus(pkgInfo);
            }
        } catch (Exception e) {
            Tracer.d(TAG, "getAccessStatusForApp exception", e);
        }

        return pkgStatus;
    }

    /**
     * Result maps each controllable device to 1 when the app holds none of its permissions and to
     * 4 when it holds at least one. An app with an empty permission array gets 1 for every device;
     * null is returned only when no devices are controllable.
     */
    private SparseIntArray buildAccessStatus(PackageInfo pkgInfo) {
        SparseIntArray status = new SparseIntArray();
        if (pkgInfo.requestedPermissions.length <= 0) {
            for (Integer integer : controllableDevices) {
                status.put(integer, 1);
            }

            if (status.size() <= 0){
                return null;
            }

        } else {
            // Example: an app granted RECORD_AUDIO and BLUETOOTH_ADMIN only yields camera 1,
            // microphone 4, screen capture 1 and bluetooth 4.
            for (Integer integer : controllableDevices) {
                int deviceId = integer;
                status.put(deviceId, 1);

                Set<String> devicePermissions = getPermissionsForDevice(deviceId);
                for (String permission : devicePermissions) {
                    if (hasPermission(permission, pkgInfo.packageName)) {
                        status.put(deviceId, 4);
                        break;
                    }
                }
            }

        }

        return status;
    }

    /**
     * Evaluated once and cached in the Boolean field, so permission changes after the first call
     * are not seen by this provider.
     */
    private boolean checkPermissionsGranted() {
        if (null == permissionsGranted) {
            permissionsGranted = Boolean
                    .valueOf(hasPermission(
                            "com.intel.asf.permission.SECURITY_INTERFACE",
                            ownPackageName)
                            && hasPermission(
                                    "com.intel.asf.permission.DEVICE_INTERFACE",
                                    ownPackageName));
            Tracer.d(TAG, "permissionsGranted: " + permissionsGranted);
        }
        return permissionsGranted.booleanValue();
    }

    /**
     * Waits, then retries initialization up to retryCount times; on the first success it rebuilds
     * watches and state from the database, and after the last failure it stops without further
     * retries.
     */
    private void startDeviceManagerRecovery() {
        BackgroundWorker.submit(new Runnable() {
            public void run() {
                int count = 0;
                Object lock = new Object();
                while (count < retryCount) {
                    try {
                        // Wait for retryWaitMillis
                        synchronized (lock) {
                            // The local lock object exists only to give wait a monitor; nothing
                            // ever notifies it, so this acts as a timed sleep.
                            lock.wait(retryWaitMillis);
                        }
                    } catch (Exception e) {
                        Tracer.d(TAG, "Recover wait exception", e);
                    }
                    if (initDeviceControlManager()) {
                        startAccessControl();
                        break;
                    }
                    count++;
                }
            }
        });

    }

    /**
     * The package data scheme is required, since package broadcasts carry a package: URI and a
     * filter without a scheme would not match them.
     */
    private void registerPackageReceiver() {
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageIntentFilter.addDataScheme("package");

        context.registerReceiver(packageReceiver, packageIntentFilter);
    }

    /**
     * Removes every watch for the device, whether package-specific or the package-less block-all
     * watch.
     */
    private void removeAllWatches(int deviceId) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "removeAllWatches for: " + deviceId);
        }
        DeviceSecurityEvent.Device device = deviceForId(deviceId);
        Set<DeviceWatch> watches = deviceSecurityManager.getWatches();
        for (DeviceWatch watch : watches) {
            if (watch.getDevice() == device) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "Remove watch: " + watch.getPackage());
                }
                deviceSecurityManager.removeWatch(watch);
            }
        }
    }

    /**
     * Searches for device watch added for specific application.
     *
     * @param dcId
     * the device id.
     * @param pkgName
     * the package name.
     */
    private void removeWatchForApp(int dcId, String pkgName) {
        // Removes matching watches rather than only searching; an empty package name is ignored.
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        DeviceSecurityEvent.Device device = deviceForId(dcId);
        Set<DeviceWatch> watches = deviceSecurityManager.getWatches();

        for (DeviceWatch watch : watches) {
            if ((watch.getDevice() == device)
                    && (watch.getPackage().equals(pkgName))) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "Remove watch: " + watch.getPackage());
                }
                deviceSecurityManager.removeWatch(watch);
            }
        }
    }

    /**
     * Resets the denied access of applications to the default status.
     */
    private void applyDeniedStatus() {
        // Sets each denied device back to status 4; revertAll calls this before clearing
        // deniedAppAccess, because once that map is cleared there is nothing left to reset.
        synchronized (accessStatusLock) {
            Iterator<Entry<String, SparseIntArray>> it = accessStatusByApp.entrySet().iterator();

            while (it.hasNext()) {
                Entry<String, SparseIntArray> entry = it.next();
                String pkgName = entry.getKey();
                SparseIntArray pkgStatus = entry.getValue();

                synchronized (deniedAppLock) {
                    SparseIntArray deniedIds = deniedAppAccess.get(pkgName);
                    if (null != deniedIds && deniedIds.size() > 0) {
                        for (int i = 0; i < deniedIds.size(); i++) {
                            pkgStatus.put(deniedIds.keyAt(i), 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all the watches added to device control.
     */
    private void clearAllWatches() {
        if (null != deviceSecurityManager) {
            deviceSecurityManager.clearWatches();
        }
    }

    /**
     * Removes the each device watch for a specific application.
     *
     * @param pkgName
     * name of the application to remove its watch.
     */
    private void removeWatchesForPackage(String pkgName) {
        // Removes the package's watches for every device; block-all watches have no package and
        // are left in place.
        Set<DeviceWatch> watches = deviceSecurityManager.getWatches();

        for (DeviceWatch watch : watches) {
            if (pkgName.equals(watch.getPackage())) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "Remove watch: " + watch.getPackage());
                }
                deviceSecurityManager.removeWatch(watch);
            }
        }
    }

    /**
     * Ignored packages are never reported or blocked: system apps unless the config allows
     * controlling them, plus the provider's own package.
     */
    private boolean shouldIgnorePackage(String pkgName) {
        boolean ignore = true;
        boolean allowSysApps = AsfConfig.getInstance(context).shouldAsfDeviceContrlSysApp();
        if (Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "shouldIgnore pkgName: " + pkgName);
        }

        if (!allowSysApps && systemPackages.contains(pkgName)) {
            ignore = true;
        } else if (pkgName.equals(ownPackageName)) {
            ignore = true;
        } else {
            ignore = false;
        }
        return ignore;
    }

    /**
     * Stops DeviceSecurityManager object to operate. More specifically, this
     * function removes all watches, removes its OnSecurityEventListener, and
     * nulls the deviceSecurityManager reference object. Also it clears the
     * securityManager reference without providing a modification to it, since it
     * is a Singleton object.
     */
    private synchronized void stopDeviceSecurityManager() {
        Tracer.d(TAG, "stopDeviceSecurityManager");
        if (null != deviceSecurityManager) {
            try {
                deviceSecurityManager.clearWatches();
                deviceSecurityManager.setOnSecurityEventListener(null);
            } catch (Exception e) {
                Tracer.e(TAG, "stopDeviceSecurityManager exception", e);
            }
            deviceSecurityManager = null;
        }

        /* We don't allow our SecurityManager instance to reside */
        securityManager = null;
    }

    /**
     * Keeps three copies in step for one package and device: the database row, deniedAppAccess and
     * the cached status. Allowing deletes the device key and denying stores 2; the status becomes
     * 4 or 2 and is only written when the package is already cached.
     */
    private void updateAccessRecord(String pkgName, int deviceId, boolean allow) {
        ASFDeviceAccessDB.Record record = accessDb.get(pkgName);
        if (null == record) {
            record = new ASFDeviceAccessDB.Record(pkgName);
        }

        if (allow) {
            record.permissions.delete(deviceId);
        } else {
            record.permissions.put(deviceId, 2);
        }

        saveRecord(record);

        synchronized (deniedAppLock) {
            if (record.permissions.size() > 0) {
                deniedAppAccess.put(pkgName, record.permissions);
            } else {
                deniedAppAccess.remove(record.pkgName);
            }
        }

        synchronized (accessStatusLock) {
            SparseIntArray accessStatus = accessStatusByApp.get(pkgName);
            if (null != accessStatus) {
                accessStatus.put(deviceId, allow ? 4 : 2);
            }
        }
    }

    /**
     * Overlays the stored denials onto the status built from permissions, so a denied device shows
     * 2 even though the app holds the permission.
     */
    private void applyBlockedStatus() {
        synchronized (accessStatusLock) {
            Iterator<Entry<String, SparseIntArray>> it = accessStatusByApp.entrySet().iterator();

            while (it.hasNext()) {
                Entry<String, SparseIntArray> entry = it.next();
                String pkgName = entry.getKey();
                SparseIntArray pkgStatus = entry.getValue();

                synchronized (deniedAppLock) {
                    SparseIntArray deniedIds = deniedAppAccess.get(pkgName);
                    if (null != deniedIds && deniedIds.size() > 0) {
                        for (int i = 0; i < deniedIds.size(); i++) {
                            pkgStatus.put(deniedIds.keyAt(i), deniedIds.valueAt(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty record deletes the row instead of storing an empty map.
     */
    private void saveRecord(ASFDeviceAccessDB.Record record) {
        if (record.permissions.size() <= 0) {
            accessDb.delete(record.pkgName);
        } else {
            accessDb.update(record);
        }
    }

    /**
     * Used when block-all is lifted, to restore the per-app watches that the device-wide watch had
     * covered.
     */
    private void addWatchesForDeniedApps(int dcId) {
        synchronized (deniedAppLock) {
            Iterator<Entry<String, SparseIntArray>> it = deniedAppAccess.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, SparseIntArray> entry = it.next();
                SparseIntArray deniedIds = entry.getValue();
                // get returns 0 for devices the package never denied, so only stored 2 values add
                // a watch.
                if (2 == deniedIds.get(dcId)) {
                    addWatch(dcId, entry.getKey());
                }
            }
        }
    }

    /**
     * Unlike addWatch, this initializes the manager on demand, because initDeniedAccessStatus may
     * run on the recovery path while no manager is held.
     */
    private void addBlockAllWatch(int deviceId) {
        DeviceSecurityEvent.Device device = null;
        DeviceWatch devWatch = null;
        if (!initDeviceControlManager()) {
            return;
        }

        device = deviceForId(deviceId);
        if (Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "addBlockAllwatch, deviceId: " + deviceId);
        }
        // A null package makes the watch apply to every app using the device.
        devWatch = new DeviceWatch(device, (String) null);
        deviceSecurityManager.addWatch(devWatch);
    }

    private void addWatch(int deviceId, String pkgName) {
        DeviceSecurityEvent.Device device = deviceForId(deviceId);
        if (Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "addwatch: deviceId: "+ deviceId + " pkgName: " + pkgName);
        }
        DeviceWatch devWatch = new DeviceWatch(device, pkgName);
        deviceSecurityManager.addWatch(devWatch);
    }

    /**
     * Wipes the database along with the denial and block-all lists; cached statuses are left to
     * the caller, and revertAll resets them first.
     */
    private void clearAccessData() {
        accessDb.clearDB();
        synchronized (deniedAppLock) {
            deniedAppAccess.clear();
        }

        synchronized (blockAllLock) {
            blockAllDevices.clear();
        }
    }

    /**
     * Replaces the device-wide watch with one watch per package that still has a stored denial.
     */
    private void unblockAllDevice(int deviceId) {
        removeAllWatches(deviceId);
        addWatchesForDeniedApps(deviceId);
    }

    /**
     * Existing per-app watches for the device are removed first, so after blocking only the
     * package-less watch remains.
     */
    private void blockAllDevice(int deviceId) {
        removeAllWatches(deviceId);
        addBlockAllWatch(deviceId);
    }

    /**
     * The database and maps change even when the device is under block-all; in that case the watch
     * is left, since the device-wide watch still applies, and only the stored denial is dropped.
     */
    @Override
    public void allowDeviceAccess(final int dcId, final String pkgName) {
        if (isSupported() && waitForLoad()) {
            synchronized (this) {
                if (!initDeviceControlManager()) {
                    // Device control did not initialize successfully
                    return;
                }

                if (TextUtils.isEmpty(pkgName)) {
                    return;
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "allowDeviceAccess: remove watch for " + pkgName);
                }

                synchronized (blockAllLock) {
                    if (!blockAllDevices.contains(dcId)) {
                        removeWatchForApp(dcId, pkgName);
                    }
                }
                updateAccessRecord(pkgName, dcId, true);
            }
        }
    }

    /**
     * Undoes all watches and stored denials, then resets the ASF config values.
     */
    @Override
    public void cleanUp() {
        if (isSupported() && waitForLoad()) {
            Tracer.d(TAG, "cleanUp.");
            revertAll();
            AsfConfig.getInstance(context).reset();
        }
    }

    /**
     * Under block-all no per-app watch is added, but the denial is still stored so it takes effect
     * once block-all is lifted.
     */
    @Override
    public void denyDeviceAccess(final int dcId, final String pkgName) {
        if (isSupported() && waitForLoad()) {
            synchronized (this) {
                if (!initDeviceControlManager()) {
                    // Device control did not initialize successfully
                    return;
                }

                if (TextUtils.isEmpty(pkgName)) {
                    return;
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "denyDeviceAccess: add watch for " + pkgName);
                }

                synchronized (blockAllLock) {
                    if (!blockAllDevices.contains(dcId)) {
                        addWatch(dcId, pkgName);
                    }
                }
                updateAccessRecord(pkgName, dcId, false);
            }
        }

    }

    /**
     * Returns null while unsupported or not loaded. With system apps allowed the live internal map
     * is returned; otherwise a new map of non-system packages whose values are the same
     * SparseIntArray objects.
     */
    @Override
    public Map<String, SparseIntArray> getAccessStatusForAll() {
        if (isSupported() && waitForLoad()) {
            synchronized (accessStatusLock) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "getAccessStatusForAll size: " + accessStatusByApp.size());
                }


                if (AsfConfig.getInstance(context).shouldAsfDeviceContrlSysApp()) {
                    return accessStatusByApp;
                } else {
                    Map<String, SparseIntArray> allStatus = new HashMap<String, SparseIntArray>();
                    Iterator<Entry<String, SparseIntArray>> it = accessStatusByApp.entrySet()
                            .iterator();

                    while (it.hasNext()) {
                        Entry<String, SparseIntArray> entry = it.next();
                        String pkgName = entry.getKey();
                        if (!systemPackages.contains(pkgName)) {
                            allStatus.put(pkgName, entry.getValue());
                        }
                    }

                    return allStatus;
                }
            }
        }
        return null;
    }

    @Override
    public SparseIntArray getAccessStatusForApp(String pkgName) {
        if (isSupported() && waitForLoad()) {
            // The own package is excluded before the cache is consulted, matching the startup
            // scan, which skips it too.
            if (TextUtils.isEmpty(pkgName) || pkgName.equals(ownPackageName)) {
                return null;
            }

            SparseIntArray curStatus = null;
            synchronized (accessStatusLock) {
                curStatus = accessStatusByApp.get(pkgName);
            }

            // Packages missing from the cache, such as those with no requested permissions at
            // startup, are looked up and cached on demand.
            if (null == curStatus) {
                curStatus = getAccessStatusForPackage(pkgName);
                if (null != curStatus) {
                    synchronized (accessStatusLock) {
                        accessStatusByApp.put(pkgName, curStatus);
                    }
                }
            }

            // Ignored packages are still cached but reported as null so callers treat them as not
            // controllable.
            if (shouldIgnorePackage(pkgName)) {
                return null;
            } else {
                return curStatus;
            }
        }
        return null;
    }

    @Override
    public boolean getBlockAllStatus(int dcId) {
        if (isSupported() && waitForLoad()) {
            synchronized (blockAllLock) {
                return blockAllDevices.contains(dcId);
            }
        }
        return false;
    }

    /**
     * Returns the internal list, which holds 1, 2, 3 and 5.
     */
    @Override
    public List<Integer> getControllableDevices() {
        if (isSupported() && waitForLoad()) {
            return controllableDevices;
        }

        return null;
    }

    /**
     * Checked at every public entry point; through isAsfAvailable it may also try to re-create a
     * missing device manager.
     */
    @Override
    public boolean isSupported() {
        return isAsfAvailable() && isAsfConfigEnabled();
    }

    /**
     * ASF calls this for events on watched devices. A timeout gets ALLOW, service termination
     * starts recovery and gets NONE, and an event for one of the five devices gets DENY unless the
     * package is ignored. Any other event gets ALLOW.
     */
    @Override
    public SecurityEventResponse onSecurityEvent(SecurityEvent event) {
        if (event instanceof TimeoutSecurityEvent) {
            return SecurityEventResponse.ALLOW;
        }

        if (event instanceof DeviceSecurityEvent) {
            DeviceSecurityEvent deviceEvent = (DeviceSecurityEvent) event;
            if (Tracer.isLoggable(TAG, Log.DEBUG)){
                Tracer.d(TAG, "Security event: " + deviceEvent.getType());
            }
            if (deviceEvent.getType() == DeviceSecurityEvent.Type.SERVICE_TERMINATED) {
                onServiceTerminated();
                return SecurityEventResponse.NONE;
            }

            // An event arrives only because a watch matched, so being listed here is enough to
            // deny it; there is no further check against the maps.
            switch (deviceEvent.getDevice()) {
            case CAMERA:
            case MICROPHONE:
            case SCREEN_CAPTURE:
            case LOCATION:
            case BLUETOOTH:
                if (Tracer.isLoggable(TAG, Log.DEBUG)){
                    Tracer.d(TAG, "Access denied to: " + deviceEvent.getDevice()
                            + " to package: " + deviceEvent.getPackageName());
                }

                if (shouldIgnorePackage(deviceEvent.getPackageName())) {
                    return SecurityEventResponse.ALLOW;
                }
                // don't block or modify the event handling thread, notify
                // asynchronously
                EventNotifierThread notifierThread = new EventNotifierThread(deviceEvent);
                notifierThread.start();
                return SecurityEventResponse.DENY;
            default:
                break;
            }
        }
        return SecurityEventResponse.ALLOW;
    }

    /**
     * Only the two enable keys trigger a load, and the load itself runs once per provider because
     * of the state check in loadDataAsync.
     */
    @Override
    public void onStorageChanged(SettingsStorage storage, String key) {
        if (null == storage || null == key) {
            return;
        }

        if (key.equals("asf_enabled")
                || key.equals("asf_device_control_enabled")) {
            if (isAsfAvailable() && isAsfConfigEnabled()) {
                loadDataAsync();
            }
        }
    }

    /**
     * Synchronized with unregister so the contains check and the add cannot race with a concurrent
     * change; duplicates and null are ignored.
     */
    @Override
    public synchronized void registerCapabilityObserver(DeviceControlCapabilityObserver observer) {
        if (null == observer) {
            return;
        }

        if (!observers.contains(observer)) {
            observers.add(observer);
            if (Tracer.isLoggable(TAG, Log.DEBUG)){
                Tracer.d(TAG, "observer added: " + observer.toString());
            }
        }
    }

    /**
     * The order is required: watches go first, statuses are reset while deniedAppAccess is still
     * filled, and only then are the database and lists cleared.
     */
    @Override
    public void revertAll() {
        if (isSupported() && waitForLoad()) {
            Tracer.d(TAG, "revertAll.");
            clearAllWatches();
            applyDeniedStatus();
            clearAccessData();
        }
    }

    /**
     * Returns early when the device is already in the requested state, so the database is only
     * written on a real change. The watch change and the list update happen under one lock so
     * readers never see them disagree.
     */
    @Override
    public void setBlockAllStatus(int dcId, boolean blockAll) {
        if (isSupported() && waitForLoad()) {
            if (blockAll) {
                synchronized (blockAllLock) {
                    if (!blockAllDevices.contains(dcId)) {
                        blockAllDevice(dcId);
                        blockAllDevices.add(Integer.valueOf(dcId));
                    } else {
                        return;
                    }
                }

            } else {
                synchronized (blockAllLock) {
                    if (blockAllDevices.contains(dcId)) {
                        unblockAllDevice(dcId);
                        blockAllDevices.remove(Integer.valueOf(dcId));
                    } else {
                        return;
                    }
                }
            }

            // Block-all for a device is stored as value 2 in this reserved row, which
            // initDeniedAccessStatus reads back first at startup and on recovery.
            ASFDeviceAccessDB.Record record = accessDb.get("dc:asf:all");
            if (null == record) {
                record = new ASFDeviceAccessDB.Record("dc:asf:all");
            }

            if (blockAll) {
                record.permissions.put(dcId, 2);
            } else {
                record.permissions.delete(dcId);
            }

            if (record.permissions.size() <= 0) {
                accessDb.delete(record.pkgName);
            } else {
                accessDb.update(record);
            }
        }
    }

    /**
     * Answers from memory without checking support or load state: ignored packages are never
     * blocked, block-all wins over per-app state, and any non-zero stored value counts as blocked.
     */
    public boolean shouldBlock(String pkgName, int dcId) {
        if (shouldIgnorePackage(pkgName)) {
            return false;
        }

        synchronized (blockAllLock) {
            if (blockAllDevices.contains(dcId)) {
                return true;
            }
        }

        synchronized (deniedAppLock) {
            SparseIntArray deniedAccess = deniedAppAccess.get(pkgName);
            if (null != deniedAccess) {
                return deniedAccess.get(dcId) != 0;
            }
        }

        return false;
    }

    @Override
    public synchronized void unregisterCapabilityObserver(DeviceControlCapabilityObserver observer) {
        if (null == observer) {
            return;
        }

        if (observers.contains(observer)) {
            observers.remove(observer);
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "observer removed: " + observer.toString());
            }
        }
    }

    /**
     * Takes the same setup path as the single-argument constructor; the attributes are unused.
     */
    public ASFDeviceControlProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    /**
     * Reports that this control's state is not persistent, regardless of the stored database.
     */
    @Override
    public boolean isPersistentControl(){
        return false;
    }

    /**
     * Fixed name under which this capability is identified.
     */
    @Override
    public String getName() {
        return "mfe:DeviceControlCapability";
    }

}
