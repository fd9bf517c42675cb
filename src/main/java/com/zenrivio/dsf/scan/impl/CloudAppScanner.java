/*
 * Batch scanner that checks installed apps against a cloud reputation service. scan() only queues
 * app objects by package name. flush() submits the queued names as one cloud task, and
 * CloudTaskListener reports each package's result through the ScanCB callback as it arrives,
 * turning reputation data into an InfectedObj. Queued objects stay in pendingObjs until a result
 * or a failed submission removes them, and running tasks sit in pendingTasks so that abort() can
 * cancel them. Nothing is submitted until flush() is called, and without a callback the results
 * are dropped.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.ComponentAttributes;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppResult;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanRegistry;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.Infection;
import com.zenrivio.vsm.core.util.ThreatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudAppScanner implements ObjectScanner {

    /**
     * May stay null; every report checks it first.
     */
    protected ScanCB callback = null;

    private final Context context;
    private boolean forceUpdateAll = false;
    private int timeoutVal = 60;
    private final int weight;
    private final int priority;

    /**
     * Keyed by package name, so at most one object per package is pending. It has its own lock
     * because listener callbacks touch it without holding this.
     */
    private final Map<String, ScanObj> pendingObjs = new HashMap<String, ScanObj>();
    /**
     * Maps each listener to the task it was submitted with, so onTaskFinished can remove its own
     * entry.
     */
    private final Map<CloudScanRegistry.TaskListener, CloudScanRegistry.ScanTask> pendingTasks = new HashMap<CloudScanRegistry.TaskListener, CloudScanRegistry.ScanTask>();
    /**
     * Names queued since the last flush, in scan order.
     */
    private List<String> pendingPkgs = new ArrayList<String>();

    private class CloudTaskListener implements CloudScanRegistry.TaskListener {
        @Override
        public void onTaskFinished(int code) {
            synchronized (pendingTasks) {
                // Removing the entry keeps abort() from reaching a task that has already finished.
                pendingTasks.remove(this);
            }
            Tracer.i("CloudAppScanner", "Cloud scan task finished");
        }

        @Override
        public void onAppResult(int code, String pkgName, AppResult appResult) {
            ScanObj scanObj = null;
            synchronized (pendingObjs) {
                scanObj = pendingObjs.remove(pkgName);
            }
            // A result for a package with no pending object goes to callback.error, not to
            // finished.
            if (null == scanObj) {
                if (null != callback) {
                    callback.error(CloudAppScanner.this, scanObj, "scanObj is null");
                }
                return;
            }
            // Infected means that a result exists and its rating is nonzero. The InfectedObj is
            // built separately, so a nonzero rating other than 3 or 4 with no threat info gives
            // infected true with a null InfectedObj.
            boolean infected = appResult != null;
            if (infected) {
                infected = appResult.reputation.rating != 0; // the rating will be ZERO when the app is clean.
            }
            InfectedObj infectedObj = toInfectedObj((AppScanObj)scanObj, appResult);
            if (null != callback) {
                callback.finished(CloudAppScanner.this, scanObj, infectedObj, infected);
            }
        }
    }

    public CloudAppScanner(Context context) {
        // Weight and priority default to 10 and -10 when config "com.zenrivio.vsm" doesn't set them.
        ComponentAttributes props = new AttributeReader(context).getAttributes("com.zenrivio.vsm");
        weight = props.getInt("cloud_weight", 10);
        priority = props.getInt("cloud_priority",-10);
        this.context = context.getApplicationContext();
    }

    public CloudAppScanner(Context context,int weight, int priority) {
        this.weight = weight;
        this.priority = priority;
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null when either input or the reputation is missing, or when no threat name results.
     */
    private InfectedObj toInfectedObj(AppScanObj scanObj, AppResult appResult) {
        if (null == scanObj || null == appResult) {
            return null;
        }
        AppReputation result = appResult.reputation;
        if (null == result) {
            return null;
        }

        String threatName = null;
        String threatVariant = null;
        int threatType = 8;
        // Threat info with a type other than -1 takes precedence. Its own name is used, or one is
        // derived from its type and the package when the name is empty.
        if (null != result.threatInfo && result.threatInfo.type != -1) {
            threatType = result.threatInfo.type;
            if (!TextUtils.isEmpty(result.threatInfo.name)) {
                threatName = result.threatInfo.name;
            }else{
                threatName = ThreatUtils.getThreatName(result.threatInfo.type, result.pkgName);
            }
            threatVariant = result.threatInfo.variant;
        } else {
            // Without threat info, only ratings 3 and 4 produce a threat, with types 8 and 1. For
            // example, rating 4 for package p gives the name ThreatUtils.getThreatName(1, p).
            switch (result.rating) {
                case 3: {
                              threatType = 8;
                              threatName = ThreatUtils.getThreatName(8, result.pkgName); 
                          }
                          break;
                case 4: {
                              threatType = 1;
                              threatName = ThreatUtils.getThreatName(1, result.pkgName); 
                          }
                          break;
                default: {
                             // threat free
                         }
            }
        }
        // Any other rating leaves threatName null, which is treated as clean.
        if (null == threatName) {
            return null;
        }

        Infection mcInfection = new Infection(null , threatName, threatVariant, 1, threatType, 32);
        Threat threat = toThreat(scanObj, mcInfection);
        // The raw rating travels with the threat as metadata.
        threat.putMeta("ThreatMeta.McRepRating", Integer.toString(result.rating));

        return InfectedObj.create(scanObj, new Threat[]{ threat }, this.getWeight());
    }

    private Threat toThreat(ScanObj scanObj, Infection infection) {
        Threat.Type threatType = ThreatUtils.toThreatType(infection.getType());
        Threat mcThreat = Threat.create(scanObj.getContentType(),
                scanObj.getID(), threatType,
                infection.getName(), infection.getVariant(), infection.getPath(),
                this.getWeight(), scanObj.getDisplayName());
        return mcThreat;
    }

    /**
     * Holding this keeps scan() from adding to pendingPkgs while they are being submitted.
     */
    private void submitPending() {
        synchronized(this) {
            if (pendingPkgs.size() == 0) {
                return;
            }

            CloudTaskListener listener = new CloudTaskListener();
            CloudScanRegistry.ScanOptions opt = new CloudScanRegistry.ScanOptions();
            opt.forceUpdate = this.forceUpdateAll;

            CloudScanRegistry.ScanTask task = null;
            try {
                // An exception while getting the service or submitting is handled like a null
                // task.
                task = CloudScanManager.getInstance(context).getCloudScanService().scan(pendingPkgs , opt , listener);
            } catch (Exception e) {
            }

            if (task != null) {
                synchronized (pendingTasks) {
                    pendingTasks.put(listener , task);
                }
            } else {
                // On failure, each queued package is taken out of pendingObjs and reported as an
                // error followed by a finish with no threat.
                for (String pkg : pendingPkgs) {
                    ScanObj scanObj = null;
                    synchronized (pendingObjs) {
                        scanObj = pendingObjs.remove(pkg);
                    }
                    if (null != scanObj && null != callback) {
                        callback.error(CloudAppScanner.this, scanObj, "CloudScan engine is not available");
                        callback.finished(CloudAppScanner.this, scanObj, null, false);
                    }
                }
            }
            // A fresh list rather than clear(), so the list passed to the cloud scan is not
            // changed afterwards.
            pendingPkgs = new ArrayList<String>();
        }
    }

    /**
     * Reads the same attribute and default as the first constructor, giving the weight without
     * creating a scanner.
     */
    public static final int getDefaultWeight(Context context){
        ComponentAttributes props = new AttributeReader(context).getAttributes("com.zenrivio.vsm");
        return props.getInt("cloud_weight", 10);
    }

    public void abort() {
        // Cancels every outstanding task but leaves the entries in place; each is removed when its
        // listener's onTaskFinished runs.
        synchronized (pendingTasks) {
            List<CloudScanRegistry.TaskListener> tasks = new ArrayList<CloudScanRegistry.TaskListener>(pendingTasks.keySet());
            for (CloudScanRegistry.TaskListener listener : tasks) {
                CloudScanRegistry.ScanTask task = pendingTasks.get(listener); 
                task.cancel();
            }
        }
    }

    public void close() {
        // nothing to do
    }

    public void flush(){
        submitPending();
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Returns the live key set of pending package names, which reflects later changes, or null
     * when nothing is pending.
     */
    public Set<String> getScanObjects() {
        if (null == pendingObjs || pendingObjs.size() == 0) {
            return null;
        }
        return pendingObjs.keySet();
    }

    public String getScannerName() {
        return "Moible Cloud App Scanner";
    }

    public List<String> getSupportedContentTypes() {
        List<String> contentTypes = new ArrayList<String>();
        contentTypes.add(ContentType.APP.getTypeString());
        return contentTypes;
    }

    public int getTimeOutVal() {
        return timeoutVal;
    }

    public int getWeight() {
        return this.weight;
    }

    public boolean isBatchMode() {
        return true; // we support batch-scan mode
    }

    public boolean isCritical() {
        return false;
    }

    public void open() {
    }

    public void scan(ScanObj scanObj) {
        synchronized(this) {
            // Only AppScanObj can be scanned; anything else is reported as an error and finished
            // with no threat.
            if (scanObj instanceof AppScanObj) {
                String targetPkg = ((AppScanObj)scanObj).getPkgName();
                synchronized (pendingObjs) {
                    // Lock order is this then pendingObjs, as in submitPending; the listener only
                    // takes pendingObjs or pendingTasks on their own.
                    if(!pendingObjs.containsKey(targetPkg)) {
                        pendingPkgs.add(targetPkg);
                        pendingObjs.put(targetPkg, scanObj);
                    } else if (null != callback){
                        // package already pending: report this object as finished without a result
                        if(Tracer.isLoggable("CloudAppScanner", Tracer.INFO))
                            Tracer.i("CloudAppScanner", getScannerName() + " : ignored " + scanObj.getDisplayName());
                        callback.finished(this, scanObj, null, false);
                    }
                }
            } else {
                if (null != callback) {
                    callback.error(this, scanObj, 
                            "I do not know how to scan " + scanObj.getDisplayName());
                    callback.finished(this, scanObj, null, false);
                }
            }
        }
    }

    /**
     * Applies to tasks submitted by later flush() calls, not to ones already running.
     */
    public void setForceUpdateAll(boolean force) {
        this.forceUpdateAll = force;
    }

    public void setScanCB(ScanCB cb) {
        callback = cb;
    }

    public void setTimeoutVal(int timeout) {
        this.timeoutVal = timeout;
    }
}
