package app.manager;

import android.content.Context;

import app.manager.impl.DeviceScanManagerImpl;
import app.manager.impl.McsUpdateManagerImpl;
import app.manager.impl.QuarantineManagerImpl;
import app.manager.impl.RealtimeScanManagerImpl;
import app.manager.impl.ThreatManagerImpl;
import app.manager.impl.TrustedAppManagerImpl;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.debug.Tracer;

/**
 * Top-level class of a virus detection product.
 *
 */
public class VirusScanManager {
    /**
     * instanceLock guards initState and aliveLock, and initialize waits on it. getInstance uses
     * the class monitor instead.
     */
    private static Object instanceLock = new Object();
    private static VirusScanManager instance;

    private Context appContext = null;
    /**
     * 0 means not started, 1 means initialization is running, and 2 means initialized.
     */
    private int initState = 0;

    private boolean enabled = false;
    private AliveLock aliveLock = null;

    private ScanEngine scanEngine = null;
    private ScanController realtimeScanMgr = null;
    private TrustedAppsStore trustedAppsStore = null;
    private ThreatController threatMgr = null;
    private QuarantineManager2 quarantineMgr = null;
    private IgnoreList ignoreListMgr = null;
    private UpdateManager updateMgr = null;

    /**
     * Gets an instances of the singleton class.
     *
     * @param appContext Application context.
     * @return An instance of this singleton class. <code>null</code> on error.
     */
    public static synchronized VirusScanManager getInstance(Context appContext) {
        if (instance == null) {
            // A null context matters only before the first instance exists. Afterwards the
            // existing instance is returned.
            if (appContext == null) {
                return null;
            }
            instance = new VirusScanManager(appContext);
        }
        return instance;
    }

    private VirusScanManager(Context appContext) {
        // Prevent memory leak.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Initializes the sub-managers and reports each of them to the listener.
     * Nothing happens in this method if it is already initialized; a call made
     * while the initialization is running waits for it to complete.
     *
     * @param listener Listener notified of the initialization.
     */
    public void initialize(InitializationListener listener) {
        synchronized (instanceLock) {
            switch (initState) {
            case 0:
                // The first caller to move the state from 0 to 1 under the lock runs the setup.
                // Later callers take the waiting branch.
                initState = 1;
                break;
            case 2:
                return;
            default:
                // Wait for it to become initialized.
                while (2 != initState) {
                    try {
                        instanceLock.wait();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }

        // Setup runs outside the lock, so getManager, isEnabled and setEnabled return at once
        // during setup instead of blocking.
        listener.onInitializationBegin();

        // Each manager is reported under the same key that getManager accepts for it.
        scanEngine = DeviceScanManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:DeviceScanMgr", scanEngine);

        realtimeScanMgr = RealtimeScanManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:RealtimeScanMgr", realtimeScanMgr);

        threatMgr = ThreatManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:ThreatMgr", threatMgr);

        trustedAppsStore = TrustedAppManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:TrustedThreatMgr", trustedAppsStore);

        ignoreListMgr = IgnoreListImpl.getInstance(appContext);
        listener.onEvent("sdk:IgnoreFileMgr", ignoreListMgr);

        updateMgr = McsUpdateManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:McsUpdateMgr", updateMgr);

        quarantineMgr = QuarantineManagerImpl.getInstance(appContext);
        listener.onEvent("sdk:QuarantineMgr", quarantineMgr);

        listener.onInitializationEnd();

        Tracer.d("VirusScanMgr", "Virus scan manager initialized.");
        synchronized (instanceLock) {
            // State 2 is set under the lock before notify, so a woken waiter sees the finished
            // state.
            initState = 2;
            instanceLock.notifyAll();
        }
    }

    /**
     * Sets the enabled status.
     * Returns immediately with no action when it is not already initialized.
     *
     * @param enabled True to enable the SDK; false to disable it.
     */
    public synchronized void setEnabled(boolean enabled) {
        synchronized (instanceLock) {
            // Calls made before initialization completes are dropped, not queued.
            if (2 != initState) {
                return;
            }
        }

        this.enabled = enabled;

        synchronized (instanceLock) {
            if (enabled) {
                // The alive lock is acquired once while enabled and released once when disabled,
                // so repeating the same value neither acquires a second lock nor releases twice.
                if (aliveLock == null) {
                    AliveLockManagerDelegate alivelockMgr = new AliveLockManagerDelegate(appContext);
                    aliveLock = alivelockMgr.acquireAliveLock("VirusScanMgr");
                }
            } else {
                if (aliveLock != null) {
                    aliveLock.release(appContext);
                    aliveLock = null;
                }
            }
        }

        ((ManagerBase) scanEngine).setEnabled(enabled);
        ((ManagerBase) realtimeScanMgr).setEnabled(enabled);
        ((ManagerBase) threatMgr).setEnabled(enabled);
        ((ManagerBase) trustedAppsStore).setEnabled(enabled);
        ((ManagerBase) updateMgr).setEnabled(enabled);
        ((ManagerBase) ignoreListMgr).setEnabled(enabled);
    }

    /**
     * Gets the enabled status.
     *
     * @return True if enabled; false o.w.
     */
    public boolean isEnabled() {
        synchronized (instanceLock) {
            if (2 != initState) {
                return false;
            }
        }
        return enabled;
    }

    /**
     * Gets an initialized manager.
     *
     * @param type Identifies which manager the caller would like to
     * get. Valid values are:
     * 1. "sdk:DeviceScanMgr" for {@link ScanEngine};
     * 2. "sdk:RealtimeScanMgr" for {@link ScanController};
     * 3. "sdk:ThreatMgr" for {@link ThreatController};
     * 4. "sdk:TrustedThreatMgr" for {@link TrustedAppsStore};
     * 5. "sdk:McsUpdateMgr" for {@link UpdateManager};
     * 6. "sdk:QuarantineMgr" for {@link QuarantineManager2};
     * 7. "sdk:IgnoreFileMgr" for {@link IgnoreList}.
     * @return The manager referenced by the type param, <code>null</code> if not
     * initialized or the type is unknown.
     */
    public Object getManager(String type) {
        synchronized (instanceLock) {
            if (2 != initState) {
                return null;
            }
        }

        // type must not be null once initialized. An unknown key returns null.
        if (type.equals("sdk:DeviceScanMgr")) {
             return scanEngine;
        } else if (type.equals("sdk:RealtimeScanMgr")) {
            return realtimeScanMgr;
        } else if (type.equals("sdk:ThreatMgr")) {
            return threatMgr;
        } else if (type.equals("sdk:TrustedThreatMgr")) {
            return trustedAppsStore;
        } else if (type.equals("sdk:McsUpdateMgr")) {
            return updateMgr;
        } else if (type.equals("sdk:QuarantineMgr")) {
            return quarantineMgr;
        } else if (type.equals("sdk:IgnoreFileMgr")) {
            return ignoreListMgr;
        } else {
            return null;
        }
    }
}
