/*
 * Adapts the scan engine singleton to the ObjectScanner interface. scan packs the enabled
 * scanners, the engine properties and this object itself as tokens on the ScanObj, then hands it
 * to the engine, which reports back through the observer methods scanning and finished. finished
 * turns the engine's detections into Threats of weight 100 and tags app objects with a
 * cloud-verdict flag and the app hash. It then passes the InfectedObj, or null when clean, to
 * onScanResult and then to the ScanCB. Settings from the enable and set methods are read when scan
 * builds its tokens, so they apply only to scans started afterwards.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;
import com.zenrivio.mcs.McsScanBase;
import com.zenrivio.mcs.android.McsScan;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.vsm.core.util.ThreatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Scans objects with the scan engine: local signature scanners (TR, UV, ML), the cloud
 * reputation scanner (MC) and the cloud sample lookup (CAVE), as enabled.
 */
public class McsObjectScanner implements ObjectScanner, McsScanEngine.ScanObserver {
    public static final String TOKEN_UNKNOWN = "McsObjectScanner.Unknown";
    public static final String TOKEN_APP_HASH = "McsObjectScanner.MCAppHash";

    private final Context context;
    private ScanCB callback = null;
    private boolean localEnabled = true;
    private boolean cloudEnabled = false;
    private boolean caveEnabled = false;
    private boolean cloudCache = true;
    private int scanType = 0;
    private int timeoutVal = 0;
    private int caveForce = 0;
    private int caveAllow = 0;
    private int caveLookupOpt = -1;

    public McsObjectScanner(Context context) {
        this.context = context.getApplicationContext();
        // Prepares the engine environment before any scan; the engine itself is reached later
        // through McsScanEngine.getInstance.
        McsScanEngine.initEnv(context);
    }

    /** The engine stand-in scans in one order at one signature level: priority, flags and version change nothing. */
    public McsObjectScanner(Context context, int priority, int flags, int signatureVersion) {
        this(context);
    }

    public static boolean isFileAPK(String path) {
        // Locale.US keeps the lowercase mapping independent of the device language, so "APP.APK"
        // matches.
        return path != null && path.toLowerCase(Locale.US).endsWith(".apk");
    }

    public void enableLocalScanners(boolean enabled) {
        localEnabled = enabled;
    }

    public void enableCloudScanner(boolean enabled) {
        cloudEnabled = enabled;
    }

    public void enableCaveScanner(boolean enabled) {
        caveEnabled = enabled;
    }

    public void enableCloudLookupCache(boolean enabled) {
        cloudCache = enabled;
    }

    public void setCaveProperties(int force, int allow, int lookupOpt) {
        caveForce = force;
        caveAllow = allow;
        caveLookupOpt = lookupOpt;
    }

    /** 0 on-demand, 2 real-time. */
    public void setScanType(int type) {
        scanType = type;
    }

    private McsParameter[] buildParameters() {
        List<McsParameter> params = new ArrayList<McsParameter>();
        // Each enabled group adds parameters whose first argument is 22 and whose second is a
        // scanner number: 1 to 3 for local, 4 for cloud and 5 for CAVE. With all groups disabled
        // the array is empty.
        if (localEnabled) {
            params.add(new McsParameter(22, 1));
            params.add(new McsParameter(22, 2));
            params.add(new McsParameter(22, 3));
        }
        if (cloudEnabled) {
            params.add(new McsParameter(22, 4));
        }
        if (caveEnabled) {
            params.add(new McsParameter(22, 5));
        }
        return params.toArray(new McsParameter[params.size()]);
    }

    private McsProperty.Set buildProperties() {
        McsProperty.Set props = new McsProperty.Set();
        props.set("SCAN_TYPE", new McsProperty(scanType));
        props.set("MC_LOOKUP_CACHE", new McsProperty(cloudCache ? 1L : 0L));
        // Only a positive timeout is sent; 0, the starting value, sends no SCAN_TIMEOUT.
        if (timeoutVal > 0) {
            props.set("SCAN_TIMEOUT", new McsProperty(timeoutVal));
        }
        // The CAVE properties are sent only while CAVE is on, so setCaveProperties has no effect
        // otherwise.
        if (caveEnabled) {
            props.set("CAVE_FORCE_USE", new McsProperty(caveForce));
            props.set("CAVE_CAN_USE", new McsProperty(caveAllow));
            props.set("CAVE_LOOKUP_OPTIMIZATION", new McsProperty(caveLookupOpt));
        }
        return props;
    }

