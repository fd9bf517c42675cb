/*
 * Serves as the virus-scan SDK entry point: it loads and checks configuration, brings up a
 * VsmComponent, hands out lazily created managers, and turns ScanSource descriptions into
 * ScanOptions that it submits to the device scan manager. loadSdkConfig is meant to run before
 * initialize, because it records sdkConfig and any load error in initError, and initialize throws
 * that error before doing anything else. The component is assigned only in initialize, so enable,
 * disable and isEnabled depend on initialize having run first. Scans pass through buildScanConfig
 * and applyScanSource, then ScanRequestFactory, and come back as DeviceScanTask objects. Updates
 * run through UpdateTaskImpl.
 */
package com.zenrivio.vsm.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.sdk.framework.config.ConfigRawAttributesLoader;
import com.zenrivio.sdk.vsm.RealTimeScan;
import com.zenrivio.sdk.vsm.ScanConfig;
import com.zenrivio.sdk.vsm.ScanObserver;
import com.zenrivio.sdk.vsm.ScanStrategy;
import com.zenrivio.sdk.vsm.ScanTask;
import com.zenrivio.sdk.vsm.UpdateObserver;
import com.zenrivio.sdk.vsm.UpdateProxy;
import com.zenrivio.sdk.vsm.UpdateTask;
import com.zenrivio.sdk.vsm.VSMManager;
import com.zenrivio.sdk.vsm.VSMProperties;
import com.zenrivio.sdk.vsm.builder.VSMSDKConfig;
import com.zenrivio.sdk.vsm.content.ScanApplication;
import com.zenrivio.sdk.vsm.content.ScanApplications;
import com.zenrivio.sdk.vsm.content.ScanCombination;
import com.zenrivio.sdk.vsm.content.ScanInboxMultimediaMessages;
import com.zenrivio.sdk.vsm.content.ScanInboxTextMessages;
import com.zenrivio.sdk.vsm.content.ScanMessageBase;
import com.zenrivio.sdk.vsm.content.ScanMultimediaMessage;
import com.zenrivio.sdk.vsm.content.ScanMultimediaMessages;
import com.zenrivio.sdk.vsm.content.ScanPath;
import com.zenrivio.sdk.vsm.content.ScanPathFileIndex;
import com.zenrivio.sdk.vsm.content.ScanSource;
import com.zenrivio.sdk.vsm.content.ScanTextMessage;
import com.zenrivio.sdk.vsm.content.ScanTextMessages;
import com.zenrivio.sdk.vsm.debug.VSMDebugManager;
import com.zenrivio.sdk.vsm.debug.VSMDebugger;
import com.zenrivio.sdk.vsm.manager.VSMAVScanManager;
import com.zenrivio.sdk.vsm.manager.VSMIgnoreFileManager;
import com.zenrivio.sdk.vsm.manager.VSMQuarantineManager;
import com.zenrivio.sdk.vsm.manager.VSMRealTimeScanManager;
import com.zenrivio.sdk.vsm.manager.VSMThreatManager;
import com.zenrivio.sdk.vsm.manager.VSMTrustedThreatManager;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager;
import com.zenrivio.sdk.vsm.receiver.PackageBroadcastReceiver;
import com.zenrivio.vsm.impl.debug.VSMDebuggerImpl;
import com.zenrivio.vsm.impl.manager.DeviceScanManagerImpl;
import com.zenrivio.vsm.impl.manager.IgnoreFileManagerImpl;
import com.zenrivio.vsm.impl.manager.QuarantineManagerImpl;
import com.zenrivio.vsm.impl.manager.RealTimeScanManagerImpl;
import com.zenrivio.vsm.impl.manager.ThreatManagerImpl;
import com.zenrivio.vsm.impl.manager.TrustedThreatManagerImpl;
import com.zenrivio.vsm.impl.manager.UpdateManagerImpl;
import com.zenrivio.vsm.impl.observer.DeviceScanObserverWrapper;
import com.zenrivio.vsm.impl.observer.DeviceScanTask;
import com.zenrivio.vsm.impl.realtime.RealTimeScanAdapter;
import com.zenrivio.vsm.impl.request.ScanRequestFactory;
import scan.config.ScanOptions;
import app.manager.ScanEngine;
import app.manager.VirusScanManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * VirusScan Implementation class.
 */
