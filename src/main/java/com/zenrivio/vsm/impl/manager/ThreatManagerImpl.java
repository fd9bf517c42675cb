/*
 * Adapts the SDK-facing threat manager interface onto an internal ThreatController, which is
 * looked up from the VirusScanManager singleton on every call. Each public method fetches the
 * controller first. When it is missing, the method logs an error and returns a neutral value:
 * nothing, false, 0 or null. Otherwise it converts SDK types to internal ones and delegates: ids
 * and action and content types go through ThreatConverter, VSMThreat arguments are cast to
 * VSMThreatImpl to reach the wrapped Threat, and returned threats are wrapped back in
 * VSMThreatImpl. Built-in actions come from one factory method keyed by VSMACTIONS, while custom
 * actions, filters and observers are wrapped in adapters.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.ThreatController;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.dsf.threat.actions.AsyncDeleteAppAction;
import com.zenrivio.dsf.threat.actions.AsyncDeleteFileAction;
import com.zenrivio.dsf.threat.actions.AsyncDeleteMessageAction;
import com.zenrivio.dsf.threat.actions.CheckVanishedAppAction;
import com.zenrivio.dsf.threat.actions.CheckVanishedFileAction;
import com.zenrivio.dsf.threat.actions.CheckVanishedMessageAction;
import com.zenrivio.dsf.threat.actions.DeleteAppAction;
import com.zenrivio.dsf.threat.actions.DeleteFileAction;
import com.zenrivio.dsf.threat.actions.DeleteMessageAction;
import com.zenrivio.dsf.threat.actions.QuarantineAppAction;
import com.zenrivio.dsf.threat.actions.RemoveDeviceAdminAction;
import com.zenrivio.dsf.threat.actions.SysRemoveDeviceAdminAction;
import com.zenrivio.sdk.vsm.manager.VSMThreatManager;
import com.zenrivio.sdk.vsm.scan.VSMContentType;
import com.zenrivio.sdk.vsm.scan.VSMInfectedObj;
import com.zenrivio.sdk.vsm.scan.VSMThreat;
import com.zenrivio.sdk.vsm.threat.common.VSMActionType;
import com.zenrivio.vsm.impl.threat.adapter.ActionResultAdapter;
import com.zenrivio.vsm.impl.manager.adapter.threat.CustomActionAdapter;
import com.zenrivio.vsm.impl.manager.adapter.threat.ThreatConverter;
import com.zenrivio.vsm.impl.threat.adapter.ThreatFilterAdapter;
import com.zenrivio.vsm.impl.threat.adapter.ThreatObserverAdapter;
import com.zenrivio.vsm.impl.scan.ThreatAdapter;
import com.zenrivio.vsm.impl.scan.VSMThreatImpl;

import threat.action.IgnoreFileAction;
import threat.action.RestoreIgnoreFileAction;
import threat.action.TrustAppAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreatManagerImpl implements VSMThreatManager {
    /**
     * Holds the application context taken in the constructor; it is passed to every built-in
     * action, every custom action adapter and every VirusScanManager lookup.
     */
    private Context appContext;
    /**
     * Links each SDK observer registered here to the adapter handed to the controller, so that
     * unregistering passes back the adapter instance that was added rather than a newly built one;
     * keys follow the listener's equals and hashCode.
     */
    private Map<VSMThreatObserver, ThreatObserverAdapter> observerMap;

    public ThreatManagerImpl(Context context){
        appContext = context.getApplicationContext();
        observerMap = new HashMap<>();
    }
    /**
     * Maps a built-in action type to a new action instance and its priority; every listed type
     * gets priority 10 except SYS_REMOVE_DEVICE_ADMIN, and DELETE_FILE, for example, yields a
     * DeleteFileAction with 10. A new action object is created on each call, so addAction and
     * removeAction each build their own instance for the same type.
     */
    private ThreatController.ActionOutcome buildAction(VSMACTIONS type) {
        Action action = null;
        int priority = 0;
        ThreatController.ActionOutcome actionOutcome = null;

        switch (type) {
            case CHECK_VANISHED_MSG:
                action = new CheckVanishedMessageAction(appContext);
                priority = 10;
                break;
            case CHECK_VANISHED_APP:
                action = new CheckVanishedAppAction(appContext);
                priority = 10;
                break;
            case CHECK_VANISHED_FILE:
                action = new CheckVanishedFileAction(appContext);
                priority = 10;
                break;
            case DELETE_APP:
                action = new DeleteAppAction(appContext);
                priority = 10;
                break;
            case ASYNC_DELETE_APP:
                action = new AsyncDeleteAppAction(appContext);
                priority = 10;
                break;
            case DELETE_FILE:
                action = new DeleteFileAction(appContext);
                priority = 10;
                break;
            case ASYNC_DELETE_FILE:
                action = new AsyncDeleteFileAction(appContext);
                priority = 10;
                break;
            case DELETE_MSG:
                action = new DeleteMessageAction(appContext);
                priority = 10;
                break;
            case ASYNC_DELETE_MSG:
                action = new AsyncDeleteMessageAction(appContext);
                priority = 10;
                break;
            case REMOVE_DEVICE_ADMIN:
                action = new RemoveDeviceAdminAction(appContext);
                priority = 10;
                break;
            // uses a smaller priority value than the other built-in actions
            case SYS_REMOVE_DEVICE_ADMIN:
                action = new SysRemoveDeviceAdminAction(appContext);
                priority = 5;
                break;
            case TRUST_APP:
                action = new TrustAppAction(appContext);
                priority = 10;
                break;
            case QUARANTINE_APP:
                action = new QuarantineAppAction(appContext);
                priority = 10;
                break;
            case IGNORE_FILE:
                action = new IgnoreFileAction(appContext);
                priority = 10;
                break;
            case RESTORE_FILE:
                action = new RestoreIgnoreFileAction(appContext);
                priority = 10;
                break;
            // Any type not listed still produces an outcome, holding a null action with priority
            // 0, and both callers pass that outcome to the controller unchanged.
            default:
                action = null;
                priority = 0;
                break;
        }

        actionOutcome = new ThreatController.ActionOutcome(action, priority);

        return actionOutcome;
    }

    /**
     * Looks the controller up under its registry key on every call instead of caching it; returns
     * null when getInstance returns null, and otherwise returns whatever getManager yields for the
     * key, cast to ThreatController, which throws ClassCastException for another type.
     */
    private ThreatController getThreatMgr() {
        ThreatController controller = null;
        VirusScanManager manager = VirusScanManager.getInstance(appContext);
        if (null != manager) {
            controller = (ThreatController) manager.getManager("sdk:ThreatMgr");
        }
        return controller;
    }

    @Override
    public void addAction(VSMACTIONS type) {
        ThreatController threatController = getThreatMgr();
        // Every public method repeats this guard: with no controller it logs at error level when
        // the tracer allows, then returns a neutral value instead of throwing.
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // The outcome built for the type goes to detachScanEngine; removeAction builds its outcome
        // the same way but passes it to attachScanEngine.
        ThreatController.ActionOutcome action = buildAction(type);
        threatController.detachScanEngine(action);
    }

    @Override
    public void addCustomAction(VSMActionHolder actionHolder) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // The SDK action is wrapped in a new CustomActionAdapter and paired with the holder's own
        // priority, so custom actions carry a caller-chosen priority instead of the fixed values
        // in buildAction.
        final Action action = new CustomActionAdapter(appContext, actionHolder.getAction());
        ThreatController.ActionOutcome customAction = new ThreatController.ActionOutcome(action, actionHolder.getActionpriority());

        threatController.detachScanEngine(customAction);
    }

    @Override
    public void addFilterToResolveThreat(VSMThreatFilter filter) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // The filter is wrapped in a new adapter and added; removal goes by content type through
        // removeFilterToResolveThreat, so no adapter reference is kept here.
        ThreatFilterAdapter adapter = new ThreatFilterAdapter(filter);
        threatController.addActionFilter(adapter);
    }

    @Override
    public boolean addThreat(boolean reportStatus, VSMThreat threat) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return false;
        }
        // The cast requires the VSMThreat to be a VSMThreatImpl, such as the objects returned by
        // getThreat or getThreatInObject; any other implementation throws ClassCastException.
        VSMThreatImpl vsmThreatImpl = (VSMThreatImpl) threat;
        return threatController.markThreatActive(reportStatus, vsmThreatImpl.getThreat());
    }

    @Override
    public boolean checkVanished(VSMThreat threat) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return false;
        }
        VSMThreatImpl vsmThreatImpl = (VSMThreatImpl) threat;
        // Returns the controller's isThreatActive result for the wrapped threat, or false when the
        // controller is missing.
        return threatController.isThreatActive(vsmThreatImpl.getThreat());
    }

    @Override
    public void clearData() {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        threatController.clearData();
    }

    @Override
    public List<String> getAllInfectedObjList() {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            // Null here means the controller is missing; otherwise the controller's own list is
            // returned as is.
            return null;
        }
        return threatController.getAllInfectedObjList();
    }

    @Override
    public int getInfectedObjCount() {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return 0;
        }
        return threatController.getInfectedObjCount();
    }

    @Override
    public VSMThreat getThreat(String id) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return null;
        }
        // The SDK id is converted before the lookup. A miss yields null, and a hit is wrapped in a
        // new VSMThreatImpl on every call, so two calls for the same id return different wrapper
        // objects.
        Threat threat = threatController.getThreat(ThreatConverter.toThreatId(id));
        if (threat != null) {
            return new VSMThreatImpl(threat);
        }
        return null;
    }

    @Override
    public List<VSMThreat> getThreatInObject(String id) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return null;
        }
        List<VSMThreat> threatList = null;
        List<Threat> list = threatController.getThreatInObject(ThreatConverter.toThreatId(id));
        // A null list and an empty list both yield null rather than an empty list. For example, an
        // object with no threats returns null, while one with two threats returns a two-element
        // list of new wrappers in the controller's order.
        if (list != null && list.size() > 0) {
            threatList = new ArrayList<VSMThreat>(list.size());
            for (Threat threatInList : list) {
                threatList.add(new VSMThreatImpl(threatInList));
            }
        }
        return threatList;
    }

    @Override
    public boolean isInfected(String id) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return false;
        }
        return threatController.isInfected(ThreatConverter.toThreatId(id));
    }

    @Override
    public boolean processExternalObj(VSMActionType actionType, VSMInfectedObj infectedObj, Object obj, boolean reportStatus) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return false;
        }
        // The SDK action type is converted to the internal type and reduced to its type string,
        // which is the form every controller action call here takes.
        String actionTypeString = ThreatConverter.toActionType(actionType).getTypeString();
        // Requires the infected object to be a ThreatAdapter; any other VSMInfectedObj
        // implementation throws ClassCastException.
        ThreatAdapter adapter = (ThreatAdapter) infectedObj;
        return threatController.handleInfectedObject(actionTypeString, adapter.getInfectedObj(), obj, reportStatus);
    }

    @Override
    public void processInfectedObj(VSMActionType actionType, String threatId,
                                   Object obj, VSMActionResultListener listener) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // Without a listener nothing is forwarded, so the controller never receives the request;
        // with one, results come back through a new ActionResultAdapter.
        if (null != listener) {
            ActionResultAdapter resultAdapter = new ActionResultAdapter(listener);
            String strid = ThreatConverter.toThreatId(threatId);
            String actionTypeString = ThreatConverter.toActionType(actionType).getTypeString();
            threatController.reportNamedThreat(actionTypeString, strid, obj, resultAdapter);
        }
    }

    @Override
    public void processThreat(VSMActionType actionType, VSMThreat threat,
                              Object obj, VSMActionResultListener listener) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        if (null != listener) {
            // As in processInfectedObj, the request reaches the controller only when a listener is
            // given; here the threat comes from the VSMThreatImpl cast instead of a converted id.
            ActionResultAdapter resultAdapter = new ActionResultAdapter(listener);
            String actionTypeString = ThreatConverter.toActionType(actionType).getTypeString();
            VSMThreatImpl vsmThreatImpl = (VSMThreatImpl) threat;
            threatController.reportThreat(actionTypeString, vsmThreatImpl.getThreat(), obj, resultAdapter);
        }
    }

    @Override
    public void registerThreatChangeObserver(VSMThreatObserver listener) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // A listener already in the map is skipped, so registering twice adds only one adapter to
        // the controller; when the controller is missing, nothing is recorded and a later call can
        // still register the listener.
        if (!observerMap.containsKey(listener)) {
            ThreatObserverAdapter threatObserverAdapter = new ThreatObserverAdapter(listener);
            observerMap.put(listener, threatObserverAdapter);
            threatController.addThreatObserver(threatObserverAdapter);
        }
    }

    @Override
    public void removeAction(VSMACTIONS type) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // A freshly built outcome, not the instance passed earlier to addAction, is handed to
        // attachScanEngine.
        ThreatController.ActionOutcome action = buildAction(type);
        threatController.attachScanEngine(action);
    }

    @Override
    public void removeCustomAction(VSMActionHolder actionHolder) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // Builds a new adapter and outcome from the holder, as addCustomAction does, rather than
        // reusing an earlier instance.
        final Action action = new CustomActionAdapter(appContext, actionHolder.getAction());
        ThreatController.ActionOutcome customAction = new ThreatController.ActionOutcome(action, actionHolder.getActionpriority());

        threatController.attachScanEngine(customAction);
    }

    @Override
    public void removeFilterToResolveThreat(VSMContentType contentType) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // Filters are removed by converted content type, not by the filter object passed to
        // addFilterToResolveThreat.
        threatController.removeActionFilter(ThreatConverter.toContentType(contentType));
    }

    @Override
    public void reportClean(String threatId, int level) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        // The id is converted like every other id in this class; level is passed through
        // unchanged.
        String strThreatId = ThreatConverter.toThreatId(threatId);
        threatController.reportClean(strThreatId, level);
    }

    @Override
    public void unregisterThreatChangeObserver(VSMThreatObserver listener) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return;
        }
        ThreatObserverAdapter threatObserverAdapter;
        // Only listeners registered through this instance have an adapter, and any others are
        // ignored; the adapter is removed from the controller before its map entry is dropped.
        if ((null != (threatObserverAdapter = observerMap.get(listener)))) {
            threatController.removeThreatObserver(threatObserverAdapter);
            observerMap.remove(listener);
        }
    }

    @Override
    public boolean processExternalObj(VSMActionType actionType, String id, Object obj) {
        ThreatController threatController = getThreatMgr();
        if (null == threatController) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Threat Mgr is null");
            }
            return false;
        }
        // This overload works by id rather than by infected object; it returns the controller's
        // tryRemediate result, or false when the controller is missing.
        String strThreatId = ThreatConverter.toThreatId(id);
        String actionTypeString = ThreatConverter.toActionType(actionType).getTypeString();
        return threatController.tryRemediate(actionTypeString, strThreatId, obj);
    }
}
