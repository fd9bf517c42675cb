/*
 * Controls which installed apps may use a set of device features by switching Android app-op modes
 * through reflection on AppOpsManager, and stores per-app denials and per-device block-all choices
 * in a database so they survive restarts. The constructor resolves the reflected members. Once the
 * config flag is on, a background job builds the device-to-op and device-to-permission maps, reads
 * the installed packages, loads stored denials and merges them in. Public calls wait up to three
 * seconds for that load, then set modes and update three shared caches (per-app status, per-app
 * denials, blocked devices), each with its own lock object. A package broadcast receiver keeps the
 * caches in step with installs, updates and removals.
 */
package com.zenrivio.appops.devicecontrol;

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

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;
import com.zenrivio.systemprovider.storage.SysProviderConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also listens for settings changes, so a provider built while the flag is off can start loading
 * once the flag turns on.
 */
public class AppOpsDeviceControlProvider implements DeviceControlCapability, SettingsStorage.OnStorageChangeListener {

    /**
     * Holds the application context taken in the constructor. It is used for system services, the
     * package manager, receiver registration and config lookups.
     */
    private Context context = null;
    private PackageManager packageManager = null;

    /**
     * Mirrors the app-ops device control flag from config. The constructor sets it and
     * onStorageChanged sets it again; it is one of the conditions isSupported checks.
     */
    private boolean enabled = false;

    /**
     * This app's own package. It is skipped by the package load, refused by getAccessStatusForApp
     * and counted as excluded by isExcludedPackage.
     */
    private String packageName = "";
    /**
     * Both modes stay -1 until reflection reads them. If any reflective lookup fails, the catch
     * also nulls appOpsServiceName, so isSupported is false and -1 is never handed to setMode
     * through the public calls.
     */
    private int allowMode = -1;
    private int denyMode = -1; // will set to AppOpsManager.MODE_IGNORED if available.
    /**
     * Reflected AppOpsManager.setMode(op, uid, package, mode). setOpMode and setOpModeWithUid
     * check it for null before use.
     */
    private Method setModeMethod = null;
    /**
     * Never invoked here. Its null check gates queryAccessStatus and loadInstalledPackages, which
     * return early when the lookup failed.
     */
    private Method checkOpMethod = null;
    /**
     * Reflected opToPermission(op), called only by initPermissionsMapping to turn each op code
     * into a permission name.
     */
    private Method opToPermissionMethod = null;
    private Class<?> appOpsManagerClass = null;
    /**
     * Service name read from Context.APP_OPS_SERVICE. Null is the single marker for a failed
     * reflective setup.
     */
    private String appOpsServiceName = null;
    /**
     * Packages flagged FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP, collected during the load and by
     * queryAccessStatus. Entries are never removed. isExcludedPackage and getAccessStatusForAll
     * read this set.
     */
    private HashSet<String> systemApps = new HashSet<String>();

    // access status for all installed apps (1: no related permission, 2: denied, 4: allowed)
    private Map<String, SparseIntArray> accessStatusAll = new HashMap<String, SparseIntArray>();
    /**
     * Guards accessStatusAll. Each value is a SparseIntArray keyed by device id, and
     * mergeDeniedIntoAll and resetAllowedModes change those values in place.
     */
    private Object accessStatusLock = new Object();

    // controllable devices and their mapped permissions
    private List<Integer> controllableDevices = new LinkedList<Integer>();
    /**
     * Keyed by device id, not by op. Each value lists the app-op codes that invokeSetMode switches
     * together when that device's mode changes.
     */
    private SparseArray<List<Integer>> devicesByOp = new SparseArray<List<Integer>>();
    /**
     * Keyed by device id. Holds the permissions opToPermission returned for the device's ops. An
     * empty list means the device needs no permission, so every app shows as allowed (4) for it.
     */
    private SparseArray<List<String>> permissionsByDevice = new SparseArray<List<String>>();

    // Denied state persistence
    private AppOpsDeviceAccessDB accessDb = null;
    /**
     * Guards accessDb. Where both are taken, dbLock is held before deniedLock (updateDeviceRecord,
     * replacePackage, initDeniedAccessStatus), and other code should keep that order.
     */
    private Object dbLock = new Object();
    /**
     * Per package, only the devices denied by that app's own choice, with value 2, mirroring its
     * database record. The arrays put here are the record's permissions objects.
     */
    private Map<String, SparseIntArray> deniedAccessStatus = new HashMap<String, SparseIntArray>();
    private Object deniedLock = new Object();

    // Blocked state persistence and memory cache.
    private List<Integer> blockedDevices = new ArrayList<Integer>();
    /**
     * Guards blockedDevices, which lists the devices with block-all on. The list is rebuilt from
     * the record stored under blockAllRecordKey.
     */
    private Object blockedLock = new Object();

    // used to cache app uid's
    private Map<String, Integer> uidByPackage = new HashMap<String, Integer>();
    /**
     * Guards uidByPackage. A cached uid lets a mode change skip the getApplicationInfo lookup in
     * setOpMode. The cache is filled during the load and by queryAccessStatus, and entries are
     * dropped when a package is removed.
     */
    private Object uidLock = new Object();

    /**
     * Monitor used by waitForLoaded to sleep and by the loader to notify when loading ends.
     */
    private Object loadLock = new Object();
    /**
     * The compare-and-set from -1 to 0 lets only the first loadDataAsync run the load. The state
     * becomes 1 only after every load step finishes.
     */
    private AtomicInteger loadState = new AtomicInteger(-1); // -1: uninitialized, 0: loading, 1:
                                                             // loaded.

    private static int batchSize = 80;
    /**
     * batchSize and this delay pace the per-package loops in blockDeviceForAll and
     * applyBlockForDevice. The test is index++ % 80 == 0, so with 200 packages the loop pauses 200
     * ms at indices 0, 80 and 160, three pauses in all.
     */
    private static int batchDelayMs = 200;

    /**
     * Pocket record to indicate that block all is applied to device.
     */
    private String blockAllRecordKey = "dc:appops:all";

