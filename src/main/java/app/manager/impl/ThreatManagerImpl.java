/*
 * Adapts the library ThreatManager singleton to the app's ThreatController interface. Queries and
 * actions are forwarded to the library manager. While the manager is disabled they return false, 0
 * or null, or do nothing. The instance registers itself as a threat observer and passes each
 * added, removed or changed event on to its own observers. It also tracks the action outcomes
 * whose actions have been registered with the action factory.
 */
package app.manager.impl;

import app.manager.ManagerBase;
import app.manager.ThreatController;

import android.content.Context;

import app.scan.legacy.LegacyInfectionMigrator;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.SingleInstanceActionFactory;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.LinkedList;
import java.util.List;

public class ThreatManagerImpl extends ManagerBase implements ThreatController, ThreatManager.ThreatObserver {

    /**
     * Static, but assigned from the library singleton each time an instance is constructed in
     * initThreatManager.
     */
    private static ThreatManager sThreatManager = null;

    private Context context = null;
    private SingleInstanceActionFactory actionFactory = null;
    /**
     * Guarded by its own lock; it makes sure each outcome's action is registered with the factory
     * only once while it stays in the list.
     */
    private List<ActionOutcome> actions = new LinkedList<ActionOutcome>();
    private SnapshotList<ThreatEventObserver> observers = new SnapshotArrayList<ThreatEventObserver>();
    private static ThreatManagerImpl sInstance = null;
    private static Object sLock = new Object();