    @Override
    public void abort() {
        // Aborts through the engine singleton, not for one object.
        McsScanEngine.getInstance().abortNormalScan();
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
        McsScanEngine.getInstance().flush();
        // The pending-scan manager is told the scan finished only after the engine flush call
        // returns.
        McsPendingScanMgr.getInstance(context).notifyScanFinished();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getScannerName() {
        return "McsObjectScanner";
    }

    @Override
    public List<String> getSupportedContentTypes() {
        return Arrays.asList(ContentType.APP.getTypeString(), ContentType.FILE.getTypeString(),
                ContentType.SMS.getTypeString(), ContentType.MMS.getTypeString());
    }

    @Override
    public int getTimeOutVal() {
        return timeoutVal;
    }

    @Override
    public int getWeight() {
        return 100;
    }

    @Override
    public boolean isBatchMode() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    @Override
    public void open() {
    }

    @Override
    public void scan(ScanObj scanObj) {
        // The engine reads its observer, scanners and properties from these tokens, so they are
        // attached before the engine scan call below.
        scanObj.attachToken(McsScanEngine.SCAN_TOKEN_ScanCB, this);
        scanObj.attachToken(McsScanEngine.SCAN_TOKEN_McsParameters, buildParameters());
        scanObj.attachToken(McsScanEngine.SCAN_TOKEN_McsProperties, buildProperties());
        // Delta scanning is requested only for apps, and only while the local scanners are on.
        if (scanObj instanceof AppScanObj && localEnabled) {
            scanObj.attachToken(McsScanEngine.SCAN_TOKEN_EnableDeltaScan, Boolean.TRUE);
        }
        if (cloudEnabled) {
            // queued for a rescan when the cloud cannot be reached now
            McsPendingScanMgr.getInstance(context).notifyMCScan(scanObj, cloudEnabled, localEnabled, scanType);
        }
        McsScanEngine.getInstance().scan(scanObj);
    }

    @Override
    public void setScanCB(ScanCB cb) {
        callback = cb;
    }

    @Override
    public void setTimeoutVal(int timeout) {
        timeoutVal = timeout;
    }

    @Override
    public void finished(ScanObj obj, McsScanBase.Result result, String cate) {
        // The callback is read once, so a concurrent setScanCB cannot swap it between the error
        // and finished calls.
        ScanCB cb = callback;
        // A null result means the engine failed: the callback gets an error and then a finished
        // call with no infection and false, and onScanResult is not called.
        if (result == null) {
            if (cb != null) {
                cb.error(this, obj, "scan engine failed");
                cb.finished(this, obj, null, false);
            }
            return;
        }
        List<Threat> threats = new ArrayList<Threat>();
        boolean cloudVerdict = false;
        McsScanBase.Detection[] dets = result.getDetections();
        if (dets != null) {
            for (McsScanBase.Detection det : dets) {
                // The cloud check runs before the type filter, so a detection of the skipped type
                // 9 from scanner 4 or 5 still counts as a cloud verdict.
                if (det.getScannerID() == 4 || det.getScannerID() == 5) {
                    cloudVerdict = true;
                }
                if (det.getType() == 9) {
                    continue;
                }
                threats.add(Threat.create(obj.getContentType(), obj.getID(), ThreatUtils.toThreatType(det.getType()),
                        det.getName(), det.getVariant(), det.getElementName(), getWeight(), obj.getDisplayName()));
            }
        }
        if (cloudEnabled && obj instanceof AppScanObj) {
            // True when neither scanner 4 nor scanner 5 reported anything for the app; for
            // example, a clean app scanned with cloud on gets true.
            obj.attachToken(TOKEN_UNKNOWN, !cloudVerdict);
        }
        if (result.getTask() instanceof McsScan.ApplicationTask) {
            String hash = McsScanEngine.getAppHashFromApplicationTask((McsScan.ApplicationTask) result.getTask());
            if (hash != null) {
                obj.attachToken(TOKEN_APP_HASH, hash);
                // The hash goes both on the object and into every threat's meta, so it travels
                // with the threats when they are parceled.
                for (Threat t : threats) {
                    t.putMeta("MCAppHash", hash);
                }
            }
        }
        // With no detection kept, the result is null, which callers take as clean.
        InfectedObj infected = threats.isEmpty() ? null
                : InfectedObj.create(obj, threats.toArray(new Threat[threats.size()]), getWeight());
        onScanResult(obj, infected);
        if (cb != null) {
            cb.finished(this, obj, infected, true);
        }
    }

    /** What one object's scan found (null: clean), for scanners that wait on a single object. */
    protected void onScanResult(ScanObj scanObj, InfectedObj infectedObj) {
    }

    @Override
    public void scanning(ScanObj obj, String subItemToScan, long subItemsCount) {
        ScanCB cb = callback;
        if (cb != null) {
            cb.scanning(this, obj, subItemToScan, subItemsCount);
        }
    }
}
