/*
 * Builds the dashboard entry for the device security scan: a bold title plus a summary line with a
 * colored threat count and, where it fits, the last scan date. While the fragment is started it
 * listens to the threat manager and the device scan manager fetched from SdkManager. Config flag
 * changes, scan start, progress and completion, and threat addition or removal each end in
 * updateSummary on the UI thread. updateSummary recomputes scan state and threat count into static
 * fields shared by every instance, then sets title and summary. Tapping the entry sends an
 * unregistered user to activation when the feature is off.
 */
package com.zenrivio.vsm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.utils.ScanStateHelper;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.DeviceScanListener;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanSession;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.ThreatManager.ThreatEventListener;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public class VSMSecurityReportFragment extends SecurityReportEntryFragment implements ThreatEventListener {
    /**
     * Static, so every instance shares it. It keeps its previous value whenever the threat manager
     * is unavailable.
     */
    protected static int threatCount;
    /**
     * Starts at -1, which the status switch maps to the never-scanned text. Each refresh
     * overwrites it with the current ScanStateHelper state.
     */
    protected static int scanStatus = -1;
    
    protected String statusText = "";
    protected String threatsHtml = "";
    protected String lastScanDate = "";
    private ThreatManager threatMgr = null;
    /**
     * Used only to post refresh requests from onStart and the threat callbacks. scheduleUiUpdate
     * then hops to the UI thread itself.
     */
    protected final Handler uiHandler = BackgroundExecutor.getHandler();
    private DeviceScanManager deviceScanMgr = null;
    
    protected final Observer<Boolean> configObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            // The flag value is unused. Any change triggers a full summary refresh.
            Boolean newValue = (Boolean) o;
            handleChange(newValue);
        }
        
        public void handleChange(Boolean newValue) {
            scheduleUiUpdate();
        }
    };
    
    /**
     * Only start, progress and completion cause a refresh. Per-object events would refresh far too
     * often and add nothing to a count-based summary.
     */
    DeviceScanListener scanListener = new DeviceScanListener() {
        @Override
        public void onStarted(ScanSession scanSession) {
            notifyUiUpdate(); 
        }

        @Override
        public void onCompleted(ScanSession scanSession) {
            notifyUiUpdate(); 
        }

        @Override
        public void onScanning(ScanSession scanSession, ScanObj sobj) {
            // Nothing to do
        }
        
        @Override
        public void onResult(ScanSession scanSession, ScanResult ftd) {
            // Nothing to do
        }

        @Override
        public void onProgress(ScanSession scanSession, int progress, java.util.List<ScanResult> ftds) {
            notifyUiUpdate(); 
        }

        @Override
        public void onScanned(ScanSession scanSession, ScanObj sobj, int subThreatCount) {
            // Nothing to do
        }
    };
    
    /**
     * One shared runnable is posted for every refresh trigger.
     */
    protected final Runnable updateUiRunnable = new Runnable() {
        public void run() {
            updateSummary();
        };
    };
    
    /**
     * Skips the refresh when the fragment is detached or the feature is disabled. This avoids
     * touching views without an activity.
     */
    private void notifyUiUpdate() {
        Activity activity = getActivity();
        if(activity == null || !isFeatureEnable())
            return; 
        
        activity.runOnUiThread(updateUiRunnable); 
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 1);
        registerConfigListener();
    }
    
    
    /**
     * The application context serves only as an attached check. The observer is bound to this
     * fragment as its lifecycle owner.
     */
    protected void registerConfigListener() {
        Context context = (getActivity() == null ? null : getActivity().getApplicationContext());
        if(context == null) {
            return;
        }
        
        ConfigFlags.getInstance().observe(this, configObserver);
    }
    
    /**
     * Must run before the fragment goes away, or configObserver keeps a reference to it.
     */
    protected void unregisterConfigListener() {
        Context context = (getActivity() == null ? null : getActivity().getApplicationContext());
        if(context == null) {
            return;
        }
        
        ConfigFlags.getInstance().removeObserver(configObserver);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        
        Context context = (getActivity()== null ? null :  getActivity().getApplicationContext()); 
        // The context may be null here if the fragment is not attached. Each manager is registered
        // only when SdkManager returns it.
        threatMgr = (ThreatManager)SdkManager.getInstance(context).getManager("sdk:ThreatMgr");
        if(threatMgr != null) {
            threatMgr.registerThreatListener(this);
        }
        deviceScanMgr = (DeviceScanManager)SdkManager.getInstance(context).getManager("sdk:DeviceScanMgr");
        if(deviceScanMgr != null) {
            deviceScanMgr.registerScanListener(scanListener);
        }
        
        // refresh the summary through the handler
        uiHandler.post(new Runnable() { 
            // Posting defers the first refresh until after onStart returns, so the entry is filled
            // in when it becomes visible.
            public void run() { 
                scheduleUiUpdate();
            }
        });
        

        // report about "this" feature here
        if(context != null) {                 
            // Screen reporting is skipped when there is no context.
            reportScanScreen(context);
        }
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Undoes the onStart registrations, so listeners are active only between onStart and
        // onStop.
        if (threatMgr != null) {
            threatMgr.unregisterThreatListener(this);
        }
        if(deviceScanMgr != null) {
            deviceScanMgr.unregisterScanListener(scanListener);
        }
    }
    
    @Override
    public void onDestroy() {
        // stop listening
        unregisterConfigListener();
        super.onDestroy();
    }
    

    protected void scheduleUiUpdate() {
        Activity activity = getActivity();
        if (activity == null || !isFeatureEnable())
            return;

        activity.runOnUiThread(updateUiRunnable);
    }

    protected String getScanStatusText(Context ctx) {
        // With a stored state, the mapping is: 1 to scan in progress, 0 to update in progress, 2
        // to canceled, 3 to completed, and -1 to never scanned. Any other value returns null.
        scanStatus = ScanStateHelper.getInstance(ctx).getScanState();
        
        String strStatus = null;
        
        if(ScanStateHelper.getInstance(ctx).hasScanState()) {
            switch (scanStatus) {
                case 1:
                    strStatus = ctx.getString(R.string.vsm_str_init_scan_in_progress);
                    break;
                case 0:
                    strStatus = ctx.getString(R.string.vsm_str_init_update_in_progress);
                    break;
                case 2:
                    strStatus = ctx.getString(R.string.vsm_str_scan_status_canceled);
                    break;
                case 3:
                    strStatus = ctx.getString(R.string.vsm_report_str_scan_ompleted);
                    break;
                case -1:
                    strStatus = ctx.getString(R.string.vsm_str_scan_status_never_safe);
                    break;
            }
            
        } else {
            //no scan state, so check whether a scan was ever completed
            String strLastScanDate = ConfigStore.getInstance(ctx).getValue("SCAN", "LastScanDate");
            // An empty LastScanDate means no scan has ever completed. A scheduled initial scan
            // then counts as in progress.
            if (TextUtils.isEmpty(strLastScanDate)) {
                //this will happen if scan was never completed on this device
                if(ScanLauncher.isInitialScanScheduled(ctx)){
                    strStatus = ctx.getString(R.string.vsm_str_init_scan_in_progress);
                }else{
                    strStatus = ctx.getString(R.string.vsm_str_scan_status_never_safe);
                }
            } else {
                //otherwise report the scan as completed
                strStatus = ctx.getString(R.string.vsm_report_str_scan_ompleted);
            }
        }
        
        return strStatus;
    }
    
    protected String getThreatsHtml(Context ctx) {
        String strThreatsFound = null;
        int txtColorRes = R.color.text_safe;
        scanStatus = ScanStateHelper.getInstance(ctx).getScanState();

        ThreatManager threatMgr = (ThreatManager) SdkManager.getInstance(ctx).getManager("sdk:ThreatMgr");
        if (threatMgr != null) {
            threatCount = threatMgr.getThreatCount();
        }
        
        // Example: 0 threats with state 3, or with no state, gives the green "no threats found"
        // text. 0 threats with state 1 gives an empty string. 5 threats gives the risk color with
        // "5" filled into the plural string.
        switch (threatCount) {
        case 0:
            if (scanStatus == 3 || 
                !ScanStateHelper.getInstance(ctx).hasScanState()) {
                txtColorRes = R.color.text_safe;
                strThreatsFound = ctx.getString(R.string.vsm_str_no_threats_found);
            } else {
                strThreatsFound = "";
            }
            break;
        case 1:
            txtColorRes = R.color.text_risk;
            strThreatsFound=ctx.getString(R.string.vsm_str_1_threat_found);
            break;
        default:
            txtColorRes = R.color.text_risk;
            strThreatsFound = ctx.getString(R.string.vsm_str_threats_found,Integer.toString(threatCount));
        }
        if (null != strThreatsFound && strThreatsFound.length() > 0) {
            // Masking with 0xffffff drops the alpha byte so the color fits six hex digits. For
            // example, 0xFF2E7D32 becomes "#2E7D32".
            strThreatsFound = String.format("<font color=\"#%06X\">%s</font>", ctx.getResources().getColor(txtColorRes) & 0xffffff, strThreatsFound);
        }
        
        
        return strThreatsFound;
    }

    protected String getLastScanDate(Context ctx) {
        // A stored time of 0 means no scan was recorded, so no date is shown.
        long lastScanDate =SettingsStore.getInstance(ctx).getLastScanTime();
        if(0==lastScanDate){
            return "";
        }
        return DateFormatUtils.formatDate(ctx,lastScanDate);
    }
    
    protected void updateSummary() {
        final Context context = getActivity();
        if (context == null)
            return;
        
        // These two reads are repeated inside getScanStatusText and getThreatsHtml, so the static
        // fields end with those helpers' values.
        scanStatus = ScanStateHelper.getInstance(context).getScanState();
        
        ThreatManager threatMgr = (ThreatManager)SdkManager.getInstance(context).getManager("sdk:ThreatMgr");
        if(threatMgr != null) {
            threatCount = threatMgr.getThreatCount();
        }
        statusText = getScanStatusText(context);
        threatsHtml = getThreatsHtml(context);
        lastScanDate = getLastScanDate(context);

        setTitleBold(Html.fromHtml(getResources().getString(
                R.string.vsm_scan_title)));

        if (threatsHtml != null) {
            // An empty string means zero threats without a completed scan. It is replaced with the
            // never-completed text.
            if(threatsHtml.length() == 0){
                threatsHtml = getResources().getString(R.string.vsm_never_completed);
                setSummary(threatsHtml);
            } else {
                Logger.debug("VSMSec", "mHtmlThreatsString " + threatsHtml);
                // The no-threats text is shown alone, with no date appended.
                if(threatsHtml.contains(getResources().getString(R.string.vsm_str_no_threats_found))){
                    setSummary(Html.fromHtml(threatsHtml));
                } else {
                    //if lastScanDate contains Today or is empty then no need to prefix On
                    if(lastScanDate.contains("Today") || lastScanDate.length() == 0){
                        // For example, "Today 10:15" is appended directly, while a plain date gets
                        // "on" before it.
                        setSummary(Html.fromHtml(threatsHtml + " " + lastScanDate));
                    } else {
                        setSummary(Html.fromHtml(threatsHtml + " " + "on" + " " + lastScanDate));
                    }
                }
            }
        }
    }

    @Override
    public void onThreatAdded(Threat threat) {
        // Adding or removing a threat changes the count, so the summary is rebuilt.
        uiHandler.post(new Runnable() { 
            public void run() { 
                scheduleUiUpdate();
            }
        });
    }

    @Override
    public void onThreatRemoved(Threat threat) {
        uiHandler.post(new Runnable() { 
            public void run() { 
                scheduleUiUpdate();
            }
        });
    }

    /**
     * A changed threat leaves the count unchanged, so no refresh is done.
     */
    @Override    
    public void onThreatChanged(Threat threat, Threat threat1) {
    }
    
    @Override
    public java.util.List<String> getMonitoredTypes() {
        return null;
    }
    
    
    private void reportScanScreen(Context context) {
        // Records a view of the scan report screen under the "Security" category.
        ReportFactory.reportScreen(context, "Security Scan - Scan Report", "Security", null, true, null);
        Logger.debug("REPORT", new StringBuilder().append("reportScreenScanReport").toString());
    }
  
    @Override
    public boolean takeAction() {
        // Activation is only offered when the feature is disabled and the "user_registered"
        // preference is false. The extras tell the activation flow which action to open
        // afterwards.
        if(!isFeatureEnable() && !PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            Bundle extras = new Bundle();
            extras.putString("action_after_activation", "mcafee.intent.action.main.av");
            mAttrExtras = extras;
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        } else {
            super.takeAction();
        }
        // Returns true in both branches, marking the tap as handled.
        return true;
    }

}