    /**
     * Nothing is resolved unless isAppOpsAvailable passes. All reflection sits in one try, so any
     * missing field or method leaves the provider unsupported rather than half set up.
     */
    public AppOpsDeviceControlProvider(Context context) {
        this.context = context.getApplicationContext();
        packageManager = this.context.getPackageManager();
        packageName = this.context.getPackageName();

        if (isAppOpsAvailable()) {
            try {
                appOpsServiceName = (String) Class.forName("android.content.Context")
                        .getField("APP_OPS_SERVICE").get(null);
                appOpsManagerClass = Class.forName("android.app.AppOpsManager");
                setModeMethod = appOpsManagerClass.getMethod("setMode", int.class, int.class,
                        String.class, int.class);
                checkOpMethod = appOpsManagerClass.getMethod("checkOpNoThrow", int.class, int.class,
                        String.class);
                opToPermissionMethod = appOpsManagerClass.getMethod("opToPermission", int.class);
                allowMode = appOpsManagerClass.getField("MODE_ALLOWED").getInt(null);
                // Reads MODE_ERRORED and discards the value. The read still throws if the field is
                // absent, which sends construction into the catch below.
                appOpsManagerClass.getField("MODE_ERRORED").getInt(null);
                denyMode = appOpsManagerClass.getField("MODE_IGNORED").getInt(null);
            } catch (Exception e) {
                // Clearing the service name is what makes isSupported report false after a partial
                // reflective setup.
                appOpsServiceName = null;
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "Constructor exception: " + e.getMessage());
                }
            }

            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                if (appOpsServiceName != null) {
                    Tracer.d(TAG, "mServiceName: " + appOpsServiceName);
                } else {
                    Tracer.d(TAG, "mServiceName is NULL.");
                }
            }

            // When the flag is off, the provider registers for config changes instead of loading.
            // onStorageChanged starts the load later when the flag turns on.
            enabled = SysProviderConfig.getInstance(this.context).isAppOpsDeviceControlEnabled();
            if (enabled) {
                loadDataAsync(this.context);
            } else {
                SysProviderConfig.getInstance(this.context).registerListener(this);
            }
        }
    }

    /**
     * The first full check is cached in appOpsAvailable. It needs a package manager, an SDK above
     * JELLY_BEAN_MR1, and both GET_APP_OPS_STATS and UPDATE_APP_OPS_STATS granted to this app. The
     * early return below leaves the cache null, so that check repeats on every call.
     */
    private boolean isAppOpsAvailable() {
        if (null == appOpsAvailable) {
            boolean ret = false;
            if (null == packageManager || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return ret;
            }

            ret = hasPermission("android.permission.GET_APP_OPS_STATS", packageName)
                    && hasPermission("android.permission.UPDATE_APP_OPS_STATS", packageName);
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "isAppOpsAvailable ret: " + ret);
            }
            appOpsAvailable = Boolean.valueOf(ret);
        }
        return appOpsAvailable.booleanValue();
    }

    /**
     * Null means not checked yet. Otherwise it holds the cached result of isAppOpsAvailable.
     */
    private Boolean appOpsAvailable = null;
    private static final String TAG = "AppOpsDeviceControlProvider";

    /**
     * Waits for the loading to be completed or timeout for 3 seconds.
     * 
     * @return if AppOpsDeviceControlProvider is loaded.
     */
    private boolean waitForLoaded() {
        // Fast path once loaded. Otherwise the caller blocks on loadLock until the loader's notify
        // or the 3000 ms timeout, then rechecks. A false result makes public callers return their
        // default (null, false or nothing).
        int curLoadState = loadState.get();

        if (curLoadState == 1) {
            return true;
        }

        synchronized (loadLock) {
            try {
                // The return value is not inspected; loadState is read again afterwards to decide
                // the result.
                loadLock.wait(3000);
            } catch (Exception e) {
                // ignore; the wait call returns on timeout after 3s or on any exception
            }
        }

        return loadState.get() == 1;
    }

    /**
     * Returns if specified package has specified permission.
     * 
     * @param permission the permission to be checked.
     * @param pkg the package to be checked.
     * @return if specified pkg has permission.
     */
    private boolean hasPermission(String permission, String pkg) {
        // cache pm
        if (null == packageManager) {
            // Fetches the package manager lazily if the constructor did not get one. Without one,
            // every permission counts as not granted.
            packageManager = context.getPackageManager();
            if (null == packageManager) {
                return false;
            }
        }

        // checkPermission reports granted permissions, not merely requested ones, so a declared
        // but denied runtime permission counts as absent.
        return packageManager.checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns if the specified appInfo is system app.
     * 
     * @param appInfo
     * @return true if it is a system or updated system app.
     */
    private boolean isSystemApp(ApplicationInfo appInfo) {
        // Updated system apps count as system apps too. Such apps are excluded from control unless
        // config allows system-app control.
        if (null == packageManager || null == appInfo) {
            return false;
        }

        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Loads data in background thread.
     * 
     * @param context
     */
    private void loadDataAsync(final Context context) {
        // A null context makes this a no-op. The load stays at state -1, so public calls keep
        // waiting and failing until a later call succeeds.
        if (null == context) {
            return;
        }

        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                Tracer.d(TAG, "load data start...");
                // The compare-and-set makes the load run once; later calls only log start and end.
                // The order matters: the op map must exist before the permission map, the database
                // before denied states are read, and the package statuses before the denials are
                // merged in.
                if (loadState.compareAndSet(-1, 0)) {
                    initOpsMapping();
                    initPermissionsMapping();
                    accessDb = new AppOpsDeviceAccessDB(context);
                    // Registering before the package scan means installs and updates that happen
                    // during the scan are still delivered to the receiver.
                    registerPackageReceiver();
                    loadInstalledPackages();
                    reloadAccessState();
                    // The state is set to 1 before notify, so a woken waiter sees it as loaded.
                    // Only one waiter is woken; others fall back to their timeout and then read
                    // the state.
                    loadState.set(1);
                    synchronized (loadLock) {
                        loadLock.notify();
                    }
                }
                Tracer.d(TAG, "load data end...");
            }
        });
    }

    /**
     * Loads persisted denied states and merges them into all states.
     */
    private void reloadAccessState() {
        // Stored denials must be loaded before the merge, or mergeDeniedIntoAll would find nothing
        // to apply.
        initDeniedAccessStatus();
        mergeDeniedIntoAll();
    }

    /**
     * Adds accessStatus for appPkg.
     * 
     * @param appPkg
     */
    private void addPackageAccess(String appPkg) {
        // Packages with no status, because they request no permissions or the query failed, are
        // skipped with no database or cache change.
        SparseIntArray accessStatus = queryAccessStatus(appPkg);
        if (null == accessStatus || accessStatus.size() <= 0) {
            return;
        }

        // Rebuilds the stored record from the fresh status, keeping only devices at 2. A fresh
        // query yields only 1 or 4, so a newly added package normally ends with its record and
        // denied entry deleted.
        AppOpsDeviceAccessDB.Record pocketrecord = new AppOpsDeviceAccessDB.Record(appPkg);
        if (accessStatus.size() > 0) {
            for (int i = 0; i < accessStatus.size(); i++) {
                if (accessStatus.valueAt(i) == 2) {
                    pocketrecord.permissions.put(accessStatus.keyAt(i), 2);
                }
            }
        }

        if (pocketrecord.permissions.size() > 0) {
            synchronized (dbLock) {
                // accessDb is created by the load; this path is reached only through the receiver,
                // which the load registers after creating the database.
                accessDb.update(pocketrecord);
            }

            synchronized (deniedLock) {
                deniedAccessStatus.put(appPkg, pocketrecord.permissions);
            }

        } else {
            synchronized (dbLock) {
                accessDb.delete(appPkg);
            }

            synchronized (deniedLock) {
                deniedAccessStatus.remove(appPkg);
            }
        }

        if (null != accessStatus && accessStatus.size() > 0) {
            // add or replace accesses in mAllAccessStatus
            Tracer.d(TAG, "mAllAccessStatus added: " + appPkg);
            synchronized (accessStatusLock) {
                accessStatusAll.put(appPkg, accessStatus);
            }

            // apply block all to the new package for devices that are currently blocked.
            if (!isExcludedPackage(appPkg)) {
                synchronized (blockedLock) {
                    for (Integer device : blockedDevices) {
                        if (accessStatus.get(device) != 1) {
                            setOpMode(device, appPkg, denyMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles package changed actions.
     * 
     * @param action
     * @param pkgName
     */
    private void onPackageChanged(final String action, final String pkgName) {
        // Work moves to the background worker, keeping package queries, database writes and the 30
        // ms per-op sleeps off the receiver's thread.
        BackgroundWorker.submit(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(pkgName)) {
                    return;
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    addPackageAccess(pkgName);

                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    removePackage(pkgName);

                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    replacePackage(pkgName);
                }
            }
        });
    }

    /**
     * Removes states for appPkg.
     * 
     * @param appPkg
     */
    private void removePackage(String appPkg) {
        // Must run before the removals below. restoreDeviceAccess reads this package's status from
        // accessStatusAll, and its allowDeviceAccess calls rewrite the database record and the
        // denied entry that are then deleted.
        restoreDeviceAccess(appPkg);

        // delete the accesses for uninstalled app mAllAccessStatus
        synchronized (accessStatusLock) {
            accessStatusAll.remove(appPkg);
        }

        synchronized (uidLock) {
            uidByPackage.remove(appPkg);
        }

        synchronized (deniedLock) {
            deniedAccessStatus.remove(appPkg);
        }

        // delete persisted states for uninstalled app.
        synchronized (dbLock) {
            accessDb.delete(appPkg);
        }
    }

    /**
     * Replaces states for appPkg.
     * 
     * @param appPkg
     */
    private void replacePackage(String appPkg) {
        SparseIntArray oldAccessStatus;

        // get and delete the old accesses
        synchronized (accessStatusLock) {
            // The old status is taken out first, so readers see no entry for the package until the
            // put at the end.
            oldAccessStatus = accessStatusAll.remove(appPkg);
        }

        // get the new accesses for updated app
        SparseIntArray accessStatus = queryAccessStatus(appPkg);

        // A missing status becomes an empty array, so carried-over modes below still have
        // somewhere to go.
        if (null == accessStatus) {
            accessStatus = new SparseIntArray();
        }

        // carry old modes over to the new accesses; if the device no longer has a related
        // permission, restore its access instead
        if (null != oldAccessStatus && oldAccessStatus.size() > 0) {
            // Only devices that had a related permission before are processed. If the new version
            // lacks one, a prior own deny, or a block-all deny on an allowed device, goes through
            // allowDeviceAccess; otherwise the old mode is copied over. Example: old 8→2 and new
            // 8→1 calls allowDeviceAccess(8, pkg); old 8→2 and new 8→4 keeps 2.
            for (int i = 0; i < oldAccessStatus.size(); i++) {
                int device = oldAccessStatus.keyAt(i);
                int mode = oldAccessStatus.valueAt(i);

                if (mode != 1) {
                    if (accessStatus.get(device) == 1) {
                        if (mode == 2
                                || (mode == 4 && blockedDevices
                                        .contains(device))) {
                            allowDeviceAccess(device, appPkg);
                        }

                    } else {
                        accessStatus.put(device, mode);
                    }
                }
            }
        }

        // The record is rebuilt from the merged status, so carried-over denials stay stored and
        // devices that dropped to 1 fall out of it.
        AppOpsDeviceAccessDB.Record pocketrecord = new AppOpsDeviceAccessDB.Record(appPkg);

        // update pocket with new mask accesses
        if (accessStatus.size() > 0) {
            for (int i = 0; i < accessStatus.size(); i++) {
                if (accessStatus.valueAt(i) == 2) {
                    pocketrecord.permissions.put(accessStatus.keyAt(i), 2);
                }
            }
        }

        // Takes dbLock and then deniedLock, the same nesting used by updateDeviceRecord.
        synchronized (dbLock) {
            if (pocketrecord.permissions.size() > 0) {
                accessDb.update(pocketrecord);
                synchronized (deniedLock) {
                    deniedAccessStatus.put(appPkg, pocketrecord.permissions);
                }

            } else {
                accessDb.delete(appPkg);
                synchronized (deniedLock) {
                    deniedAccessStatus.remove(appPkg);
                }
            }
        }

        // A package whose merged status is empty is left out of accessStatusAll, so later allow
        // and deny calls no longer update a live status for it.
        if (null != accessStatus && accessStatus.size() > 0) {
            // add or replace accesses in mAllAccessStatus
            Tracer.d(TAG, "mAllAccessStatus replaced: " + appPkg);

            synchronized (accessStatusLock) {
                accessStatusAll.put(appPkg, accessStatus);
            }
        }
    }

    /**
     * Returns the current access of all the controllable devices for appPkg, or null if the
     * package has no requested permissions or cannot be queried.
     * 
     * @param appPkg
     * @return
     */
    private SparseIntArray queryAccessStatus(String appPkg) {
        // Besides returning a status, this records the package's system flag and uid. It does so
        // even when the package requests no permissions and null is returned.
        if (null == packageManager || null == checkOpMethod) {
            return null;
        }

        SparseIntArray accessStatus = null;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appPkg,
                    PackageManager.GET_PERMISSIONS);
            if (null != packageInfo) {
                if (isSystemApp(packageInfo.applicationInfo)) {
                    systemApps.add(packageInfo.packageName);
                }

                synchronized (uidLock) {
                    uidByPackage.put(packageInfo.packageName, packageInfo.applicationInfo.uid);
                }

                // Null requestedPermissions leaves the result null, which callers treat as nothing
                // to track.
                if (null != packageInfo && null != packageInfo.requestedPermissions) {
                    accessStatus = buildAccessStatus(packageInfo);
                }
            }

        } catch (Exception e) {
            // Any failure, including an uninstalled package, is logged and yields null rather than
            // throwing.
            Tracer.d(TAG, "getAccessStatusForApp exception", e);
        }
        return accessStatus;
    }

    /**
     * Creates access mapping of all controllable devices for specified pacakge.
     * 
     * @param packageInfo
     * @return
     */
    private SparseIntArray buildAccessStatus(PackageInfo packageInfo) {
        // Every controllable device gets an entry: 4 if the device needs no permission or the
        // package holds any one of its permissions, otherwise 1. Example: for a device mapped to
        // two permissions where the package holds only the second, the loop breaks on the second
        // and stores 4.
        List<Integer> devices = getControllableDevices();
        SparseIntArray accessStatus = new SparseIntArray();
        if (packageInfo.requestedPermissions.length <= 0) {
            // no requested permission: allowed if the device needs no permission
            for (int device : devices) {
                // With an empty requested array, the device's permission list is read straight
                // from the map. Only devices needing no permission can be allowed here.
                if (permissionsByDevice.get(device).size() <= 0) {
                    accessStatus.put(device, 4);

                } else {
                    accessStatus.put(device, 1);
                }
            }
        } else {
            for (int device : devices) {
                // no related permission unless found below
                accessStatus.put(device, 1);

                List<String> devicePermissions = getPermissionsForDevice(device);

                // A device missing from the permission map keeps 1.
                if (null == devicePermissions) {
                    continue;
                }

                if (devicePermissions.size() <= 0) {
                    // will show as allowed if no specific permission required
                    accessStatus.put(device, 4);
                    continue;
                }

                for (String devicePermission : devicePermissions) {
                    // The first granted permission decides the result, so the order of permissions
                    // in the list does not change it.
                    if (hasPermission(devicePermission, packageInfo.packageName)) {
                        accessStatus.put(device, 4);
                        break;
                    }
                }
            }
        }
        return accessStatus;
    }

    /**
     * Registers package receiver.
     */
    private void registerPackageReceiver() {
        // Listens for adds, removals and replacements. The package scheme is required because
        // these broadcasts carry a package: data URI, and a filter without a data scheme would not
        // match them.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);

        intentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Reset all denied states of all packages to allow mode.
     */
    private void resetAllowedModes() {
        // Changes memory only, turning every 2 into 4 in place. The op modes are restored
        // separately by revertAllAccess, which revertAll runs first.
        synchronized (accessStatusLock) {
            for (Map.Entry<String, SparseIntArray> e : accessStatusAll.entrySet()) {
                SparseIntArray accessStatus = e.getValue();

                synchronized (deniedLock) {
                    if (null != accessStatus && accessStatus.size() > 0) {
                        for (int i = 0; i < accessStatus.size(); i++) {
                            if (accessStatus.valueAt(i) == 2) {
                                accessStatus.put(accessStatus.keyAt(i), 4);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Allows access of all devices.
     */
    private void revertAllAccess() {
        // set block devices to allow
        revertBlockedDevices();
        // set denied access to allow
        revertDeniedAccess();
    }

    /**
     * Sets all blocked devices to allowed states
     */
    private void revertBlockedDevices() {
        // Passes ignoreDenied false, so every non-excluded package with a related permission gets
        // allowMode, including packages that denied the device on their own. blockedDevices itself
        // is left for revertAll to clear.
        synchronized (blockedLock) {
            for (Integer blockDev : blockedDevices) {
                applyBlockForDevice(blockDev, false);
            }
        }
    }

    /**
     * Sets all denied accesses to allowed states
     */
    private void revertDeniedAccess() {

        // Devices still in blockedDevices are skipped here. In revertAll, revertBlockedDevices has
        // already allowed them for every package.
        synchronized (deniedLock) {
            for (Map.Entry<String, SparseIntArray> e : deniedAccessStatus.entrySet()) {
                String packageName = e.getKey();
                SparseIntArray accessStatus = e.getValue();

                Integer uid;
                synchronized (uidLock) {
                    uid = uidByPackage.get(packageName);
                }

                for (int i = 0; i < accessStatus.size(); i++) {
                    int device = accessStatus.keyAt(i);

                    if (blockedDevices.contains(device)) {
                        continue;
                    }

                    // Without a cached uid, setOpMode resolves one through getApplicationInfo and
                    // sets nothing if that lookup fails.
                    if (uid == null) {
                        setOpMode(device, packageName, allowMode);
                    } else {
                        setOpModeWithUid(device, packageName, allowMode, uid);
                    }
                }
            }
        }
    }

    /**
     * Sets current package denied states to allowed if it was blocked.
     * 
     * @param appPkg
     */
    private void restoreDeviceAccess(String appPkg) {
        // Reads accessStatusAll without its lock. It calls allowDeviceAccess for each device the
        // package denied itself (2), and for each blocked device it holds a permission for (4).
        // allowDeviceAccess changes the op mode only for devices not blocked, but always updates
        // the record and status.
        if (TextUtils.isEmpty(appPkg)) {
            return;
        }

        SparseIntArray accessStatus = accessStatusAll.get(appPkg);
        if (null != accessStatus && accessStatus.size() > 0) {
            for (int i = 0; i < accessStatus.size(); i++) {
                int dev = accessStatus.keyAt(i);
                int accessPermission = accessStatus.valueAt(i);

                if (accessPermission == 2
                        || (accessPermission == 4 && blockedDevices
                                .contains(dev))) {
                    allowDeviceAccess(dev, appPkg);
                }
            }
        }
    }

    /**
     * Returns if specified package is excluded from controllable scope.
     * 
     * @param appPkg
     * @return
     */
    private boolean isExcludedPackage(String appPkg) {
        // exclude device control to self and leave system apps when flag is set.
        return !SysProviderConfig.getInstance(context).shouldControlSysApp()
                && systemApps.contains(appPkg) || appPkg.equals(packageName);
    }

    /**
     * Updates specified device permission state with specified package name.
     * 
     * @param packageName
     * @param device
     * @param isAllow
     */
    private void updateDeviceRecord(String packageName, int device, boolean isAllow) {
        // An allow removes the device from the package's stored record; a deny stores it as 2.
        // saveRecord then deletes an emptied record or writes the rest, and the record's array
        // becomes the denied entry.
        AppOpsDeviceAccessDB.Record pocketRecord;

        synchronized (dbLock) {
            pocketRecord = accessDb.get(packageName);

            if (null == pocketRecord) {
                pocketRecord = new AppOpsDeviceAccessDB.Record(packageName);
            }

            if (isAllow) {
                pocketRecord.permissions.delete(device);
            } else {
                pocketRecord.permissions.put(device, 2);
            }

            // saveRecord takes dbLock again, which Java's reentrant monitors allow.
            saveRecord(pocketRecord);

            synchronized (deniedLock) {

                if (pocketRecord.permissions.size() > 0) {
                    deniedAccessStatus.put(packageName, pocketRecord.permissions);

                } else {
                    deniedAccessStatus.remove(pocketRecord.pkgName);
                }
            }
        }

        // The live status gets 4 or 2 only if the package is already tracked. An untracked package
        // changes only its stored record.
        synchronized (accessStatusLock) {
            SparseIntArray accessStatus = accessStatusAll.get(packageName);
            if (null != accessStatus) {
                accessStatus.put(device, isAllow ? 4 : 2);
            }
        }
    }

    /**
     * Merges denied states to all states.
     */
    private void mergeDeniedIntoAll() {
        // Overwrites live statuses with stored denials. Stored records for packages not in
        // accessStatusAll are kept but not applied. Takes accessStatusLock and then deniedLock.
        synchronized (accessStatusLock) {
            for (Map.Entry<String, SparseIntArray> e : accessStatusAll.entrySet()) {
                String packageName = e.getKey();
                SparseIntArray accessStatus = e.getValue();

                synchronized (deniedLock) {
                    SparseIntArray deniedStatus = deniedAccessStatus.get(packageName);
                    if (null != deniedStatus && deniedStatus.size() > 0) {
                        for (int i = 0; i < deniedStatus.size(); i++) {
                            accessStatus.put(deniedStatus.keyAt(i), deniedStatus.valueAt(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves pocket record to the database.
     * 
     * @param pocketRecord
     */
    private void saveRecord(AppOpsDeviceAccessDB.Record pocketRecord) {
        // An empty record is deleted rather than written, so the database never holds an empty
        // entry for a package.
        synchronized (dbLock) {
            if (pocketRecord.permissions.size() <= 0) {
                accessDb.delete(pocketRecord.pkgName);

            } else {
                accessDb.update(pocketRecord);
            }
        }
    }

    /**
     * Sets op mode by invoking reflection api.
     * 
     * @param device
     * @param packageName
     * @param mode
     */
    private synchronized void setOpMode(int device, String packageName, int mode) {

        // Synchronized on the provider, so mode changes from any thread run one at a time. An
        // empty package name is ignored.
        if (null == packageName || packageName.length() <= 0) {
            return;
        }

        if (setModeMethod == null) {
            Tracer.d(TAG, "no such api available");
            try {
                Tracer.d(TAG, "no such api available");
                throw new Exception("AppOps device access fails");
            } catch (Exception e) {
                Tracer.w(TAG, "accessControl: ", e);
            }
            return;
        }

        // The uid comes from getApplicationInfo. If the lookup throws, for example for a package
        // already gone, no mode is set.
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);

        } catch (Exception e) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "accessControl get appInfo exception: " + e.getMessage());
            }
        }

        if (appInfo != null) {
            invokeSetMode(device, packageName, appInfo.uid, mode);
        }
    }

    /**
     * Sets op mode by invoking reflection api.
     * 
     * @param device
     * @param packageName
     * @param mode
     */
    private synchronized void setOpModeWithUid(int device, String packageName, int mode, int uid) {
        // Same as setOpMode but uses the caller's cached uid and skips the package lookup.
        if (null == packageName || packageName.length() <= 0) {
            return;
        }

        if (null != setModeMethod) {
            invokeSetMode(device, packageName, uid, mode);

        } else {
            Tracer.d(TAG, "no such api available");
            try {
                Tracer.d(TAG, "no such api available");
                throw new Exception("AppOps device access fails");
            } catch (Exception e) {
                Tracer.w(TAG, "accessControl: ", e);
            }
        }
    }

    /**
     * Invokes setMode method on each op of the device.
     * 
     * @param device
     * @param packageName
     * @param uid
     * @param mode
     */
    private void invokeSetMode(int device, String packageName, int uid, int mode) {
        // Sets every op mapped to the device. The 30 ms sleep before each call means a device with
        // four ops takes at least 120 ms per package. An unmapped device does nothing, and a
        // failed invoke is logged while the remaining ops still run.
        List<Integer> relatedOps = devicesByOp.get(device);
        if (null != relatedOps && relatedOps.size() > 0) {
            for (int op : relatedOps) {

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e1) {
                    // ignore.
                }

                try {
                    setModeMethod.invoke(context.getSystemService(appOpsServiceName),
                            op, uid, packageName, mode);

                } catch (Exception e1) {
                    Tracer.w(TAG, "controlActions: ", e1);
                }
            }
        }
    }

    /**
     * Sets allowed mode of specified device for all controllable packages, skipping packages
     * that denied it when ignoreDenied is set.
     * 
     * @param device
     * @param ignoreDenied
     */
    private void applyBlockForDevice(int device, boolean ignoreDenied) {
        // Sets allowMode for the device across packages; this is how block-all is lifted. The
        // whole pass, sleeps included, runs under accessStatusLock, so other readers of the status
        // map wait until it ends.
        synchronized (accessStatusLock) {
            int index  = 0;
            for (Map.Entry<String, SparseIntArray> e : accessStatusAll.entrySet()) {
                String packageName = e.getKey();
                SparseIntArray accessStatus = e.getValue();

                if (isExcludedPackage(packageName)) {
                    continue;
                }

                // if op doesn't have related permission, ignore it
                int getMode = accessStatus.get(device);
                // Status 1 means the package has no related permission, so there is nothing to
                // change. With ignoreDenied set, status 2 is also skipped, leaving the app's own
                // denial in force.
                if (getMode == 1) {
                    continue;
                }

                // if app declares denied state to block device before, just ignore it.
                if (getMode == 2 && ignoreDenied) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "ignore for package: " + packageName);
                    }
                    continue;
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "set mOpModeAllowed for package: " + packageName);
                }

                Integer uid;
                synchronized (uidLock) {
                    uid = uidByPackage.get(packageName);
                }

                // Falls back to the package-manager lookup when no uid is cached.
                if (uid == null) {
                    setOpMode(device, packageName, allowMode);
                } else {
                    setOpModeWithUid(device, packageName, allowMode, uid);
                }

                // Pauses on the first package and after every 80th, spacing out bursts of setMode
                // calls.
                if (index++ % batchSize == 0) {
                    try {
                        Thread.sleep(batchDelayMs);
                    } catch (Exception e1) {
                        // ignore.
                    }
                }
            }
        }
    }

    /**
     * Dumps all states including allowed and denied state.
     */
    private void dumpAll() {
        // Logs the denials, the blocked devices and all statuses, but only when debug logging is
        // on.
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "dumpAll");
            dumpDeniedAccess();
            dumpBlockAll();
            dumpAllAccess();
        }
    }

    /**
     * Dumps all states including allowed and denied state.
     */
    private void dumpAllAccess() {
        // Logs each package, then its device:status pairs.
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "dumpAllAccess");
            for (Map.Entry<String, SparseIntArray> item : accessStatusAll.entrySet()) {
                String packageName = item.getKey();
                SparseIntArray accessStatus = item.getValue();

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "dumpAllAccess: " + packageName);
                    for (int i = 0; i < accessStatus.size(); i++) {
                        Tracer.d(TAG,
                                accessStatus.keyAt(i) + ":" + accessStatus.valueAt(i));
                    }
                }
            }
        }
    }

    /**
     * Dumps block-all states.
     */
    private void dumpBlockAll() {
        // Logs one line per blocked device id.
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "dumpBlockAll");
            for (Integer device : blockedDevices) {
                Tracer.d(TAG, String.valueOf(device.intValue()));
            }
        }
    }

    /**
     * Dumps denied states.
     */
    private void dumpDeniedAccess() {
        // Logs each package with a stored denial and its device:status pairs.
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "dumpDeniedAccess");
            for (Map.Entry<String, SparseIntArray> e : deniedAccessStatus.entrySet()) {
                String packageName = e.getKey();
                SparseIntArray accessStatus = e.getValue();

                Tracer.d(TAG, "dumpDeniedAccess: " + packageName);
                for (int i = 0; i < accessStatus.size(); i++) {
                    Tracer.d(TAG, accessStatus.keyAt(i) + ":" + accessStatus.valueAt(i));
                }
            }
        }
    }

    /**
     * Denies specified device for all packages, skipping packages already denied when
     * ignoreDenied is set.
     * 
     * @param device
     * @param ignoreDenied
     */
    private void blockDeviceForAll(int device, boolean ignoreDenied) {
        // The deny counterpart of applyBlockForDevice. Example: with ignoreDenied true, a package
        // at 6→2 is skipped because its op is already denied, while one at 6→4 gets denyMode.
        // Statuses are not changed, so they keep showing each app's own choice.
        synchronized (accessStatusLock) {
            int index = 0;
            for (Map.Entry<String, SparseIntArray> item : accessStatusAll.entrySet()) {
                String packageName = item.getKey();
                SparseIntArray accessStatus = item.getValue();

                if (isExcludedPackage(packageName)) {
                    continue;
                }

                // if op doesn't have related permission or has been denied before, ignore it
                int getMode = accessStatus.get(device);
                if (getMode == 1
                        || (getMode == 2 && ignoreDenied)) {
                    continue;
                }

                Integer uid;
                synchronized (uidLock) {
                    uid = uidByPackage.get(packageName);
                }

                if (uid == null) {
                    setOpMode(device, packageName, denyMode);
                } else {
                    setOpModeWithUid(device, packageName, denyMode, uid);
                }

                // Uses the same pacing as applyBlockForDevice: pauses at indices 0, 80, 160 and so
                // on.
                if (index++ % batchSize == 0) {
                    try {
                        Thread.sleep(batchDelayMs);
                    } catch (Exception e1) {
                        // ignore.
                    }
                }
            }
        }
    }

    /**
     * Loads installed packages.
     */
    private void loadInstalledPackages() {
        // Clears and refills the status map in one pass under accessStatusLock. This app itself is
        // skipped. Packages without requested permissions get no status, but their uid is still
        // cached.
        if (null == packageManager || null == checkOpMethod) {
            Tracer.d(TAG, "getAllAccessStatus return as pm or op is null.");
            return;
        }

        List<PackageInfo> pkgs;
        // GET_PERMISSIONS is needed so requestedPermissions is filled for buildAccessStatus.
        pkgs = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        if (pkgs == null) {
            return;
        }

        synchronized (accessStatusLock) {
            accessStatusAll.clear();
            for (PackageInfo packageInfo : pkgs) {

                if (packageInfo.packageName.equals(packageName)) {
                    continue;
                }

                if (isSystemApp(packageInfo.applicationInfo)) {
                    systemApps.add(packageInfo.packageName);
                }

                if (null != packageInfo.requestedPermissions) {
                    SparseIntArray accessStatus = buildAccessStatus(packageInfo);
                    if (null != accessStatus) {
                        accessStatusAll.put(packageInfo.packageName, accessStatus);
                    }
                }

                synchronized (uidLock) {
                    uidByPackage.put(packageInfo.packageName, packageInfo.applicationInfo.uid);
                }
            }
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "getAllAccessStatus size: " + accessStatusAll.size());
        }

    }

    /**
     * Retrieves the mapped permissions which constitute specified device.
     * 
     * @param appOp
     * @return
     */
    private List<String> getPermissionsForDevice(int appOp) {
        // Returns null for a device with no mapping, which buildAccessStatus treats as no related
        // permission.
        return null != permissionsByDevice
                ? permissionsByDevice.get(appOp)
                : null;
    }

    /**
     * Builds map showing "device - op" mapping for controllable devices. The same op may be
     * bound to different devices.
     */
    private void initOpsMapping() {
        // The values in the lists are app-op codes passed straight to setMode and opToPermission.
        // The keys are the device ids used in statuses and the public API. A second call would add
        // duplicates to controllableDevices; the loadState gate prevents that.
        List<Integer> relatedOps = null;

        relatedOps = new ArrayList<Integer>();

        relatedOps.add(4);
        relatedOps.add(5);

        devicesByOp.put(6, relatedOps);
        controllableDevices.add(6);

        relatedOps = new ArrayList<Integer>();

        relatedOps.add(6);
        relatedOps.add(7);

        devicesByOp.put(7, relatedOps);
        controllableDevices.add(7);

        relatedOps = new ArrayList<Integer>();
        relatedOps.add(8);
        relatedOps.add(9);

        devicesByOp.put(8, relatedOps);
        controllableDevices.add(8);

        // device 9 is only controllable below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, device 9 is absent from both maps and from
            // controllableDevices, so no status ever has an entry for it.
            relatedOps = new ArrayList<Integer>();

            relatedOps.add(13);
            devicesByOp.put(9, relatedOps);
            controllableDevices.add(9);
        }

        relatedOps = new ArrayList<Integer>();

        relatedOps.add(14);
        relatedOps.add(15);
        relatedOps.add(16);
        relatedOps.add(20);

        devicesByOp.put(10, relatedOps);
        controllableDevices.add(10);

        relatedOps = new ArrayList<Integer>();

        relatedOps.add(26);

        devicesByOp.put(1, relatedOps);
        controllableDevices.add(1);
    }

    /**
     * Rebuilds the blocked devices and denials from the database. Only controllable devices marked
     * 2 in the block-all record count as blocked. Every other record goes into deniedAccessStatus
     * as stored, including records for packages no longer installed.
     */
    private void initDeniedAccessStatus() {
        Tracer.d(TAG, "initDeniedAccessStatus");

        synchronized (blockedLock) {
            blockedDevices.clear();
        }

        synchronized (deniedLock) {
            deniedAccessStatus.clear();
        }

        // load block all record for each device from db.
        AppOpsDeviceAccessDB.Record blockAllRecord = null;

        synchronized (dbLock) {
            blockAllRecord = accessDb.get(blockAllRecordKey);
        }

        if (null != blockAllRecord) {
            for (int device : controllableDevices) {
                if (blockAllRecord.permissions.get(device) == 2) {

                    synchronized (blockedLock) {
                        blockedDevices.add(device);
                    }
                }
            }
        }

        synchronized (dbLock) {
            // The iteration is bracketed by begin and end under dbLock, so no other database call
            // interleaves with it.
            accessDb.beginIteration();
            while (accessDb.hasNext()) {
                AppOpsDeviceAccessDB.Record pocketrecord = accessDb.next();

                // ignore block all record
                if (pocketrecord.pkgName.equals(blockAllRecordKey)) {
                    continue;
                }

                synchronized (deniedLock) {
                    deniedAccessStatus.put(pocketrecord.pkgName, pocketrecord.permissions);
                }
            }
            accessDb.endIteration();
        }
    }

    /**
     * Query OpPermission mapping by invoking opToPermission method with reflection to
     * retrieve the permissions relation between device and specified op
     */
    private void initPermissionsMapping() {

        // Needs devicesByOp filled first. Each op's permission is added when opToPermission
        // returns a non-empty name; a failure is logged and that op adds nothing, which may leave
        // a device with an empty list, shown as allowed.
        for (int i = 0; i < devicesByOp.size(); i++) {
            int device = devicesByOp.keyAt(i);
            List<Integer> relatedOps = devicesByOp.valueAt(i);
            List<String> permissions = new LinkedList<String>();

            for (int op : relatedOps) {
                try {
                    String permission = (String) opToPermissionMethod
                            .invoke(context.getSystemService(appOpsServiceName), op);

                    if (null != permission && permission.length() > 0) {
                        permissions.add(permission);
                    }
                } catch (Exception e) {
                    Tracer.w(TAG, "initPermissionsMapping: ", e);
                }

                // Op 13 also maps to CALL_PRIVILEGED, so holding that permission alone gives the
                // device status 4.
                if (op == 13) {
                    permissions.add("android.permission.CALL_PRIVILEGED");
                }
            }
            permissionsByDevice.put(device, permissions);
        }
    }

    /**
     * Returns without effect when unsupported, when the name is empty, or when the load is not
     * done within three seconds. While the device is blocked, the op mode stays denied but the
     * record and status still become allowed, so the allow takes effect when applyBlockForDevice
     * lifts the block.
     */
    @Override
    public void allowDeviceAccess(int device, String packageName) {
        if (!isSupported()
                || TextUtils.isEmpty(packageName)
                || !waitForLoaded()) {
            return;
        }

        Integer uid;
        synchronized (uidLock) {
            uid = uidByPackage.get(packageName);
        }

        synchronized (blockedLock) {
            if (!blockedDevices.contains(device)) {
                if (uid == null) {
                    setOpMode(device, packageName, allowMode);
                } else {
                    setOpModeWithUid(device, packageName, allowMode, uid);
                }
            }
        }

        // Runs outside blockedLock, after the mode change, so the record is updated even when the
        // mode was left alone.
        updateDeviceRecord(packageName, device, true);
    }

    @Override
    public void cleanUp() {
        // Undoes every deny, resets the provider config, then logs the resulting state.
        if (!isSupported() || !waitForLoaded()) {
            return;
        }

        Tracer.d(TAG, "cleanUp.");
        // allow all
        revertAll();

        SysProviderConfig.getInstance(context).reset();
        dumpAll();

    }

    /**
     * Mirror of allowDeviceAccess. While the device is blocked, no op changes, but the record
     * stores 2, so lifting block-all with ignoreDenied leaves this package denied.
     */
    @Override
    public void denyDeviceAccess(int device, String packageName) {
        if (!isSupported()
                || TextUtils.isEmpty(packageName)
                || !waitForLoaded()) {
            return;
        }

        Integer uid;
        synchronized (uidLock) {
            uid = uidByPackage.get(packageName);
        }

        synchronized (blockedLock) {
            if (!blockedDevices.contains(device)) {
                if (uid == null) {
                    setOpMode(device, packageName, denyMode);
                } else {
                    setOpModeWithUid(device, packageName, denyMode, uid);
                }
            }
        }

        updateDeviceRecord(packageName, device, false);
    }

    @Override
    public Map<String, SparseIntArray> getAccessStatusForAll() {
        // Returns null when unsupported or when the load does not finish within three seconds, so
        // callers must handle null.
        if (!isSupported() || !waitForLoaded()) {
            return null;
        }

        synchronized (accessStatusLock) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "getAccessStatusForAll size: " + accessStatusAll.size());
            }

            Map<String, SparseIntArray> ret;
            // Without system-app control, packages in systemApps are filtered out of the returned
            // map.
            if (SysProviderConfig.getInstance(context).shouldControlSysApp()) {
                // A copy of the internal map is returned here. In both cases the values are the
                // same SparseIntArray instances the provider keeps updating.
                ret = new HashMap<String, SparseIntArray>(accessStatusAll);
            } else {
                ret = new HashMap<String, SparseIntArray>();
                for (Map.Entry<String, SparseIntArray> e : accessStatusAll.entrySet()) {
                    String packageName = e.getKey();
                    SparseIntArray accessStatus = e.getValue();

                    if (!systemApps.contains(packageName)) {
                        ret.put(packageName, accessStatus);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * For a package not yet tracked, queries it live and caches the result. A queried status holds
     * only 1 and 4, without stored denials merged in. Excluded packages are still cached but
     * return null.
     */
    @Override
    public SparseIntArray getAccessStatusForApp(String packageName) {
        if (!isSupported()
                || TextUtils.isEmpty(packageName)
                || packageName.equals(this.packageName)
                || !waitForLoaded()) {
            return null;
        }

        SparseIntArray ret;
        synchronized (accessStatusLock) {
            ret = accessStatusAll.get(packageName);
        }

        if (null == ret) {
            ret = queryAccessStatus(packageName);
            if (ret != null) {
                synchronized (accessStatusLock) {
                    accessStatusAll.put(packageName, ret);
                }
            }
        }

        // The exclusion is checked last, after any caching.
        return isExcludedPackage(packageName) ? null : ret;
    }

    @Override
    public boolean getBlockAllStatus(int device) {
        // Reports block-all from memory, which is filled from the database record during the load.
        if (!isSupported() || !waitForLoaded()) {
            return false;
        }

        synchronized (blockedLock) {
            return blockedDevices.contains(device);
        }
    }

    @Override
    public List<Integer> getControllableDevices() {
        // Hands out the internal list itself. buildAccessStatus also reads through here, so status
        // building needs isSupported to be true.
        if (!isSupported()) {
            return null;
        }

        return this.controllableDevices;
    }

    @Override
    public boolean isSupported() {
        // Requires the reflective setup, the enabled flag, a service name and a live service.
        // getSystemService is called on every check.
        return isAppOpsAvailable() && enabled && appOpsServiceName != null &&
                context.getSystemService(appOpsServiceName) != null;
    }
    
    /**
     * The attributes are ignored; construction is the same as with the context alone.
     */
    public AppOpsDeviceControlProvider(Context context, AttributeSet attrs){
    	this(context);
    }

	@Override
	public String getName() {
		return "mfe:DeviceControlCapability";
	}

	@Override
	public boolean isPersistentControl() {
		// True because denials and block-all states are stored and reapplied from the database
		// after a restart.
		return true;
	}

	@Override
	public void revertAll() {
		// The steps run in order: op modes first (block-all devices, then own denials), then
		// memory statuses from 2 to 4, then the database and caches are cleared. blockedDevices is
		// cleared last so revertDeniedAccess can still skip the devices revertBlockedDevices
		// already allowed.
		if (!isSupported() || !waitForLoaded()) {
			return;
		}

		Tracer.d(TAG, "revertAll.");
		// allow all devices
		revertAllAccess();
		// reverse all 'deny' access to 'allow'
		resetAllowedModes();

		// clear db
		synchronized (dbLock) {
			accessDb.clearDB();
		}

		// clear memory.
		synchronized (deniedLock) {
			deniedAccessStatus.clear();
		}

		synchronized (blockedLock) {
			blockedDevices.clear();
		}
		
	}

	@Override
	public void setBlockAllStatus(int device, boolean isChecked) {
		// Turning on denies the device for every package except those already denied, then marks
		// it blocked. Turning off allows it for every package except those that denied it
		// themselves, then unmarks it. A repeated call returns early without touching the
		// database.
		if (!isSupported() || !waitForLoaded()) {
			return;
		}

		// update setting
		if (isChecked ) {
			synchronized (blockedLock) {
				if (blockedDevices.contains(device)) {
					return;
				}
			}

			// skip apps that already denied this device.
			blockDeviceForAll(device, true);
			synchronized (blockedLock) {
				blockedDevices.add(device);
			}
		} else {
			synchronized (blockedLock) {
				if (!blockedDevices.contains(device)) {
					return;
				}
			}

			// ignore resetting denied state of apps that denied this device.
			applyBlockForDevice(device, true);
			synchronized (blockedLock) {
				// Boxed so List.remove(Object) removes the device id rather than the element at
				// that index.
				blockedDevices.remove(Integer.valueOf(device));
			}

		}

		// update persistence
		AppOpsDeviceAccessDB.Record blockAllRecord;
		// The block-all record is read, changed and written back, and deleted once it empties.
		// Example: with devices 6 and 8 blocked, turning 8 off leaves the record as 6→2; turning 6
		// off as well deletes the record.
		synchronized (dbLock) {
			blockAllRecord = accessDb.get(blockAllRecordKey);
		}

		if (null == blockAllRecord) {
			blockAllRecord = new AppOpsDeviceAccessDB.Record(blockAllRecordKey);
		}

		if (isChecked) {
			blockAllRecord.permissions.put(device, 2);
		} else {
			blockAllRecord.permissions.delete(device);
		}

		synchronized (dbLock) {
			if (blockAllRecord.permissions.size() <= 0) {
				accessDb.delete(blockAllRecord.pkgName);
			} else {
				accessDb.update(blockAllRecord);
			}	
		}
		
	}
	
	/**
	 * Takes the package name from the data URI's scheme-specific part. ADDED and REMOVED with
	 * EXTRA_REPLACING are dropped, so an app update is handled once, through REPLACED.
	 */
	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}

			String pkgName = null;
			Uri uri = intent.getData();
			if (null != uri) {
				pkgName = uri.getSchemeSpecificPart();
			}

			String action = intent.getAction();

			if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(action)) {
				return;
			}

			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "onReceive: action: " + action + ", pkgName: " + pkgName);
			}

			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					onPackageChanged(action, pkgName);
				}

			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					onPackageChanged(action, pkgName);
				}

			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				onPackageChanged(action, pkgName);
			}

		}
	};
	
	
	@Override
	public void registerCapabilityObserver(
			DeviceControlCapabilityObserver observer) {
		
	}

	@Override
	public void unregisterCapabilityObserver( DeviceControlCapabilityObserver observer) {
		
	}
    
    /**
     * Only the enabled key matters. Turning it on starts the load, which runs at most once.
     * Turning it off only makes isSupported false and leaves current op modes and records as they
     * are.
     */
    @Override
    public void onStorageChanged(SettingsStorage storage, String key) {
        if (null == storage || null == key) {
            return;
        }
        
        if (key.equals("appops_device_control_enabled")) {
            
            enabled = storage.getBoolean("appops_device_control_enabled", false);
            Tracer.d(TAG, "receive storage change: " + key + ". " + enabled);

            if (enabled) {
                // A second enable after a finished load does not reload, because the
                // compare-and-set in loadDataAsync fails.
                loadDataAsync(context);
            }
        } 
    }
}
