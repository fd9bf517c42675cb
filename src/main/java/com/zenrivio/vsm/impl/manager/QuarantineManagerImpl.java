/*
 * Exposes the SDK quarantine interface over the QuarantineManager2 that VirusScanManager returns
 * under "sdk:QuarantineMgr", fetched again on every call. Most methods forward straight to that
 * manager and return its result. getQuarantinedList also converts each QuarantinedApplication into
 * the SDK type, rebuilding its threat as a core Threat wrapped in VSMThreatImpl. Change observers
 * are wrapped once and tracked in a map so the same adapter can later be removed. When the manager
 * is unavailable, each public method logs an error and returns 0, false, null or nothing.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.QuarantineManager2;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.sdk.vsm.manager.VSMQuarantineManager;
import com.zenrivio.vsm.impl.manager.adapter.quarantine.QuarantineChangeObserverAdapter;
import com.zenrivio.vsm.impl.scan.VSMThreatImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Quarantine Manager
 */
public class QuarantineManagerImpl implements VSMQuarantineManager {
    private Context context;
    /**
     * Maps each caller observer to its adapter registered with the manager; keyed by equals and
     * hashCode and not synchronized.
     */
    private Map<VSMQuarantineChangeObserver, QuarantineChangeObserverAdapter> observerMap;

    /**
     * The instance of QuarantineManager
     */
    public QuarantineManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        observerMap = new HashMap<>();
    }

    /**
     * Returns null when VirusScanManager has no instance; every public method checks for this
     * first.
     */
    private QuarantineManager2 getQuarantineMgr() {
        VirusScanManager infra = VirusScanManager.getInstance(context);
        if (infra != null) {
            return (QuarantineManager2) infra.getManager("sdk:QuarantineMgr");
        }
        return null;
    }

    /**
     * Copies package name, version name, icon and label; the label is also handed to toVsmThreat
     * so the rebuilt threat carries it.
     */
    private VSMQuarantinedApplication toVsmApplication(QuarantinedApplication qapp) {
        VSMQuarantinedApplication qa = new VSMQuarantinedApplication(qapp.packageName);
        qa.setVersionName(qapp.versionName);
        qa.setApplicationIcon(qapp.applicationIcon);
        qa.setApplicationLabel(qapp.applicationLabel);
        qa.setQuarantinedThreat(toVsmThreat(qapp.quarantinedThreat, qapp.applicationLabel));
        return qa;
    }

    private VSMQuarantinedThreat toVsmThreat(QuarantineManager.QuarantinedThreat qThreat, String appLabel) {
        // The content type is fixed to APP, since each record here belongs to an application;
        // package, threat type, name, variant and path come from the quarantined record, with the
        // application label appended.
        Threat dsfThreat = Threat.create(ContentType.APP.getTypeString(), qThreat.pkg, Threat.Type.getType(qThreat.tType),
                qThreat.tName, qThreat.tVariant, qThreat.path, 0, appLabel);
        // Wrapped twice so callers receive only SDK types and never the core Threat directly.
        VSMThreatImpl vth = new VSMThreatImpl(dsfThreat);
        return new VSMQuarantinedThreat(vth);
    }

    @Override
    public void clearData() {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return;
        }
        qm.clearData();
    }

    @Override
    public int getQuarantinedCount() {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            // Zero is returned for a missing manager, which looks the same as an empty quarantine.
            return 0;
        }
        return qm.getQuarantinedCount();
    }

    @Override
    public List<VSMQuarantinedApplication> getQuarantinedList() {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return null;
        }
        List<QuarantinedApplication> qlist = qm.getQuarantinedList();
        // A null or empty list returns null without a debug log, unlike the non-empty path below.
        if (qlist == null || qlist.size() <= 0) {
            return null;
        }
        // Sized to the source list; for example, three quarantined apps yield three converted
        // entries in the same order.
        List<VSMQuarantinedApplication> resultList = new ArrayList<>(qlist.size());
        for (QuarantinedApplication qapp : qlist) {
            resultList.add(toVsmApplication(qapp));
        }
        if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMQuarantineMgrImpl","getQuarantinedList: returning list with size:"+resultList.size());
        }
        return resultList;
    }

    @Override
    public boolean isAvailable() {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return false;
        }
        // Reports unavailable when the manager itself cannot be obtained.
        return qm.isAvailable();
    }

    @Override
    public boolean isQuarantined(String packageName) {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return false;
        }
        return qm.isQuarantined(packageName);
    }

    @Override
    public boolean quarantineApplication(String packageName) {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return false;
        }
        // The package name is passed through unchanged and the manager's result returned as is.
        return qm.quarantineApplication(packageName);
    }

    @Override
    public void registerQuarantinedChangeObserver(VSMQuarantineChangeObserver observer) {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return;
        }
        // A repeat registration does nothing; the map entry is written before the adapter is
        // added.
        if (!observerMap.containsKey(observer)) {
            QuarantineChangeObserverAdapter obs = new QuarantineChangeObserverAdapter(observer);
            observerMap.put(observer, obs);
            qm.addListener(obs);
        }
    }

    @Override
    public boolean restoreApplication(String packageName) {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return false;
        }
        // Passes the manager's result through; false also covers a missing manager.
        return qm.restoreApplication(packageName);
    }

    @Override
    public void unregisterQuarantinedChangeObserver(VSMQuarantineChangeObserver observer) {
        QuarantineManager2 qm = getQuarantineMgr();
        if (qm == null) {
            if (Tracer.isLoggable("VSMQuarantineMgrImpl", Log.ERROR)) {
                Tracer.e("VSMQuarantineMgrImpl", "VSM Quarantine Mgr is null");
            }
            return;
        }

        // An observer that was never registered yields no adapter, so nothing is removed.
        QuarantineChangeObserverAdapter obs = observerMap.get(observer);
        if (obs != null) {
            qm.removeListener(obs);
            observerMap.remove(observer);
        }
    }
}