public class VirusScanImpl extends GenericDelegable implements VSMManager, VSMDebugManager,
        Inflater.Parent<Object> {

    private static final String TAG = "VirusScanImpl"; //$NON-NLS-1$

    /**
     * Created and initialized in initialize; enable, disable and isEnabled delegate to it, and
     * initialize also passes it to VSMPropertiesImpl.
     */
    private VsmComponent component;
    /**
     * Stored by loadSdkConfig and later used in initialize, both to build the component and to
     * decide whether an InitBuilderHolder is made from its mSdkInitBuilder.
     */
    private VSMSDKConfig sdkConfig;

    /**
     * Null or empty means no load error; loadSdkConfig resets it at the start of each call and
     * sets a message on failure, and initialize throws that message as an
     * IllegalArgumentException.
     */
    private String initError = null;

    /**
     * Each manager field is filled on the first call to its getter and the same instance is
     * returned afterwards.
     */
    private VSMAVScanManager avScanManager;
    private VSMThreatManager threatManager;
    private VSMRealTimeScanManager realTimeScanManager;
    private VSMUpdateManager updateManager;
    private VSMTrustedThreatManager trustedThreatManager;
    private VSMQuarantineManager quarantineManager;
    private VSMIgnoreFileManager ignoreFileManager;

    /**
     * Instantiates a new virus scan impl.
     * 
     * @param context
     *            the context
     */
    public VirusScanImpl(Context context) {
        super(context);
    }

    /**
     * Throws an IllegalArgumentException when ConfigValidator rejects the merged preference map,
     * which makes initialize stop before any component is created.
     */
    private void validateConfig(Context context, VSMManager engine, Map<String, String> attrs) {
        if (!ConfigValidator.isValid(context, engine, attrs)) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "VirusScanImpl: Config is not valid"); //$NON-NLS-1$
            }
            throw new IllegalArgumentException("Illegal Config Values"); //$NON-NLS-1$
        }
    }

    /**
     * Adds one source to scanConfig based on its runtime type, and later sources add to what
     * earlier ones set. A file-index source is cast to ScanPath when its index is 4, so it is
     * checked before the plain ScanPath branch and keeps its own index. A source that matches none
     * of the branches leaves scanConfig unchanged.
     */
    private void applyScanSource(ScanSource scanSource, ScanOptions scanConfig) {
        if (scanSource instanceof ScanPathFileIndex) {
            String dirName = null;
            int fileIndexValue = ((ScanPathFileIndex) scanSource).getScanFileIndex();
            // Index 4 uses the source's path as a directory; an empty path falls back to index 3
            // with no directory. For example, index 4 with path "" ends as setFileIndexValue(3)
            // and addDirName(null). Any other index keeps its value, and a null directory is still
            // passed.
            if (4 == fileIndexValue) {
                dirName = ((ScanPath) scanSource).getPath();
                if (TextUtils.isEmpty(dirName)) {
                    dirName = null;
                    fileIndexValue = 3;
                }
            }

            scanConfig.setFileIndexValue(fileIndexValue).addDirName(dirName);
        }
        // Path:
        else if (scanSource instanceof ScanPath) {
            // A non-empty path, such as "/sdcard/Download", gives index 4 plus that directory,
            // while an empty or null path gives index 3 and adds no directory.
            String dirName = ((ScanPath) scanSource).getPath();
            if (!TextUtils.isEmpty(dirName)) {
                scanConfig.setFileIndexValue(4).addDirName(dirName);
            } else {
                scanConfig.setFileIndexValue(3);
            }
        }
        // App:
        else if (scanSource instanceof ScanApplication) {
            // Every single-app source adds its package name, so a combination of two apps queues
            // both packages.
            scanConfig.setScanApp(true).addPkgName(
                    ((ScanApplication) scanSource).getPackageName());
        }
        // Apps:
        else if (scanSource instanceof ScanApplications) {
            // Turns on app scanning and copies the downloaded-only flag, which scan later reads
            // back through isDownloadOnly.
            scanConfig.setScanApp(true).setDownloadOnly(
                    ((ScanApplications) scanSource).isDownloadedOnly());
        }
        // Message:
        else if (scanSource instanceof ScanMessageBase) {
            // SMS:
            if (scanSource instanceof ScanTextMessage) {
                // The id is turned into a string and appended. When the request already holds ids,
                // the new one is added to that list, so existing ["5"] plus id 7 gives ["5","7"].
                // A null or empty list is replaced by a new one.
                scanConfig.setSmsRequested(true);
                ScanOptions.MessageRequest msgRequest = scanConfig.getSmsRequest();
                // Msg id:
                String msgId = String.valueOf(((ScanTextMessage) scanSource).getMsgId());
                List<String> msgIds = msgRequest.getMsgIds();
                if (null == msgIds || msgIds.size() == 0) {
                    msgIds = new LinkedList<String>();
                }
                msgIds.add(msgId);
                msgRequest.setMsgIds(msgIds);
            } else if (scanSource instanceof ScanInboxTextMessages) {
                scanConfig.setSmsRequested(true);
                ScanOptions.MessageRequest msgRequest = scanConfig.getSmsRequest();
                // Replaces any earlier box selection with a new one-element list that holds box id
                // 1.
                List<Integer> boxIds = new LinkedList<Integer>();
                boxIds.add(1);
                msgRequest.setMsgBoxes(boxIds);
            } else if (scanSource instanceof ScanTextMessages) {
                // Only raises the SMS flag and leaves the request's ids and boxes as they are.
                scanConfig.setSmsRequested(true);
            }
            // MMS:
            else if (scanSource instanceof ScanMultimediaMessage) {
                scanConfig.setMmsRequested(true);
                ScanOptions.MessageRequest msgRequest = scanConfig.getMmsRequest();
                // Msg id:
                String msgId = String.valueOf(((ScanMultimediaMessage) scanSource).getMsgId());
                List<String> msgIds = msgRequest.getMsgIds();
                if (null == msgIds || msgIds.size() == 0) {
                    msgIds = new LinkedList<String>();
                }
                msgIds.add(msgId);
                msgRequest.setMsgIds(msgIds);
            } else if (scanSource instanceof ScanInboxMultimediaMessages) {
                scanConfig.setMmsRequested(true);
                ScanOptions.MessageRequest msgRequest = scanConfig.getMmsRequest();
                List<Integer> boxIds = new LinkedList<Integer>();
                boxIds.add(1);
                msgRequest.setMsgBoxes(boxIds);
            } else if (scanSource instanceof ScanMultimediaMessages) {
                scanConfig.setMmsRequested(true);
            } else {
                // Any other message source type falls back to the general message-scan flag in
                // place of the SMS or MMS flags.
                scanConfig.setMessageScan(true);
            }
        }
        // Combination:
        else if (scanSource instanceof ScanCombination) {
            // Recurses for each member, so nested combinations all add into the same ScanOptions
            // object.
            for (ScanSource source : ((ScanCombination) scanSource).getSources()) {
                applyScanSource(source, scanConfig);
            }
        }
    }

    /**
     * Puts every key of the node into the map as a string, with "" as the default, and overwrites
     * entries already there under the same key. If listing the keys throws BackingStoreException,
     * the map is left unchanged and the error is only logged.
     */
    private void copyPreferences(Preferences prefs, Map<String, String> map) {

        String[] key = null;
        try {
            key = prefs.keys();
            for (String s : key) {
                map.put(s, prefs.get(s, ""));
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "Key:" + s + ", value:" + prefs.get(s, "")); // $NON-NLS-1$ //$NON-NLS-1$
                }
            }
        } catch (BackingStoreException ex) {
            if (Tracer.isLoggable(TAG, Log.ERROR)) {
                Tracer.e(TAG, "Error in createAttributeMap :" + ex); //$NON-NLS-1$
            }
        }
    }

    /**
     * Records the config, then requires two steps to succeed: the raw attribute load and a
     * non-empty "ek" preference. If either fails, initError is set and the method returns early.
     * This method does not throw; the failure shows up later when initialize is called.
     */
    public void loadSdkConfig(VSMSDKConfig config) {

        sdkConfig = config;
        initError = null;

        ConfigRawAttributesLoader loader = new ConfigRawAttributesLoader();
        boolean loadOK = loader.loadConfig(this.getContext(), sdkConfig);
        if (loadOK == false) {
            if (Tracer.isLoggable(TAG, Log.ERROR)) {
                Tracer.e(TAG, "Exception : loadVsmSDKConfig: VSM SDK initialization has failed");
            }
            initError = "VSM SDK initialization has failed";
            return;
        }

        Preferences prefs = Preferences.userRoot().node("com.zenrivio.vsm");

        String encKey = prefs.get("ek", "");
        // The entry is removed before it is checked, so it is consumed even when it is empty, and
        // a second call finds it gone unless it has been stored again.
        prefs.remove("ek");
        if (TextUtils.isEmpty(encKey)) {
            if (Tracer.isLoggable(TAG, Log.ERROR)) {
                Tracer.e(TAG, "VirusScanImpl: loadVsmSDKConfig: encryption Key config is not valid"); //$NON-NLS-1$
            }
            initError = "Encryption Key config is not valid";
            return;
        }
        // This is a static field, so the key is shared by every VSMPropertiesImpl user and not
        // tied to this instance.
        VSMPropertiesImpl.encryptionKey = encKey;
    }

    /**
     * Writes the database, DAT and engine version strings from the McsScanEngine singleton into
     * the properties store; initialize calls it only after the component has been initialized and
     * set on the properties.
     */
    void updateDatVersion() {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "updateDatVersion");
        }
        VSMPropertiesImpl helper = VSMPropertiesImpl.getInstance(this.getContext());
        helper.setString("com.zenrivio.vsm.unified_version", McsScanEngine
                .getInstance().getDatabaseVersion());
        helper.setString("com.zenrivio.vsm.dat_version", McsScanEngine
                .getInstance().getDATVersion());
        helper.setString("com.zenrivio.vsm.mcs_version", McsScanEngine
                .getInstance().getEngineVersion());
    }

    /**
     * Depends on component, which initialize assigns.
     */
    @Override
    public void disable() {
        if (Tracer.isLoggable(TAG, Log.WARN)) {
            Tracer.w(TAG, "disable: disabling the component"); //$NON-NLS-1$
        }
        component.disable();
    }

    @Override
    public void enable() {
        if (Tracer.isLoggable(TAG, Log.WARN)) {
            Tracer.w(TAG, "enable: enabling the component"); //$NON-NLS-1$
        }
        component.enable();
    }

    @Override
    public VSMAVScanManager getAVScanManager() {
        if (null == avScanManager) {
            avScanManager = new DeviceScanManagerImpl(this.getContext());
        }
        return avScanManager;
    }

    @Override
    public VSMIgnoreFileManager getIgnoreFileManager() {
        if (null == ignoreFileManager) {
            ignoreFileManager = new IgnoreFileManagerImpl(this.getContext());
        }
        return ignoreFileManager;
    }

    /**
     * Not cached in a field; each call asks VSMPropertiesImpl.getInstance for the instance.
     */
    @Override
    public VSMProperties getProperties() {
        return VSMPropertiesImpl.getInstance(this.getContext());
    }

    @Override
    public VSMQuarantineManager getQuarantineManager() {
        if (null == quarantineManager) {
            quarantineManager = new QuarantineManagerImpl(this.getContext());
        }
        return quarantineManager;
    }

    @Override
    public RealTimeScan getRealTimeScan() {
        // Goes through getRealTimeScanManager, so the realtime manager is created here if no
        // caller has asked for it yet.
        return RealTimeScanAdapter.getInstance(this.getContext(), getRealTimeScanManager());
    }

    @Override
    public VSMRealTimeScanManager getRealTimeScanManager() {
        if (null == realTimeScanManager) {
            realTimeScanManager = new RealTimeScanManagerImpl(this.getContext());
        }
        return realTimeScanManager;
    }

    @Override
    public VSMThreatManager getThreatManager() {
        if (null == threatManager) {
            threatManager = new ThreatManagerImpl(this.getContext());
        }
        return threatManager;
    }

    @Override
    public VSMTrustedThreatManager getTrustedThreatManager() {
        if (null == trustedThreatManager) {
            trustedThreatManager = new TrustedThreatManagerImpl(this.getContext());
        }
        return trustedThreatManager;
    }

    @Override
    public VSMUpdateManager getUpdateManager() {
        if (null == updateManager) {
            updateManager = new UpdateManagerImpl(this.getContext());
        }
        return updateManager;
    }

    @Override
    public VSMDebugger getVSMDebugger() {
        // Builds a new debugger on every call, unlike the cached managers.
        return new VSMDebuggerImpl(this.getContext());
    }

    /**
     * Steps run in a fixed order: report any load error, merge the two preference nodes, validate,
     * build and initialize the component, register it with the properties, record versions, then
     * call the parent's initialize last.
     */
    @Override
    public void initialize() {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Init vsm"); //$NON-NLS-1$
        }
        // If loadSdkConfig was never called, initError is null and this check passes; sdkConfig
        // then stays null and no init-builder holder is made.
        if (!TextUtils.isEmpty(initError)) {
            if (Tracer.isLoggable(TAG, Log.ERROR)) {
                Tracer.e(TAG, "Exception while loading configurations:" + initError);
            }
            throw new IllegalArgumentException(initError);
        }
        VSMPropertiesImpl helper = VSMPropertiesImpl.getInstance(this.getContext());

        Map<String, String> map = new HashMap<String, String>();
        Preferences prefs = Preferences.userRoot().node("com.zenrivio.vsm");
        // The map starts empty, so only keys from this node and the "feature" node reach
        // validation.
        copyPreferences(prefs, map);

        // The "feature" node is copied after "com.zenrivio.vsm". A key present in both ends up with
        // the "feature" value.
        prefs = Preferences.userRoot().node("feature");
        copyPreferences(prefs, map);
        // Validation runs before the component exists, so invalid values leave component
        // unassigned.
        this.validateConfig(this.getContext(), this, map);

        component = new VsmComponent(this.getContext(), sdkConfig);
        VsmComponent.InitBuilderHolder holder = null;

        // A holder is made only when an init builder was supplied; otherwise null is passed to
        // setCurrentHolder.
        if ((sdkConfig != null) && (sdkConfig.mSdkInitBuilder != null)) {
            holder = new VsmComponent.InitBuilderHolder(true);
            holder.setInitBuilder(sdkConfig.mSdkInitBuilder);
        }

        component.setCurrentHolder(holder);
        component.initialize();
        // The component is registered with the properties helper before the version strings are
        // written through that same helper.
        helper.setComponent(component);
        this.updateDatVersion();
        super.initialize();

    }

    @Override
    public boolean isEnabled() {
        return component.isEnabled();
    }

    /**
     * Returns true only for event 1, which is forwarded with its intent to
     * PackageBroadcastReceiver; every other event is logged and returns false so the caller can
     * treat it as unhandled.
     */
    @Override
    public boolean onHandleEvent(int event, Intent extension) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onHandleEvent: called with :" + event + ", ext:" + extension); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Event 1 is a package broadcast
        if (1 == event) {
            PackageBroadcastReceiver.notifyReceiver(this.getContext(), extension);
            return true;
        } else {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "onHandleEvent: called with :" + event + " not handled"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return false;
        }
    }

    /**
     * Inflater.Parent callback; no child items are kept.
     */
    @Override
    public void addItem(Object item) {
    }

    @Override
    public String getName() {
        // Fixed identifier that this component reports as its name.
        return "vsm.virus.scan";
    }

    @Override
    public void onFinishInflate() {
    }

    /**
     * Same as the full scan with a null strategy and a null ScanConfig.
     */
    @Override
    public ScanTask scan(ScanSource scanSource, ScanObserver observer) {
        return this.scan(scanSource, null, observer);
    }

    @Override
    public boolean sendTelemetry() {

        McsScanEngine engine = McsScanEngine.getInstance();
        // Returns false when there is no engine singleton; otherwise returns the engine's own
        // result.
        return (engine != null) ? engine.sendTelemetry() : false;
    }

    @Override
    public UpdateTask update(UpdateObserver observer) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Update: called"); //$NON-NLS-1$
        }
        // Starts an update with no proxy.
        return this.update(observer, null);
    }

    @Override
    public ScanTask scan(ScanSource scanSource, ScanStrategy strategy, ScanObserver observer) {
        return this.scan(scanSource, strategy, observer, null);
    }

    /**
     * Returns null, and starts nothing, when either the VirusScanManager singleton or its
     * "sdk:DeviceScanMgr" manager is missing. Otherwise it builds options, wraps the observer,
     * starts the scan and returns a DeviceScanTask.
     */
    @Override
    public ScanTask scan(ScanSource scanSource, ScanStrategy strategy, ScanObserver observer,
            ScanConfig scanConfig) {
        VirusScanManager mgr = VirusScanManager.getInstance(this.getContext());
        if (mgr == null) {
            if (Tracer.isLoggable(TAG, Log.WARN)) {
                Tracer.w(TAG, "Scan: Virus Mgr is null"); //$NON-NLS-1$
            }
            return null;
        }
        ScanEngine devMgr = (ScanEngine) mgr
                .getManager("sdk:DeviceScanMgr");
        if (devMgr == null) {
            if (Tracer.isLoggable(TAG, Log.WARN)) {
                Tracer.w(TAG, "Scan: Device scan Mgr is null"); //$NON-NLS-1$
            }
            return null;
        }
        ScanOptions config = buildScanConfig(scanSource, scanConfig);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Scan: Scan Config:" + config); //$NON-NLS-1$
        }

        String source = "DeviceScanManual";
        ScanEngine.ScanRequest request = ScanRequestFactory.createRequest(
                this.getContext(), source, config, config.isDownloadOnly(), strategy, 0L, null);

        DeviceScanObserverWrapper wrapper = new DeviceScanObserverWrapper(observer);
        // The wrapper is given its task only after startScan returns, because DeviceScanTask is
        // built from the ScanTask2 that startScan produces.
        ScanEngine.ScanTask2 task2 = devMgr.startScan(request, wrapper);
        DeviceScanTask ret = new DeviceScanTask(task2);
        wrapper.setScanTask(ret);

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Scan: returning task:" + ret); //$NON-NLS-1$
        }
        return ret;
    }

    @Override
    public UpdateTask update(UpdateObserver observer, UpdateProxy info) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Update: called with proxy:" + info); //$NON-NLS-1$
        }
        // The update starts inside this call; the returned task is the caller's handle to it.
        UpdateTaskImpl task = new UpdateTaskImpl(this.getContext(),
                2, this, observer);
        // The proxy is set before startUpdate so the started update uses it; a null proxy is
        // passed through unchanged.
        task.setProxy(info);
        task.startUpdate();
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Update: returning task:" + task); //$NON-NLS-1$
        }
        return task;
    }

    /**
     * The cloud-cache flag is copied only when a ScanConfig is given. A non-null source begins at
     * file index 0 and applyScanSource may replace it. For example, a combination of
     * ScanApplications(downloadedOnly=true) and ScanPath("") ends with app scanning on,
     * downloaded-only on and index 3.
     */
    private ScanOptions buildScanConfig(ScanSource scanSource, ScanConfig config) {
        ScanOptions scanConfig = new ScanOptions(this.getContext(), true);
        scanConfig.setPlaceholderFlag(true);

        if (config != null) {
            scanConfig.setUseCloudCache(config.useCloudCache());
        }

        if (scanSource != null) {
            scanConfig.setFileIndexValue(0);
            applyScanSource(scanSource, scanConfig);
        } else {
            // With no source, messages, apps and file index 3 are all requested together.
            scanConfig.setMessageScan(true).setScanApp(true)
                    .setFileIndexValue(3);
        }
        return scanConfig;
    }

}
