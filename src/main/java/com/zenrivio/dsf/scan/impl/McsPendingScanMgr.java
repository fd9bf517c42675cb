/*
 * Queues app scans requested while the device is offline and replays them once the network
 * returns. notifyMCScan records a scanners bitmask and scan type per package in an in-memory map
 * whose monitor also guards the dirty set and all database calls. flushPending writes changed
 * entries to McsPendingScanDB; it runs on notifyScanFinished and on stop. start reloads persisted
 * entries, reads current connectivity and registers an observer. When the network comes back with
 * entries waiting, a new thread groups them by scanners and scanType, empties memory and the
 * table, and scans each group, sending found threats to ThreatManager.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class McsPendingScanMgr {
    
    /**
     * Only finished acts. It reports the first threat of a threatening result to ThreatManager
     * unless checkVanished returns true for it; the error, report and scanning callbacks do
     * nothing.
     */
    private static class ScanCallbackImpl implements ObjectScanner.ScanCB {
        @Override
        public void error(ObjectScanner scanner, ScanObj target, String info) {
        }

        @Override
        public void finished(ObjectScanner scanner, ScanObj target, InfectedObj scanresults, boolean threat) {
            if (threat && (scanresults != null)) {
                Threat [] found = scanresults.getThreats();
                if ((found != null) && (found.length != 0)) {
                    Threat threatEntry = found[0];
                    ThreatManager threatMgr = ThreatManager.getInstance();
                    if (threatMgr.checkVanished(threatEntry)) {
                        return;
                    }
                    threatMgr.reportThreat(threatEntry);
                }
            }
        }

        @Override
        public void report(ObjectScanner scanner, ScanObj target) {
        }

        @Override
        public void scanning(ObjectScanner scanner, ScanObj target, String msg, long requestId) {
        }
    }

    private class NetworkObserverImpl implements NetworkManager.NetworkObserver {
        @Override
        public void onNetworkAvailable() {
            // Set before taking the lock, so notifyMCScan stops queueing as soon as the network is
            // reported up.
            networkAvailable = true;
            synchronized (pendingItems) {
                if (!pendingItems.isEmpty()) {
                    // Scans run on a new thread so this callback returns at once. processPending
                    // takes the lock itself after this block has released it.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            processPending();
                        }
                    };
                    thread.start();
                }
            }
        }

        @Override
        public void onNetworkUnavailable() {
            networkAvailable = false;
        }
    }

    private static McsPendingScanMgr instance = null;

    private final ObjectScanner.ScanCB scanCallback = new ScanCallbackImpl();

    private final McsPendingScanDB db;

    private final Context context;
    
    private final NetworkObserverImpl networkObserver = new NetworkObserverImpl();

    /**
     * Keyed by package ID. Its monitor also guards dirtyIds and every call on db made from this
     * class.
     */
    private final HashMap<String, McsPendingScanDB.ScanItem> pendingItems;

    /**
     * IDs added or changed since the last flush; flushPending writes only these.
     */
    private final HashSet<String> dirtyIds = new HashSet<String>();

    /**
     * Volatile because the observer callbacks write it on their own thread while callers read it
     * elsewhere; running is shared the same way.
     */
    private volatile boolean networkAvailable;

    private volatile boolean running = false;

    /**
     * Only the context from the first call is kept.
     */
    public static synchronized McsPendingScanMgr getInstance(Context context) {
        if (instance == null) {
            instance = new McsPendingScanMgr(context);
        }
        return instance;
    }

    private McsPendingScanMgr(Context context) {
        this.context = context;
        db = McsPendingScanDB.getInstance(context);
        pendingItems = new HashMap<String, McsPendingScanDB.ScanItem>();
    }

    /**
     * Configures one scanner from the first item. That works because processPending passes only
     * items with equal scanners and scanType. Cloud is always on. Mask 1 turns local and cave off,
     * mask 7 turns local on and cave off, and masks 9 and 15 turn both on.
     */
    private void scanPending(List<McsPendingScanDB.ScanItem> items) {

        McsObjectScanner scanner = null;
        for (McsPendingScanDB.ScanItem entry : items) {
            if (scanner == null) {
                scanner = new McsObjectScanner(context);
                scanner.enableLocalScanners(entry.scanners != 1);
                scanner.enableCloudScanner(true);
                scanner.enableCaveScanner((entry.scanners & 8) == 8);
                scanner.setScanCB(scanCallback);
                scanner.setScanType(entry.scanType);
                scanner.open();
            }
            scanner.scan(new AppScanObj(context, entry.packageName));
        }
        // An empty list creates no scanner, so there is nothing to flush or close.
        if (scanner != null) {
            scanner.flush();
            scanner.close();
        }
    }

    private void processPending() {

        HashMap<Pair<Integer, Integer>, ArrayList<McsPendingScanDB.ScanItem>>
            bucketList = new HashMap<Pair<Integer, Integer>, ArrayList<McsPendingScanDB.ScanItem>>();

        // Queue, dirty set and table are all emptied under the lock before any scan starts.
        // Requests that arrive while scanning therefore form a new queue.
        synchronized (pendingItems) {
            for (McsPendingScanDB.ScanItem entry : pendingItems.values()) {
                // Pair compares both Integers by value, so items with equal scanners and scanType
                // share one list.
                Pair<Integer, Integer> pair = new Pair<Integer, Integer>(entry.scanners, entry.scanType);
                ArrayList<McsPendingScanDB.ScanItem> list = bucketList.get(pair);
                if (list == null) {
                    list = new ArrayList<McsPendingScanDB.ScanItem>();
                    bucketList.put(pair, list);
                }
                list.add(entry);
            }
            pendingItems.clear();
            dirtyIds.clear();
            db.clearAll();
        }

        // Scanning happens outside the lock, so notifyMCScan is not blocked while it runs.
        for (ArrayList<McsPendingScanDB.ScanItem> items : bucketList.values()) {
            scanPending(items);
        }
    }

    /**
     * Clears the dirty set before saving. saveAll then ORs stored masks into these same ScanItem
     * objects, which are the ones held in pendingItems.
     */
    private void flushPending() {

        synchronized (pendingItems) {
            if (!dirtyIds.isEmpty()) {
                ArrayList<McsPendingScanDB.ScanItem> dirtyItems = new ArrayList<McsPendingScanDB.ScanItem>();
                for (String id:dirtyIds) {
                    dirtyItems.add(pendingItems.get(id));
                }
                dirtyIds.clear();
                db.saveAll(dirtyItems);
            }
        }
    }

    @VisibleForTesting
    public HashMap<String, McsPendingScanDB.ScanItem> getPendingListForTesting() {
        synchronized (pendingItems) {
            return new HashMap<String, McsPendingScanDB.ScanItem>(pendingItems);
        }
    }

    public void notifyMCScan(ScanObj target, boolean cloudFlag, boolean localFlag, int scanType) {
        // Queues only URI-type AppScanObj targets, and only after start while offline.
        if (!running || networkAvailable || (target.getObjType() != ScanObj.DataType.URI) || !(target instanceof AppScanObj)) {
            return;
        }

        String id = target.getID();
        // Bit mask of the scanners still to run
        int scanners = 1;

        // Local replaces 1 with 9 (bits 1 and 8), and cloud ORs in 6. So local only gives 9, cloud
        // only gives 7, both give 15, and neither leaves 1.
        if (localFlag) {
            scanners = 9;
        }

        if (cloudFlag) {
            scanners |= 6;
        }

        synchronized (pendingItems) {
            // Rechecked under the lock because the observer may have reported the network up after
            // the first check.
            if (networkAvailable) {
                return;
            }
            McsPendingScanDB.ScanItem item = pendingItems.get(id);
            if (item != null) {
                // An identical mask changes nothing and is not marked dirty. Otherwise the masks
                // merge (stored 7 and new 9 give 15), and the first request's scanType is kept.
                if (scanners == item.scanners) {
                    return;
                }
                scanners |= item.scanners;
            } else {
                item = new McsPendingScanDB.ScanItem();
                item.packageName = id;
                item.scanType = scanType;
            }
            item.scanners = scanners;

            pendingItems.put(id, item);
            dirtyIds.add(id);
        }
    }

    public void notifyScanFinished() {
        flushPending();
    }

    /**
     * Replaces the in-memory queue with the persisted rows, which is empty if loading failed. It
     * then takes connectivity from the active network, treating none as offline, and registers for
     * changes. It is serialized with stop on this object.
     */
    public synchronized void start() {
        running = true;
        synchronized (pendingItems) {
            pendingItems.clear();
            List<McsPendingScanDB.ScanItem> items = db.loadAll();
            for (McsPendingScanDB.ScanItem item : items) {
                pendingItems.put(item.packageName, item);
            }
        }
        ConnectivityManager conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = conman.getActiveNetworkInfo();
        networkAvailable = (netinfo != null) ? netinfo.isConnected() : false;
        new NetworkChecker(context).register(NetworkManager.Constraint.Any, networkObserver);
    }

    public synchronized void stop() {
        // Cleared first so no new entries queue while the dirty ones are persisted.
        running = false;
        flushPending();
        new NetworkChecker(context).unregister(networkObserver);
    }
}
