/*
 * Runs on-access scans requested through registerEnumerator, with at most three running at once
 * and the rest waiting in a first-in, first-out queue. runScan builds a DeviceScan from the
 * registry's scanners and policies for the requested scanner type, then records it in scanTasks
 * under its own ScanTaskObserver. That observer relays per-object and detection events to
 * listeners straight away. The finish event is posted to the shared background handler, where
 * onScanFinished removes the task, filters out trusted apps, notifies listeners and starts the
 * next queued request.
 */
package app.manager.impl;

import app.manager.ManagerBase;
import app.manager.ScanController;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RealtimeScanManagerImpl extends ManagerBase implements ScanController {

    private static RealtimeScanManagerImpl sInstance = null;
    private static final Object sLock = new Object();
    private final Context context;

    /**
     * Running scans keyed by the observer attached to each one, so a finish callback can find its
     * own task; the size of this map is the slot count used by hasFreeSlot.
     */
    private final Map<DeviceScan.ScanObserver,ScanTask2> scanTasks = new HashMap<>();
    /**
     * Requests waiting for a slot; entries hold only the scanner type and enumerator, with null
     * scanners and scan.
     */
    private final List<ScanTask2> queuedRequests = new LinkedList<>();
    private final SnapshotList<ScanEventListener> observers  =new SnapshotArrayList<>();
    private ScannerRegistry scanConfig = null;

    /**
     * Bridges one DeviceScan's callbacks back to the owning manager; one instance is created per
     * scan and doubles as its key in scanTasks.
     */
    private static class ScanTaskObserver implements DeviceScan.ScanObserver {

        private final RealtimeScanManagerImpl owner;

        public ScanTaskObserver(Context context, RealtimeScanManagerImpl owner){
            this.owner=owner;
        }

        @Override
        public void clean(ScanObj obj, int schemelevel) {
            owner.notifyClean(obj, schemelevel);
        }

        @Override
        public void detected(InfectedObj threat) {
            owner.notifyDetected(threat);
        }

        @Override
        public void started() {
            //do nothing
        }

        @Override
        public void report(ObjectScanner scanner, ScanObj scanObj) {
            //do nothing
        }

        /**
         * The finish callback only posts work, so removing the task and serving the queue happen
         * on the shared background handler rather than in the scan's callback.
         */
        @Override
        public void finished(DeviceScan.DoneState state, final List<InfectedObj> infectedObjs) {
            BackgroundWorker.getSharedHandler().post(new TraceableRunnable("VSM","oas_finish" ) {
                @Override
                public void run() {
                    owner.onScanFinished(ScanTaskObserver.this, infectedObjs);
                }
            });
        }

    }

    @Override
    public void removeEventListener(ScanEventListener listener) {
        if(null != listener){
            observers.remove(listener);
        }
    }

    @Override
    public void setScannerRegistry(ScannerRegistry config) {
        scanConfig = config;
    }

    @Override
    public void addEventListener(ScanEventListener listener) {
        observers.add(listener);
    }

    /**
     * When the manager is disabled the request is dropped entirely, not queued.
     */
    @Override
    public void registerEnumerator(String scannerType, ContentEnumerator enumerator) {

        boolean isLoggable = Tracer.isLoggable("RealtimeScanMgrImpl", Log.DEBUG);
        if (isLoggable) {
            Tracer.d("RealtimeScanMgrImpl", "scan" + scannerType);
        }

        if(!isEnabled()){
            return;
        }

        handleOasRequest(scannerType, enumerator);
    }

    @Override
    public ScannerRegistry getScannerRegistry() {
        return scanConfig;
    }

    @Override
    protected void onDisabled() {
    }

    private static class ScanTask2 {
        public final ContentEnumerator enumerator;
        public final String scannerType;
        public final DeviceScan scan;
        public final List<ObjectScanner> scanners;

        public ScanTask2(String scannerType, ContentEnumerator enumerator, List<ObjectScanner> scanners, DeviceScan scan){
            this.scannerType=scannerType;
            this.enumerator=enumerator;
            this.scanners = scanners;
            this.scan=scan;
        }
    }



    private RealtimeScanManagerImpl(Context context) {
        this.context=context.getApplicationContext();
    }

    /**
     * The context is only needed for the first call; a null context then returns null, and later
     * calls return the existing instance whatever they pass.
     */
    public static RealtimeScanManagerImpl getInstance(Context ctx) {
        synchronized(sLock) {
            if(sInstance==null) {
                if(ctx == null) {
                    return null;
                }
                sInstance=new RealtimeScanManagerImpl(ctx);
                sInstance.initialize();
            }
        }
        return sInstance;
    }

    /**
     * Like the other notify methods, this does nothing while disabled and loops over the listener
     * list's snapshot rather than the live list.
     */
    private void notifyDetected(InfectedObj threat) {
        Tracer.d("RealtimeScanMgrImpl", "notifyObserverScanDetect.");
        if(!isEnabled()) {
            return;
        }

        for(ScanEventListener ob: observers.getSnapshot()){
            ob.onInfectedObject(threat);
        }
    }

    /**
     * Runs right after scan.scan in runScan and forwards the scanner type and enumerator name to
     * each listener's onScanError.
     */
    private void notifyScanStart(String scannerType, String enumeratorName){
        Tracer.d("RealtimeScanMgrImpl", "notifyObserverScanStart.");
        if(!isEnabled()) {
            return;
        }

        for(ScanEventListener ob: observers.getSnapshot()){
            ob.onScanError(scannerType, enumeratorName);
        }
    }

    private void notifyScanFinish(String scannerType, String enumeratorName,List<InfectedObj> infectedObjs) {
        if (Tracer.isLoggable("RealtimeScanMgrImpl", Log.DEBUG)) {
            Tracer.d("RealtimeScanMgrImpl", "notifyObserverScanFinish for oasScannerType: " + scannerType);
        }

        if (!isEnabled()) {
            return;
        }

        for(ScanEventListener ob: observers.getSnapshot()){
            ob.onScanFinished(scannerType, enumeratorName, infectedObjs);
        }
    }

    private void notifyClean(ScanObj scanObj, int schemelevel) {
        Tracer.d("RealtimeScanMgrImpl", "notifyObserverScanClean.");
        if(!isEnabled()) {
            return;
        }

        for(ScanEventListener ob: observers.getSnapshot()){
            ob.onObjectScanned(scanObj, schemelevel);
        }
    }

    /**
     * Synchronized on the manager so that checking for a slot and starting or queuing a request
     * happen as one step against other requests and queue serving.
     */
    private synchronized void handleOasRequest(String scannerType, ContentEnumerator enumerator) {
        Tracer.d("RealtimeScanMgrImpl", "handleOasRequest.");
        if (hasFreeSlot()) {
            runScan(scannerType, enumerator);
        } else {
            queueOasRequest(scannerType, enumerator);
        }
    }

    /**
     * The slot check is repeated after enqueuing because a running scan may have finished in the
     * meantime; the queued request would otherwise wait for the next completion.
     */
    private void queueOasRequest(String scannerType, ContentEnumerator enumerator) {
        Tracer.d("RealtimeScanMgrImpl", "queueOasRequest.");
        synchronized(queuedRequests) {
            queuedRequests.add(new ScanTask2(scannerType, enumerator, null, null));
        }

        if (hasFreeSlot()) {
            serveQueuedRequests();
        }
    }

    /**
     * scanConfig is dereferenced without a check, so setScannerRegistry must have been called
     * before the first request; null policy or scanner lists from it become empty lists.
     */
    private void runScan(String scannerType, ContentEnumerator enumerator) {
        List<String> filterTempList = new LinkedList<>();

        List<ScanPolicy> policies = scanConfig.getPolicies(scannerType);
        if (policies == null) {
            policies = new LinkedList<>();
        }


        List<ObjectScanner> scanners = scanConfig.getScanners(scannerType);
        if(scanners == null){
            scanners = new LinkedList<>();
        }
        // Components are cleared before registration so the scan holds only this request's
        // enumerator, scanners and policies.
        DeviceScan scan = new DeviceScan(context);
        scan.removeAllComponents();
        scan.registerContentEnumerator(enumerator);
        // The scan is limited to the single content type the enumerator supports.
        filterTempList.add(enumerator.getSupportedContentType());

        for (ObjectScanner scanner : scanners) {
            scan.registerScanner(scanner);
        }

        for (ScanPolicy policy : policies) {
            scan.registerScanPolicy(policy);
        }

        final ScanTaskObserver observer = new ScanTaskObserver(context, this);
        scan.addObserver(observer);
        // The task is registered before the scan starts, so hasFreeSlot already counts it by the
        // time any other request is handled.
        synchronized(scanTasks) {
            scanTasks.put(observer, new ScanTask2(scannerType, enumerator,scanners, scan));
        }

        scan.scan(filterTempList);
        notifyScanStart(scannerType, enumerator.getEnumeratorName());
    }

    /**
     * A null task means the observer is no longer in the map; nothing is reported then and the
     * queue is not served from here.
     */
    private void onScanFinished(DeviceScan.ScanObserver observer, List<InfectedObj> infectedObjs) {
        ScanTask2 task = null;
        synchronized(scanTasks) {
            Tracer.d("RealtimeScanMgrImpl", "handleScanTaskFinish.");
            task = scanTasks.remove(observer);
        }

        if(null == task){
            return;
        }

        VirusScanManager mgr = VirusScanManager.getInstance(context);
        TrustedAppsStore trustedAppMgr = null;
        if(null != mgr) {
            trustedAppMgr = (TrustedAppsStore) mgr.getManager("sdk:TrustedThreatMgr");
        }
        // The results are copied so that dropping trusted entries does not alter the list the scan
        // passed in.
        List<InfectedObj> objs = new LinkedList<InfectedObj>(infectedObjs);

        // trusted apps are not reported as infected
        if(null != trustedAppMgr) {
            Iterator<InfectedObj> iterator=objs.iterator();
            while(iterator.hasNext()){
                InfectedObj obj = iterator.next();
                // Only entries whose content type is APP are checked, and an entry is removed only
                // if the trusted store knows its object ID; if the store cannot be obtained every
                // entry is reported.
                if(obj.getContentType().equals(ContentType.APP.getTypeString())
                        && trustedAppMgr.isTrusted(obj.getScanObj().getID())
                        ){
                    iterator.remove();
                }
            }
        }

        notifyScanFinish(task.scannerType, task.enumerator.getEnumeratorName(), objs);
        serveQueuedRequests();
    }

    private void initialize() {
        Tracer.d("RealtimeScanMgrImpl", "init.");
    }

    /**
     * The limit is three running scans: with two entries this returns true, with three it returns
     * false and new requests are queued.
     */
    private boolean hasFreeSlot() {
        int scanTaskCount = 0;
        synchronized(scanTasks) {
            scanTaskCount = scanTasks.size();
            boolean isLoggable = Tracer.isLoggable("RealtimeScanMgrImpl", Log.DEBUG);
            if (isLoggable) {
                Tracer.d("RealtimeScanMgrImpl", "mScanTaskMap size is: " + scanTaskCount);
            }
        }
        return scanTaskCount < 3;
    }

    /**
     * Starts at most one queued request per call; each finished scan calls this once, which keeps
     * the number of running scans at three or below.
     */
    private synchronized void serveQueuedRequests() {
        Tracer.d("RealtimeScanMgrImpl", "serveQueuedRequests.");
        ScanTask2 task = null;
        if (!hasFreeSlot()) {
            return;
        }

        synchronized(queuedRequests){
            if(queuedRequests.size() > 0) {
                task = queuedRequests.remove(0);
            }
        }

        if(null == task){
            return;
        }

        runScan(task.scannerType, task.enumerator);
    }

    /**
     * Sends the clean result straight to the library ThreatManager by the object's URI, without
     * the enabled check used elsewhere.
     */
    @Override
    public void scanObject(ScanObj obj, int schemeLevel) {
        Tracer.d("RealtimeScanMgrImpl", "reportClean: report to threat manager.");
        ThreatManager.getInstance().reportClean(obj.getScanObjectUri(), schemeLevel);
    }


}
