/*
 * Process-wide facade for the app privacy feature. It is a lazily created singleton that reads the
 * enabled flag from PrivacyConfigMgr and, while enabled, starts the full-scan, real-time, token,
 * reputation and cloud background services together. A static started flag, changed only under the
 * shared lock, gates most public calls. Before start or after stop, queries answer null, false or
 * -1, and commands do nothing. The instance listens for config changes, so toggling the status
 * preference starts or stops protection. Keep-app actions are stored in AppTrustManager and then
 * reported to the cloud scan history.
 */
package com.zenrivio.AppPrivacy.sdk;

import android.content.Context;

import com.zenrivio.AppPrivacy.cloudscan.BluetoothDeviceStore;
import com.zenrivio.AppPrivacy.cloudscan.FullScanExecutor;
import com.zenrivio.AppPrivacy.cloudscan.FullScanManager;
import com.zenrivio.AppPrivacy.cloudscan.LongListToken;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.config.PrivacyOssConfig;
import com.zenrivio.ap.managers.AppTrustManager;
import com.zenrivio.AppPrivacy.callback.PrivacyReputationListener;
import com.zenrivio.AppPrivacy.reputation.ReputationManager;
import com.zenrivio.cloudscan.mc20.ActionReport;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.LocalScanner;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.RiskyLib;
import com.zenrivio.cloudscan.mc20.ScanHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppPrivacyMgr implements PrivacyConfigChangedListener {
    /**
     * Static and shared with the singleton. It is true only between a startProtection that ran the
     * services and the next stopProtection.
     */
    private static boolean started = false;
    private static AppPrivacyMgr instance = null;
    /**
     * Guards creation of the instance and every change of started.
     */
    private static Object lock = new Object();

    private Context context = null;

    /**
     * Runs PrivacyConfigMgr.init before anything reads the config. It then registers this
     * instance, so status preference changes reach onConfigChanged.
     */
    private AppPrivacyMgr(Context context) {
        this.context = context.getApplicationContext();
        PrivacyConfigMgr.getInstance(this.context).init();
        PrivacyConfigMgr.getInstance(this.context).registerConfigChangedListener(this);
    }

    /**
     * Passes the reports unchanged to the cloud scan history. If CloudScanManager has no history,
     * nothing is sent.
     */
    private void sendActionReports(final List<ActionReport> actionReports) {
        ScanHistory hist = CloudScanManager.getInstance(this.context).getScanHistory();
        if (hist != null) {
            hist.reportActions(actionReports);
        }
    }

    /**
     * Turns each package name into an ActionReport with the same action and policy and sends them
     * as one batch. It returns quietly when protection is off or the list is null or empty, and
     * throws only for out-of-range values.
     */
    private void reportAppActions(final List<String> appList, int action, int policy) {
        if (false == started) {
            return;
        }

        if (null == appList || appList.size() <= 0) {
            return;
        }

        // Action must be 1..2 and policy 1..8. For example, action 3 or policy 0 throws
        // IllegalArgumentException, while keepApp's values of 1 and 1 pass. The empty-list check
        // runs first, so an empty list with bad values returns without throwing.
        if (1 > action  ||
                action > 2 ||
                policy < 1 ||
                policy > 8) {
            throw new IllegalArgumentException(" invalid source or action value !");
        }

        // A null history drops the whole batch without error.
        ScanHistory hist = CloudScanManager.getInstance(context).getScanHistory();
        if (hist != null) {
            List<ActionReport> actionReportList = new ArrayList<ActionReport>();
            Iterator<String> iter = appList.iterator();
            while(iter.hasNext()) {
                String pkg = iter.next();
                ActionReport r = new ActionReport();
                r.action = action;
                r.pkgName = pkg;
                r.policy = policy;

                actionReportList.add(r);
            }
            hist.reportActions(actionReportList);
        }
    }

    /**
     * Starts all five services only when the config says enabled and they are not already running,
     * so repeated calls do nothing. Returns the resulting started state, which stays false while
     * disabled.
     */
    private boolean startProtection() {
        synchronized(lock) {
            if (instance.isEnabled() && false == started) {
                FullScanManager.getInstance(context).start();
                BluetoothDeviceStore.getInstance(context).start();
                LongListToken.getInstance(context).start();
                ReputationManager.getInstance(context).start();
                CloudScanManager.getInstance(context).startBackground();

                started = true;
            }

            return started;
        }
    }

    /**
     * Stops the same five services startProtection starts and clears started. Calling it while
     * already stopped does nothing.
     */
    private void stopProtection() {
        synchronized (lock) {
            if (true == started) {
                FullScanManager.getInstance(context).stop();
                BluetoothDeviceStore.getInstance(context).stop();
                LongListToken.getInstance(context).stop();
                ReputationManager.getInstance(context).stop();
                CloudScanManager.getInstance(context).stopBackground();

                started = false;
            }
        }
    }

    /**
     * Creates the singleton on the first call and starts protection at once if it is enabled. A
     * null context returns null only while no instance exists. After that the argument is ignored,
     * and the first caller's application context stays in use.
     */
    public static AppPrivacyMgr getInstance(Context context) {
        synchronized(lock) {
            if (null == instance) {
                if (null == context) {
                    return null;
                }
                instance = new AppPrivacyMgr(context);

                if (instance.isEnabled()) {
                    instance.startProtection();
                }
            }

            return instance;
        }
    }


    /**
     * Every checkLocale overload is skipped before start. This one goes to the managers-package
     * AppPrivacyManager, while the other two go to the local scanner.
     */
    public void checkLocale() {
        if (false == started) {
            return;
        }

        com.zenrivio.ap.managers.AppPrivacyManager.getInstance(context).checkLocale();
    }
    public void checkLocale(String locale) {
        if (false == started) {
            return;
        }

        CloudScanManager.getInstance(context).getLocalScanner().checkLocale(locale, 2);
    }

    public void checkLocale(List<? extends BaseReputation> appRp) {
        if (false == started) {
            return;
        }

        CloudScanManager.getInstance(context).getLocalScanner().checkLocale(appRp);
    }

    public void cleanReputationData() {
        if(false == started) {
            return;
        }

        ReputationManager.getInstance(context).clearData();
    }

    public void disableCloudActionReport() {
        if (false == started) {
            return;
        }

        ScanHistory.getInstance(context).setActionReportEnabled(false);
    }

    public void disableCloudScanEnhance() {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).disableEnhanceScan();
    }

    public void enableCloudActionReport() {
        if (false == started) {
            return;
        }

        ScanHistory.getInstance(context).setActionReportEnabled(true);
    }

    public void enableCloudScanEnhance() {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).enableEnhanceScan();
    }

    /**
     * Returns null instead of starting a scan when protection is off; otherwise returns the
     * executor from PrivacyScanMgr.
     */
    public FullScanExecutor fullScan(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {

        return (false == started) ?
                null :
                PrivacyScanMgr.fullScan(context, scanType, listener);
    }

    /**
     * -1 marks protection not running, which keeps it distinct from a real count of zero.
     */
    public int getCount(int status) {

        int count = (false == started) ?
                -1 :
                ReputationManager.getInstance(context).getCount(status);

        return count;
    }

    public FullScanExecutor getFullScanExecutor(int scanType) {
        return (false == started) ?
                null :
                PrivacyScanMgr.getFullScanExecutor(context, scanType);
    }

    public Locale getLocale() {

        return (false == started) ?
                null :
                com.zenrivio.cloudscan.mc20.CloudScanClient.getInstance(context).getSession().getLocale();
    }

    /**
     * Checks isEnabled and isEndProtectionEnabled rather than started directly; the latter is
     * false whenever protection is not started. Collects the package names in the local scanner's
     * reputations, skipping null names and kept apps. Returns null, not an empty set, when
     * disabled, when there is no scanner or when there are no reputations. An empty set is still
     * possible if every app is kept.
     */
    public Set<String> getNotableApps() {
        Set<String> notableApps = null;

        if (false == isEnabled() ||
                false == isEndProtectionEnabled()) {
            return null;
        }

        LocalScanner localScanner = CloudScanManager.getInstance(context).getLocalScanner();
        if (null == localScanner) {
            return null;
        }

        List<PrivacyReputation> all = localScanner.getReputations(false);
        if (null == all || 0 == all.size()) {
            return null;
        }

        notableApps = new HashSet<String>();
        // Trusted apps are fetched once, before the loop. A null set excludes nothing.
        Set<String> keptApps = AppTrustManager.getInstance(context).getTrustedApps();
        for (PrivacyReputation rp : all) {
            if (null == rp.pkgName || (null != keptApps && keptApps.contains(rp.pkgName))) {
                continue;
            }

            notableApps.add(rp.pkgName);
        }

        return notableApps;
    }

    public List<PrivacyReputation> getNotableReputation(boolean scanCache) {
        return (false == started) ?
                null :
                ReputationManager.getInstance(context).getNotableReputation(scanCache);
    }

    public int getNotableReputationCount() {

        int count = (false == started) ?
                -1 :
                ReputationManager.getInstance(context).getNotableReputationCount();

        return count;
    }

    public PrivacyOssConfig getOssConfig() {
        return (false == started) ?
                null :
                PrivacyConfigMgr.getInstance(context).getOssConfig();
    }

    public PrivacyReputation getPrivacyReputation(String pkgName) {
        return (false == started) ?
                null :
                ReputationManager.getInstance(context).getPrivacyReputation(pkgName);
    }

    public List<PrivacyReputation> getPrivacyReputation(int status, boolean scanCache) {
        return (false == started) ?
                null :
                ReputationManager.getInstance(context).getPrivacyReputation(status, scanCache);
    }

    public int getRiskLevel() {

        int riskLevel =  (false == started) ?
                -1 :
                PrivacyConfigMgr.getInstance(context).getRiskLevel();

        return riskLevel;
    }

    public int getRiskyCount() {

        int count = (false == started) ?
                -1 :
                ReputationManager.getInstance(context).getRiskyCount();

        return count;
    }

    /**
     * Has no started check, so it queries the local scanner even while protection is stopped.
     */
    public List<RiskyLib> getRiskyLib(String pkg) {
        List<RiskyLib> libs = CloudScanManager.getInstance(context).getLocalScanner().getRiskyLibs(pkg);

        return libs;
    }

    public List<PrivacyReputation> getRiskyReputation(boolean scanCache) {
        return (false == started) ?
                null :
                ReputationManager.getInstance(context).getRiskyReputation(scanCache);
    }

    /**
     * Returns false when stopped or for a null package; otherwise AppTrustManager decides.
     */
    public boolean isAppKept(String pkg) {
        return (false == started) ?
                false :
                null == pkg ?
                        false :
                        AppTrustManager.getInstance(context).isTrusted(pkg);
    }

    /**
     * Reads the config directly, so it works whether or not protection is started.
     * startProtection, getInstance and setEnable all depend on it.
     */
    public boolean isEnabled() {
        return PrivacyConfigMgr.getInstance(context).isEnabled();
    }

    public boolean isEndProtectionEnabled() {
        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).isEndProtectionEnabled();
    }

    public boolean isOasEnabled() {
        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).isOasEnabled();
    }

    public boolean isUpgraded() {
        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).isUpgraded();
    }

    /**
     * Stores the package as kept. Only when AppTrustManager returns a non-negative row id does it
     * report action 1 with policy 1 and return true. A negative id returns false and sends no
     * report.
     */
    public boolean keepApp(String pkg) {

        if (false == started) {
            return false;
        }

        if (null == pkg) {
            return false;
        }

        long rowId = AppTrustManager.getInstance(context).addKeptApp(pkg, true);
        if (rowId < 0) {
            return false;
        }

        List<String> pkgList = new ArrayList<String>();
        pkgList.add(pkg);
        reportAppActions(pkgList, 1, 1);

        return true;
    }

    /**
     * Batch form: one insert call for the whole list, then one report batch with the same action
     * and policy. A negative result skips the report.
     */
    public boolean keepApp(List<String> appList) {

        if (false == started) {
            return false;
        }

        if (null == appList || appList.size() <= 0) {
            return false;
        }

        long rowId = AppTrustManager.getInstance(context).addKeptApps(appList, true);
        if (rowId < 0) {
            return false;
        }

        reportAppActions(appList, 1, 1);

        return true;
    }

    /**
     * Returns true only when protection and end protection are on, the package is not kept, and it
     * appears in the local scanner's reputation list. Example: with reputations for a and b and
     * with b kept, needBlock(a) is true, needBlock(b) is false and needBlock(c) is false.
     */
    public boolean needBlock(String pkgName) {
        boolean block = false;

        if (false == isEnabled() ||
                false == isEndProtectionEnabled()) {
            return block;
        }

        LocalScanner localScanner = CloudScanManager.getInstance(context).getLocalScanner();
        if (null == localScanner) {
            return block;
        }

        Set<String> kept = AppTrustManager.getInstance(context).getTrustedApps();
        if (null != kept && kept.contains(pkgName)) {
            return block;
        }

        List<PrivacyReputation> all = localScanner.getReputations(false);
        if (null == all || 0 == all.size()) {
            return block;
        }

        for (PrivacyReputation rp : all) {
            // The argument must be non-null by the time this loop runs. A reputation with a null
            // name simply does not match.
            if (pkgName.equals(rp.pkgName)) {
                block = true;
                break;
            }
        }

        return block;
    }

    /**
     * Reacts only to the apconfig_status key and ignores other preferences. startProtection and
     * stopProtection both check started, so a repeat call after setEnable has already acted does
     * nothing.
     */
    @Override
    public void onConfigChanged(String prefKey) {
        if (prefKey.equals("apconfig_status")) {
            if (isEnabled()) {
                startProtection();
            } else {
                stopProtection();
            }
        }
    }

    /**
     * Not gated by started, so config listeners can be added or removed while protection is off.
     */
    public boolean registerConfigChangedListener(PrivacyConfigChangedListener listener) {
        return PrivacyConfigMgr.getInstance(context).registerConfigChangedListener(listener);
    }


    /**
     * Routes type 1 to the on-demand set and type 2 to the scheduled set. Any other type,
     * including real-time 4, returns false, as does a stopped state.
     */
    public boolean registerFullScanListener(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {
        boolean rc = (false == started) ?
                false :
                (scanType == Constants.PRIVACY_SCAN_TYPE_ODS) ?
                        PrivacyScanMgr.registerOdsListener(context,listener) :
                        (scanType == Constants.PRIVACY_SCAN_TYPE_OSS) ?
                                PrivacyScanMgr.registerOssListener(context,listener) :
                                false;

        return rc;
    }

    public boolean registerOasListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        return (false == started) ?
                false :
                PrivacyScanMgr.registerOasListener(context, listener);
    }

    public boolean registerReputationChangedListener(PrivacyReputationListener listener) {
        return (false == started) ?
                false :
                ReputationManager.getInstance(context).registerListener(listener);
    }

    /**
     * Forwards the reports as given, without the range checks that reportAppActions applies.
     */
    public void reportDelAction(final List<ActionReport> actionReports) {
        if (false == started) {
            return;
        }

        sendActionReports(actionReports);
    }

    public void setActionServer(CloudScanManager.CloudServerInfo server) {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).setActionServer(server);
    }

    public void setAffId(String affId) {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).setCountry(affId);
    }

    /**
     * Writes the flag and starts or stops services only when it differs from the stored value.
     * Always returns true, even when nothing changed.
     */
    public boolean setEnable(boolean enable) {
        if (enable != isEnabled()) {
            PrivacyConfigMgr.getInstance(context).setEnable(enable);
            if (enable) {
                startProtection();
            } else {
                stopProtection();
            }
        }
        return true;
    }

    public void setLocale(Locale locale) {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).setLocale(locale);
    }

    public boolean setOasEnable(boolean enable) {
        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).setOasEnable(enable);
    }

    /**
     * When stopped, returns false and stores nothing.
     */
    public boolean setOssConfig(PrivacyOssConfig ossConfig) {
        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).setOssConfig(ossConfig);
    }


    public boolean setRiskLevel(int level) {

        return (false == started) ?
                false :
                PrivacyConfigMgr.getInstance(context).setRiskLevel(level);
    }

    public void setScanServer(CloudScanManager.CloudServerInfo server) {
        if (false == started) {
            return;
        }

        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).setScanServer(server);
    }

    public void setUpgraded(boolean upgraded) {
        if (false == started) {
            return;
        }

        PrivacyConfigMgr.getInstance(context).setUpgraded(upgraded);
    }

    public boolean unregisterConfigChangedListener(PrivacyConfigChangedListener listener) {
        return PrivacyConfigMgr.getInstance(context).unregisterConfigChangedListener(listener);
    }


    /**
     * Uses the same type routing as registerFullScanListener, so an unknown type or a stopped
     * state returns false.
     */
    public boolean unregisterFullScanListener(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {
        boolean rc = (false == started) ?
                 false :
                 (scanType == Constants.PRIVACY_SCAN_TYPE_ODS) ?
                         PrivacyScanMgr.unregisterOdsListener(context,listener) :
                         (scanType == Constants.PRIVACY_SCAN_TYPE_OSS) ?
                                 PrivacyScanMgr.unregisterOssListener(context,listener) :
                                 false;

        return rc;
    }

    public boolean unregisterOasListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        return (false == started) ?
                false :
                PrivacyScanMgr.unregisterOasListener(context, listener);
    }

    public boolean unregisterReputationChangedListener(PrivacyReputationListener listener) {
        return (false == started) ?
                false :
                ReputationManager.getInstance(context).unregisterListener(listener);
    }

}
