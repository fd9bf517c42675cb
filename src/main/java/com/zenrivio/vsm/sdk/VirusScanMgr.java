package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.ScanEngine;
import app.manager.VirusScanManager;
import app.manager.impl.DeviceScanManagerImpl;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;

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
    private final VirusScanManager manager;
    private final DeviceScanAdapter deviceScan;

    private VirusScanMgr(Context context) {
        manager = VirusScanManager.getInstance(context);
        deviceScan = new DeviceScanAdapter();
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
        return mgr;
    }

    private ScanEngine engine() {
        return (ScanEngine) manager.getManager("sdk:DeviceScanMgr");
    }

    private final class DeviceScanAdapter implements DeviceScanMgr {
        private final Map<ScanEngine.ScanTask2, Task> tasks = new WeakHashMap<ScanEngine.ScanTask2, Task>();
        private final Map<DeviceScanMgrObserver, Listener> listeners = new WeakHashMap<DeviceScanMgrObserver, Listener>();

        private final class Task implements DeviceScanTask {
            private final ScanEngine.ScanTask2 task;
            private final DeviceScanRequest request;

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

        private final class Listener implements ScanEngine.ScanListener {
            private final DeviceScanMgrObserver observer;

            Listener(DeviceScanMgrObserver observer) {
                this.observer = observer;
            }

            public void onScanStarted(ScanEngine.ScanTask2 task) {
                observer.onStart(taskOf(task));
            }

            public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                if (code == 6) {
                    ProgressReport p = task.getProgress();
                    observer.onFinish(taskOf(task), p == null ? 0 : (int) p.itemsScanned, res);
                } else {
                    observer.onFail(taskOf(task));
                }
            }

            public void onScanStopped(ScanEngine.ScanTask2 task) {
                observer.onFail(taskOf(task));
            }

            public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) {
                observer.onClean(taskOf(task), obj, err);
            }

            public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) {
            }

            public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) {
                observer.onThreatDetected(taskOf(task), infectObj);
            }
        }

        private Listener listenerOf(DeviceScanMgrObserver observer) {
            if (observer == null) {
                return null;
            }
            synchronized (listeners) {
                Listener l = listeners.get(observer);
                if (l == null) {
                    l = new Listener(observer);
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
                    request.contentList), listenerOf(observer)), request);
        }

        @Override
        public DeviceScanTask queueDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer) {
            return started(engine().startBackgroundScan(new ScanEngine.ScanRequest(request.policyList,
                    request.scannerList, request.contentList), listenerOf(observer)), request);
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
}