    /**
     * The singleton guard in getInstance makes sure the library manager is initialized only once,
     * by this constructor.
     */
    private ThreatManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        initThreatManager();
    }

    public static ThreatManagerImpl getInstance(Context ctx) {
        synchronized (sLock) {
            if (sInstance == null) {
                if (ctx == null) {
                    return null; // no instance
                }
                sInstance = new ThreatManagerImpl(ctx);
            }
        }
        return sInstance;
    }

    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    /**
     * Order matters: the library manager is initialized with the action factory first, legacy
     * infections are migrated next, and this instance subscribes only after both.
     */
    private void initThreatManager() {
        sThreatManager = ThreatManager.getInstance();
        actionFactory = new SingleInstanceActionFactory(context);
        sThreatManager.init(context, actionFactory);
        LegacyInfectionMigrator.migrate(context);
        sThreatManager.addThreatObserver(this);
    }

    @Override
    protected void onDisabled() {

    }

    @Override
    public void removeThreatObserver(ThreatEventObserver observer) {
        observers.remove(observer);
    }

    /**
     * The three notify methods are public and skip delivery while disabled; they iterate a
     * snapshot of the observer list.
     */
    public void notifyRemoved(Threat threat) {
        Tracer.d("ThreatMgrImpl", "notify threat removed.");
        if (!isEnabled()) {
            return;
        }

        for (ThreatEventObserver observer : observers.getSnapshot()) {
            observer.removed(threat);
        }
    }

    public void notifyAdded(Threat threat) {
        Tracer.d("ThreatMgrImpl", "notify threat added.");
        if (!isEnabled()) {
            return;
        }

        for (ThreatEventObserver observer : observers.getSnapshot()) {
            observer.added(threat);
        }
    }

    public void notifyChanged(Threat oldThreat, Threat newThreat) {
        Tracer.d("ThreatMgrImpl", "notify threat changed.");
        if (!isEnabled()) {
            return;
        }

        for (ThreatEventObserver observer : observers.getSnapshot()) {
            observer.changed(oldThreat, newThreat);
        }
    }

    /**
     * Returns false while disabled, so callers cannot tell a disabled manager from a clean object.
     */
    @Override
    public boolean isInfected(String objectUri) {

        if (!isEnabled()) {
            return false;
        }
        return sThreatManager.isInfected(objectUri);
    }

    @Override
    public int getInfectedObjCount() {
        if (!isEnabled()) {
            return 0;
        }
        return sThreatManager.getInfectedObjCount();
    }

    @Override
    public void clearData() {
        if (!isEnabled()) {
            return;
        }
        sThreatManager.clearThreatRecords();
    }

    @Override
    public void removed(Threat threat) {
        notifyRemoved(threat);
    }

    @Override
    public List<String> getAllInfectedObjList() {
        if (!isEnabled()) {
            return null;
        }
        return sThreatManager.getInfectedObjs();
    }

    @Override
    public Threat getThreat(String objectUri) {
        if (!isEnabled()) {
            return null;
        }
        return sThreatManager.getThreat(objectUri);
    }

    @Override
    public List<Threat> getThreatInObject(String objectUri) {
        if (!isEnabled()) {
            return null;
        }
        return sThreatManager.getThreats(objectUri);
    }

    @Override
    public void added(Threat threat) {
        notifyAdded(threat);
    }

    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
        notifyChanged(oldThreat, newThreat);
    }

    @Override
    public void reportClean(String objectUri, int schemeLevel) {
        if (!isEnabled()) {
            return;
        }
        sThreatManager.reportClean(objectUri, schemeLevel);
    }

    @Override
    public void reportThreat(String actionId, Threat threat, Object extra, ActionResultHandler cb) {
        if (!isEnabled()) {
            return;
        }
        sThreatManager.doAction(actionId, threat, extra, cb);
    }

    @Override
    public void reportNamedThreat(String actionId, String objectUri, Object extra, ActionResultHandler cb) {
        if (!isEnabled()) {
            return;
        }
        sThreatManager.doAction(actionId, objectUri, extra, cb);
    }

    /**
     * An outcome already in the list is ignored, so calling this twice does not register its
     * action with the factory a second time.
     */
    @Override
    public void detachScanEngine(ActionOutcome actionInfo) {
        synchronized (actions) {
            if (actions.contains(actionInfo) == false) {
                actions.add(actionInfo);
                actionFactory.registerAction(actionInfo.action, actionInfo.count);
            }
        }
    }

    /**
     * Removes the outcome only from the tracked list, so a later detachScanEngine call with it
     * registers its action again.
     */
    @Override
    public void attachScanEngine(ActionOutcome actionInfo) {
        synchronized (actions) {
            actions.remove(actionInfo);
        }
    }

    @Override
    public boolean isThreatActive(Threat threat) {
        if (!isEnabled()) {
            return false;
        }
        return sThreatManager.checkVanished(threat);
    }

    /**
     * Returns true whenever the manager is enabled, whatever the library call does with the
     * report.
     */
    @Override
    public boolean markThreatActive(boolean active, Threat threat) {
        if (!isEnabled()) {
            return false;
        }
        sThreatManager.reportThreat(threat, active);
        return true;
    }

    /**
     * Observers get a removed event for each threat of the object only when remediation succeeded
     * and the caller allows removal; a null or empty threat array sends nothing.
     */
    @Override
    public boolean handleInfectedObject(String actionId, InfectedObj obj, Object extra, boolean mayRemoveObj) {
        boolean success = tryRemediate(actionId, obj.getScanObj().getScanObjectUri(), extra);
        if(success && mayRemoveObj) {
            Threat[] ts = obj.getThreats();
            if(ts != null && ts.length > 0) {
                for(Threat t: ts) {
                    notifyRemoved(t);
                }
            }
        }
        return success;
    }

    /**
     * Objects the library already tracks as infected take the synchronous managed action, and
     * others take the unmanaged one; there is no enabled check here.
     */
    @Override
    public boolean tryRemediate(String actionId, String objectUri, Object extra) {
        if(sThreatManager.isInfected(objectUri)) {
            return sThreatManager.doSyncAction(actionId, objectUri, extra);
        }
        return sThreatManager.doUnmanagedAction(actionId, objectUri, extra);
    }

    @Override
    public void addThreatObserver(ThreatEventObserver observer) {
        observers.add(observer);
    }

    @Override
    public void addActionFilter(ActionFilter filter) {
        if (!isEnabled()) {
            return;
        }
        sThreatManager.addThreatFilter(filter);
    }

    /**
     * Marks every threat recorded for the URI as no longer active rather than deleting its
     * records.
     */
    @Override
    public void clearThreat(String uri) {
        if (!isEnabled()) {
            return;
        }
        for (Threat threat : sThreatManager.getThreats(uri)) {
            sThreatManager.reportThreat(threat, false);
        }
    }
}
