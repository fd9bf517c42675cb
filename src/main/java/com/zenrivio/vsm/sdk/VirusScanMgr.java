package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.ScanEngine;
import app.manager.UpdateManager;
import app.manager.VirusScanManager;
import app.manager.impl.DeviceScanManagerImpl;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import android.text.TextUtils;

import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.core.scan.ScanTrigger;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.config.ConfigStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The earlier entry to the virus scan managers: the same managers as VirusScanManager, the
 * device scan one seen through the earlier DeviceScanMgr interface.
 */
public final class VirusScanMgr {
    private static VirusScanMgr instance;
    private final Context context;
    private final VirusScanManager manager;
    private final DeviceScanAdapter deviceScan;
    private final UpdateAdapter update;

    private VirusScanMgr(Context context) {
        this.context = context.getApplicationContext();
        manager = VirusScanManager.getInstance(context);
        deviceScan = new DeviceScanAdapter();
        update = new UpdateAdapter();
    }

    public static synchronized VirusScanMgr getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            instance = new VirusScanMgr(context.getApplicationContext());
        }
        return instance;
    }

    public Object getVsmMgr(String type) {
        Object mgr = manager.getManager(type);
        if (mgr instanceof ScanEngine && "sdk:DeviceScanMgr".equals(type)) {
            return deviceScan;
        }
        if (mgr instanceof UpdateManager && "sdk:McsUpdateMgr".equals(type)) {
            return update;
        }
        return mgr;
    }

    private ScanEngine engine() {
        return (ScanEngine) manager.getManager("sdk:DeviceScanMgr");
    }

    private final class DeviceScanAdapter implements DeviceScanMgr, DeviceScanManager {
        private final Map<ScanEngine.ScanTask2, Task> tasks = new WeakHashMap<ScanEngine.ScanTask2, Task>();
        private final Map<DeviceScanMgrObserver, Listener> listeners = new WeakHashMap<DeviceScanMgrObserver, Listener>();

        private final class Task implements DeviceScanTask, DeviceScanManager.ScanSession,
                DeviceScanner.ScanTask, RunningScan {
            private final ScanEngine.ScanTask2 task;
            private final DeviceScanRequest request;
            private volatile com.zenrivio.vsm.core.scan.ScanTask scan;

            Task(ScanEngine.ScanTask2 task, DeviceScanRequest request) {
                this.task = task;
                this.request = request;
            }

            @Override
            public DeviceScanRequest getRequest() {
                return request;
            }

            @Override
            public void cancel() {
                task.cancel();
            }

            @Override
            public ProgressReport getProgressReport() {
                return task.getProgress();
            }

            @Override
            public Object getScan() {
                return scan;
            }

            @Override
            public Object getTrigger() {
                return request instanceof VsmScanRequest
                        ? new ScanTrigger(((VsmScanRequest) request).scanType) : null;
            }
        }

        private Task taskOf(ScanEngine.ScanTask2 t) {
            synchronized (tasks) {
                Task task = tasks.get(t);
                if (task == null && t != null) {
                    ScanEngine.ScanRequest r = t.getRequest();
                    task = new Task(t, new DeviceScanRequest(r.policies, r.scanners, r.enumerators));
                    tasks.put(t, task);
                }
                return task;
            }
        }

        /** Tells the observer (if any); a scan started here also records the threats it found. */
        private final class Listener implements ScanEngine.ScanListener {
            private final DeviceScanMgrObserver observer;
            private final boolean reportsThreats;

            Listener(DeviceScanMgrObserver observer, boolean reportsThreats) {
                this.observer = observer;
                this.reportsThreats = reportsThreats;
            }

            public void onScanStarted(ScanEngine.ScanTask2 task) {
                if (observer != null) {
                    observer.onStart(taskOf(task));
                }
            }

            public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                if (reportsThreats) {
                    reportThreats(res);
                }
                if (observer == null) {
                    return;
                }
                if (code == 6) {
                    ProgressReport p = task.getProgress();
                    observer.onFinish(taskOf(task), p == null ? 0 : (int) p.itemsScanned, res);
                } else {
                    observer.onFail(taskOf(task));
                }
            }

            public void onScanStopped(ScanEngine.ScanTask2 task) {
                if (observer != null) {
                    observer.onFail(taskOf(task));
                }
            }

            public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) {
                if (observer != null) {
                    observer.onClean(taskOf(task), obj, err);
                }
            }

            public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) {
            }

            public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) {
                if (observer != null) {
                    observer.onThreatDetected(taskOf(task), infectObj);
                }
            }
        }

        private void reportThreats(List<InfectedObj> res) {
            if (res != null) {
                for (InfectedObj obj : res) {
                    for (Threat t : obj.getThreats()) {
                        ThreatManager.getInstance().reportThreat(t);
                    }
                }
            }
        }

        private final Map<DeviceScanListener, SessionListener> sessionListeners =
                new WeakHashMap<DeviceScanListener, SessionListener>();

        /** Tells a DeviceScanManager listener of each session's start, results, progress and end. */
        private final class SessionListener implements ScanEngine.ScanListener {
            private final DeviceScanListener listener;
            private final Map<ScanEngine.ScanTask2, List<ScanResult>> results =
                    new WeakHashMap<ScanEngine.ScanTask2, List<ScanResult>>();

            SessionListener(DeviceScanListener listener) {
                this.listener = listener;
            }

            private synchronized List<ScanResult> resultsOf(ScanEngine.ScanTask2 task) {
                List<ScanResult> list = results.get(task);
                if (list == null) {
                    list = new ArrayList<ScanResult>();
                    results.put(task, list);
                }
                return list;
            }

            private void progress(ScanEngine.ScanTask2 task) {
                ProgressReport p = task.getProgress();
                listener.onProgress(taskOf(task), p == null ? 0 : (int) p.percent,
                        new ArrayList<ScanResult>(resultsOf(task)));
            }

            public void onScanStarted(ScanEngine.ScanTask2 task) {
                listener.onStarted(taskOf(task));
            }

            public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                listener.onCompleted(taskOf(task));
            }

            public void onScanStopped(ScanEngine.ScanTask2 task) {
                listener.onCompleted(taskOf(task));
            }

            public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) {
                listener.onScanned(taskOf(task), obj, 0);
                progress(task);
            }

            public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) {
                listener.onScanned(taskOf(task), obj, 0);
                progress(task);
            }

            public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) {
                resultsOf(task).add(infectObj);
                listener.onResult(taskOf(task), infectObj);
                listener.onScanned(taskOf(task), infectObj.getScanObj(),
                        infectObj.getThreats() == null ? 0 : infectObj.getThreats().length);
                progress(task);
            }
        }

        private final Map<ScanListener, TaskListener> taskListeners =
                new WeakHashMap<ScanListener, TaskListener>();

        /**
         * Tells a scan listener of each task's start, objects, results and its finish or stop; a
         * scan started here also records the threats it found.
         */
        private final class TaskListener implements ScanEngine.ScanListener {
            private final ScanListener listener;
            private final boolean reportsThreats;

            TaskListener(ScanListener listener, boolean reportsThreats) {
                this.listener = listener;
                this.reportsThreats = reportsThreats;
            }

            public void onScanStarted(ScanEngine.ScanTask2 task) {
                if (listener != null) {
                    listener.onScanStarted(taskOf(task));
                }
            }

            public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                if (reportsThreats) {
                    reportThreats(res);
                }
                if (listener != null) {
                    listener.onFinish(taskOf(task), code,
                            res == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(res));
                }
            }

            public void onScanStopped(ScanEngine.ScanTask2 task) {
                if (listener != null) {
                    listener.onScanStopped(taskOf(task));
                }
            }

            /** The listener hears of the object: its content type is not one the listener excludes. */
            private boolean follows(ScanObj obj) {
                List<String> excluded = listener == null ? null : listener.getExcludedItems();
                return listener != null && (excluded == null || obj == null || !excluded.contains(obj.getContentType()));
            }

            public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) {
                if (follows(obj)) {
                    listener.onScanObject(taskOf(task), obj);
                    listener.onScanObjectResult(taskOf(task), obj, err);
                }
            }

            public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) {
                if (follows(obj)) {
                    listener.onScanObject(taskOf(task), obj);
                    listener.onScanObjectResult(taskOf(task), obj, 0);
                }
            }

            public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) {
                if (follows(infectObj.getScanObj())) {
                    listener.onScanResult(taskOf(task), infectObj);
                }
            }
        }

        @Override
        public DeviceScanManager.ScanTask startScan(ScanRequest req, ScanListener listener) {
            DeviceScanRequest r = req.request;
            Task task = (Task) started(engine().startScan(new ScanEngine.ScanRequest(r.policyList, r.scannerList,
                    r.contentList), new TaskListener(listener, true)), r);
            if (task != null) {
                task.scan = req.scan;
            }
            return task;
        }

        @Override
        public void cancelAllScans(DeviceScanTaskFilter filter, boolean stopActive) {
            engine().cancelScans(filterOf(filter), stopActive);
        }

        @Override
        public RunningScan getRunningScan() {
            for (ScanEngine.ScanTask2 t : engine().getActiveScans(null)) {
                return taskOf(t);
            }
            return null;
        }

        @Override
        public void addListener(ScanListener listener) {
            if (listener == null) {
                return;
            }
            TaskListener l;
            synchronized (taskListeners) {
                l = taskListeners.get(listener);
                if (l == null) {
                    l = new TaskListener(listener, false);
                    taskListeners.put(listener, l);
                }
            }
            engine().addScanListener(l);
        }

        @Override
        public void removeListener(ScanListener listener) {
            TaskListener l;
            synchronized (taskListeners) {
                l = listener == null ? null : taskListeners.remove(listener);
            }
            if (l != null) {
                engine().removeScanListener(l);
            }
        }

        @Override
        public void registerScanListener(DeviceScanListener listener) {
            if (listener == null) {
                return;
            }
            SessionListener l;
            synchronized (sessionListeners) {
                l = sessionListeners.get(listener);
                if (l == null) {
                    l = new SessionListener(listener);
                    sessionListeners.put(listener, l);
                }
            }
            engine().addScanListener(l);
        }

        @Override
        public void unregisterScanListener(DeviceScanListener listener) {
            SessionListener l;
            synchronized (sessionListeners) {
                l = listener == null ? null : sessionListeners.remove(listener);
            }
            if (l != null) {
                engine().removeScanListener(l);
            }
        }

        private Listener listenerOf(DeviceScanMgrObserver observer) {
            if (observer == null) {
                return null;
            }
            synchronized (listeners) {
                Listener l = listeners.get(observer);
                if (l == null) {
                    l = new Listener(observer, false);
                    listeners.put(observer, l);
                }
                return l;
            }
        }

        private ScanEngine.ScanFilter filterOf(final DeviceScanTaskFilter filter) {
            return filter == null ? null : new ScanEngine.ScanFilter() {
                public boolean accept(ScanEngine.ScanTask2 task, boolean isBackground) {
                    return filter.matches(taskOf(task), isBackground);
                }
            };
        }

        private DeviceScanTask started(ScanEngine.ScanTask2 t, DeviceScanRequest request) {
            if (t == null) {
                return null;
            }
            synchronized (tasks) {
                if (!tasks.containsKey(t)) {
                    tasks.put(t, new Task(t, request));
                }
            }
            return taskOf(t);
        }

        @Override
        public DeviceScanTask startDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer) {
            return started(engine().startScan(new ScanEngine.ScanRequest(request.policyList, request.scannerList,
                    request.contentList), new Listener(observer, true)), request);
        }

        @Override
        public DeviceScanTask queueDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer) {
            return started(engine().startBackgroundScan(new ScanEngine.ScanRequest(request.policyList,
                    request.scannerList, request.contentList), new Listener(observer, true)), request);
        }

        @Override
        public Collection<DeviceScanTask> getRunningScan(DeviceScanTaskFilter filter) {
            List<DeviceScanTask> result = new ArrayList<DeviceScanTask>();
            for (ScanEngine.ScanTask2 t : engine().getActiveScans(filterOf(filter))) {
                result.add(taskOf(t));
            }
            return result;
        }

        @Override
        public void cancelDeviceScan(DeviceScanTaskFilter filter, boolean pendingOnly) {
            engine().cancelScans(filterOf(filter), !pendingOnly);
        }

        @Override
        public void registerDeviceScanMgrObserver(DeviceScanMgrObserver observer) {
            engine().addScanListener(listenerOf(observer));
        }

        @Override
        public void unregisterDeviceScanMgrObserver(DeviceScanMgrObserver observer) {
            engine().removeScanListener(listenerOf(observer));
        }

        @Override
        public boolean isIdle() {
            return engine().isIdle();
        }

        @Override
        public void setConcurrentLimit(int concurrentLimit) {
            ((DeviceScanManagerImpl) engine()).setConcurrentLimit(concurrentLimit);
        }
    }

    private UpdateManager updater() {
        return (UpdateManager) manager.getManager("sdk:McsUpdateMgr");
    }

    private final class UpdateAdapter implements McsUpdateMgr {
        private final Map<UpdateManager.UpdateTask2, Task> tasks = new WeakHashMap<UpdateManager.UpdateTask2, Task>();
        private final Map<UpdateStatusListener, Callback> callbacks = new WeakHashMap<UpdateStatusListener, Callback>();

        private final class Task implements UpdateTask {
            private final UpdateManager.UpdateTask2 task;

            Task(UpdateManager.UpdateTask2 task) {
                this.task = task;
            }

            @Override
            public UpdateRequest getRequest() {
                UpdateManager.UpdateRequest r = task.getUpdateRequest();
                return new UpdateRequest(r.type, null, null, r.unifiedVersion, null, r.filePath);
            }

            @Override
            public Status getStatus() {
                return Status.valueOf(task.getState().name());
            }

            @Override
            public boolean isRunning() {
                return task.isUpdated();
            }

            @Override
            public float getProgress() {
                return task.getProgress();
            }

            @Override
            public void cancel() {
                task.cancel();
            }
        }

        private Task taskOf(UpdateManager.UpdateTask2 t) {
            if (t == null) {
                return null;
            }
            synchronized (tasks) {
                Task task = tasks.get(t);
                if (task == null) {
                    task = new Task(t);
                    tasks.put(t, task);
                }
                return task;
            }
        }

        private final class Callback implements UpdateManager.UpdateCallback {
            private final UpdateStatusListener listener;

            Callback(UpdateStatusListener listener) {
                this.listener = listener;
            }

            public void onUpdateStarted(UpdateManager.UpdateTask2 task) {
                listener.onStarted(taskOf(task));
            }

            public void onUpdateProgress(McsUpdate.Status status) {
                listener.onStatusChanged(status);
            }

            public void onUpdateFinished(UpdateManager.UpdateTask2 task, McsUpdate.Result result) {
                listener.onFinished(taskOf(task), result);
            }

            public void onUpdateCancelled(UpdateManager.UpdateTask2 task) {
                listener.onCanceled(taskOf(task));
            }
        }

        private Callback callbackOf(UpdateStatusListener listener) {
            if (listener == null) {
                return null;
            }
            synchronized (callbacks) {
                Callback c = callbacks.get(listener);
                if (c == null) {
                    c = new Callback(listener);
                    callbacks.put(listener, c);
                }
                return c;
            }
        }

        private UpdateTask start(int type, String url, String filePath, String peg, UpdateStatusListener listener) {
            return taskOf(updater().startUpdate(new UpdateManager.UpdateRequest(type, url, null, null, peg, filePath,
                    null, false, 0), callbackOf(listener)));
        }

        @Override
        public Long getLastUpdate() {
            String last = ConfigStore.getInstance(context).getValue("SETTINGS", "reportLastUpdate");
            return last == null ? null : Long.valueOf(last);
        }

        @Override
        public UpdateTask update(UpdateUtils.UpdateRequest req, final UpdateStatusListener listener) {
            McsEnv.McsProxy proxy = null;
            if (!TextUtils.isEmpty(req.proxyHost)) {
                proxy = new McsEnv.McsProxy();
                proxy.mProxyType = McsEnv.McsProxy.PROXY_TYPE.HTTP;
                proxy.mAuthType = McsEnv.McsProxy.AUTH_TYPE.HTTP_NONE;
                proxy.mAddress = req.proxyHost;
                proxy.mPort = req.proxyPort;
            }
            String url = TextUtils.isEmpty(req.url) ? req.backupUrl : req.url;
            if (req.type == 2 && TextUtils.isEmpty(url)) {
                return null; // no server to update from
            }
            final Callback callback = callbackOf(listener);
            return taskOf(updater().startUpdate(new UpdateManager.UpdateRequest(req.type, url, null, null, null,
                    req.filePath, proxy, false, 0), new UpdateManager.UpdateCallback() {
                        public void onUpdateStarted(UpdateManager.UpdateTask2 task) {
                            if (callback != null) {
                                callback.onUpdateStarted(task);
                            }
                        }

                        public void onUpdateProgress(McsUpdate.Status status) {
                            if (callback != null) {
                                callback.onUpdateProgress(status);
                            }
                        }

                        public void onUpdateFinished(UpdateManager.UpdateTask2 task, McsUpdate.Result result) {
                            ConfigStore.getInstance(context).setValue("UPDATE", "LastStatus", task.getState().name());
                            if (task.getState() == UpdateManager.UpdateState2.Succeeded) {
                                ConfigStore.getInstance(context).setValue("SETTINGS", "reportLastUpdate",
                                        Long.toString(System.currentTimeMillis() / 1000));
                            }
                            if (callback != null) {
                                callback.onUpdateFinished(task, result);
                            }
                        }

                        public void onUpdateCancelled(UpdateManager.UpdateTask2 task) {
                            if (callback != null) {
                                callback.onUpdateCancelled(task);
                            }
                        }
                    }));
        }

        @Override
        public String getVersion() {
            return updater().getUnifiedVersion();
        }

        @Override
        public UpdateTask startUpdate(UpdateRequest req, UpdateStatusListener listener) {
            return start(req.type, req.sourceUrl, req.filePath, null, listener);
        }

        @Override
        public UpdateTask startMcsUpdate(McsUpdateRequest req, UpdateStatusListener listener) {
            return start(req.type, req.url, req.filePath, req.pegNumber, listener);
        }

        @Override
        public void cancelMcsUpdate(final UpdateTask task, boolean wait) {
            updater().cancelMatching(new UpdateManager.UpdateFilter() {
                public boolean accept(UpdateManager.UpdateTask2 t, boolean isBackground) {
                    return task == null || taskOf(t) == task;
                }
            }, wait);
        }

        @Override
        public void addListener(UpdateStatusListener listener) {
            updater().addUpdateCallback(callbackOf(listener));
        }

        @Override
        public void removeListener(UpdateStatusListener listener) {
            updater().removeUpdateCallback(callbackOf(listener));
        }

        @Override
        public void registerUpdateObserver(UpdateStatusListener listener) {
            addListener(listener);
        }

        @Override
        public void unregisterUpdateObserver(UpdateStatusListener listener) {
            removeListener(listener);
        }

        @Override
        public UpdateTask getCurrentTask() {
            return taskOf(updater().getCurrentTask());
        }

        @Override
        public void respond(UpdateCallback cb, boolean res) {
            cb.onDecision(getCurrentTask(), res);
        }

        @Override
        public String getTag() {
            return "sdk:McsUpdateMgr";
        }
    }
}
