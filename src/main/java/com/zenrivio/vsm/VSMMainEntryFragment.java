/*
 * Shows the virus-scan entry on the main screen as a status tile with a title, an HTML summary and
 * a risk level. onStart() registers for threat events and config changes and builds the texts;
 * onStop() unregisters. Threat events post a summary refresh to a shared background handler, which
 * rebuilds the summary off the UI thread and then redraws on the UI thread. Protection switch
 * changes rebuild the protection line directly. refreshView() combines threat count, protection
 * state and scan state into the displayed risk level.
 */
package com.zenrivio.vsm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.VsmStateManager;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public class VSMMainEntryFragment extends StatusFeatureFragment implements
            ConfigStore.ConfigListener, ThreatManager.ThreatEventListener {
    private int threatCount = 0;
    private boolean protectionOn = false;
    private String titleText = "";
    /**
     * Volatile because updateThreatSummary() writes it on the background handler while
     * refreshView() reads it on the UI thread.
     */
    private volatile String summaryText = "";
    private String statusText = "";
    /**
     * Static, so the last read scan state is shared by all instances of this fragment.
     */
    private static int scanStatus;
    private ThreatManager threatManager = null;
    /**
     * Threat and scan events are handled on this shared background handler, not on the UI thread.
     */
    private final Handler handler = BackgroundWorker.getSharedHandler();

    @Override
    protected void onInitializeAttributes(
            final Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context
                .getString(R.string.feature_vsm_mainpage);
        mAttrIcon = R.drawable.ic_scan_watermark;
        mAttrFragmentClass = "com.zenrivio.main.MainFragment";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched once per activity creation; null means no threat manager is available, and then
        // the threat count is shown as 0.
        threatManager = (ThreatManager) SdkManager
                .getInstance(getActivity()).getManager(
                        "sdk:ThreatMgr");
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracer.info("VSMMainEntryFragment", "onStart.");

        // Listeners are registered in onStart() and removed in onStop(), so no events reach the
        // fragment while it is stopped.
        if (threatManager != null) {
            threatManager.registerListener(this);
        }
        final Activity activity = getActivity();
        if (activity != null) {
            ConfigStore
                    .getInstance(activity).registerListener(this);
            // Reads the scan state first so the summary and status below use the current value.
            scanStatus = VsmStateManager.getInstance(getActivity()).getScanState();
            updateThreatSummary(activity);
            updateProtectionStatus(activity);
            refreshView();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The click is reported only when reporting is enabled; the label records the tile colour
        // at the time of the click.
        ReportSession mReport = new ReportSessionImpl(getContext());
        if (mReport.isEnabled()) {
            Report reportEvent = ReportFactory.createReport("event");
            // event
            reportEvent.putField("event", "application_menu_security");
            // category
            reportEvent.putField("category", "Application");  
            // action
            reportEvent.putField("action", "Menu - Security");
            // feature
            reportEvent.putField("feature", "General");
            // screen
            reportEvent.putField("screen", "Application - Main Screen");
            // interactive - user interaction with button click.
            reportEvent.putField("interactive", "true");
            // userinitiated 
            reportEvent.putField("userInitiated", "true");
            // event label 1
           
            RiskLevel status = getStatus();
            // Safe is reported as Green, Risk as Red and Reminding as Orange; any other level,
            // such as Info, gets no label.
            if (status == RiskLevel.Safe) {
                reportEvent.putField("Event.Label.1", "Green");
            } else if (status == RiskLevel.Risk) {
                reportEvent.putField("Event.Label.1", "Red");
            } else if (status == RiskLevel.Reminding) {
                reportEvent.putField("Event.Label.1", "Orange");
            }
            mReport.send(reportEvent);
        }
       
    }

    /**
     * Always returns true. When the feature is disabled, a registered user is sent to the disabled
     * action, and an unregistered one to phone activation with extras naming the action to open
     * afterwards.
     */
    @Override
    public boolean takeAction() {
        if (isFeatureEnable()) {
            super.takeAction();
            return true;
        }
        
        if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            startActivity(mAttrDisabledAction);
        } else {
            Bundle args = new Bundle();
            args.putString("action_after_activation",
                    "mcafee.intent.action.main.vsm");
            mAttrExtras = args;
            String url = QuaveVexIntents.ACTIVATE_PHONE.toString();
            startActivity(url);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (threatManager != null) {
            threatManager.unregisterListener(this);
        }
        final Activity activity = getActivity();
        if (activity != null) {
            ConfigStore
                    .getInstance(activity).unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshView();
    }

    /**
     * Rebuilds both texts and redraws whenever the feature is enabled or disabled.
     */
    @Override
    protected void onEnabledChanged(final boolean enabled) {
        super.onEnabledChanged(enabled);
        updateThreatSummary(getActivity());
        updateProtectionStatus(getActivity());
        refreshView();
    }

    /**
     * The title is set even when the feature is disabled; the protection line and protectionOn
     * change only when it is enabled.
     */
    private void updateProtectionStatus(final Activity activity) {
        if (activity == null)
            return;

        titleText = activity.getString(R.string.securityscan_string);

        if (!isFeatureEnable())
            return;

        String value = ConfigStore.getInstance(activity)
                .getValue("SETTINGS", "OasSwitch");
        // TextUtils.isEmpty covers null and "", and Boolean.valueOf accepts "true" in any case;
        // anything else counts as off.
        protectionOn = !TextUtils.isEmpty(value) && Boolean.valueOf(value);

        int stateId = R.string.state_on;
        int colorId = R.color.text_safe;
        boolean att = !TextUtils.isEmpty(value = ConfigStore.getInstance(activity)
                                    .getValue("SETTINGS",
                                                "OasSwitch"))
                                                && Boolean.valueOf(value);
        boolean mal = !TextUtils.isEmpty(value = ConfigStore.getInstance(activity)
                                    .getValue("SETTINGS",
                                               "OssSwitch"))
                                               && Boolean.valueOf(value);
        boolean sdc = !TextUtils.isEmpty(value = ConfigStore.getInstance(activity)
                                    .getValue("SETTINGS",
                                                "OsuSwitch"))
                                                && Boolean.valueOf(value);

        // Example: OasSwitch true, OssSwitch true, OsuSwitch false gives the limited state with
        // the reminder colour and protectionOn false; only all three true gives on.
        if (att && mal && sdc) {
            stateId = R.string.state_on;
            colorId = R.color.text_safe;
            protectionOn = true;
        } else if (!att && !mal && !sdc) {
            stateId = R.string.state_off;
            colorId = R.color.text_reminder;
            protectionOn = false;
        } else {
            stateId = R.string.vsm_state_limited;
            colorId = R.color.text_reminder;
            protectionOn = false;
        }
        // The mask drops the alpha byte so the colour fits the six-digit %06X format; for example
        // 0xFF00AA00 becomes "00AA00".
        int color = activity.getResources().getColor(colorId);
        statusText = String.format(
                                    "<font>%s</font><font color=\"#%06X\">%s</font>",
                                    activity
                                                .getString(R.string.vsm_auto_scan_status),
                                    color & 0x00ffffff,
                                    activity.getString(stateId));
    }
    
    /**
     * Builds up to two HTML lines: a scan-state line and a threat-count line; either is left out
     * when it has no message.
     */
    private void updateThreatSummary(final Activity activity) {
        if (activity == null)
            return;

        if (!isFeatureEnable())
            return;

        int color;
        int colorId = R.color.text_risk;
        String message = null;
        String summary = "";
        scanStatus = VsmStateManager.getInstance(activity).getScanState();

        // States 0 to 2 and -1 add a line in the normal colour; state 3 adds none here but lets
        // the no-threats line appear below; any other value adds no line.
        switch (scanStatus) {
            case -1: // SCANSTATUS_NEVER_SAFE
                colorId = R.color.text_normal;
                message = activity.getString(R.string.vsm_str_scan_status_never_safe);
                break;
            case 0: // SCANSTATUS_INITIAL_UPDATE
                colorId = R.color.text_normal;
                message = activity.getString(R.string.vsm_str_init_update_in_progress);
                break;
            case 1: // SCANSTATUS_IN_PROGRESS
                colorId = R.color.text_normal;
                message = activity.getString(R.string.vsm_str_init_scan_in_progress_apps);
                break;
            case 2: // SCANSTATUS_CANCELED
                colorId = R.color.text_normal;
                message = activity.getString(R.string.vsm_str_scan_status_canceled);
                break;
            case 3: // SCANSTATUS_FINISHED
                colorId = R.color.text_safe;
                break;
        }

        if (message != null) {
            color = activity.getResources().getColor(colorId);
            summary += String.format(
                                        "<font color=\"#%06X\">%s</font><br/>", color & 0x00ffffff,
                                        message);
        }

        // Count threats
        if (threatManager != null) {
            threatCount = threatManager.getThreatCount();
        } else {
            threatCount = 0;
        }

        // One threat uses the singular string; any other non-zero count uses the plural string
        // with the number; zero threats give "no threats found" only after a finished scan (state
        // 3).
        message = null;
        colorId = R.color.text_risk;
        if (threatCount == 1) {
            message = activity.getString(R.string.vsm_str_1_threat_found);
        } else if (threatCount != 0) {
            message = activity.getString(
                                        R.string.vsm_str_threats_found, Integer.toString(threatCount));
        } else if (scanStatus == 3) {
            colorId = R.color.text_safe;
            message = activity.getString(R.string.vsm_str_no_threats_found);
        }

        if (message != null) {
            color = activity.getResources().getColor(colorId);
            summary += String.format(
                                        "<font color=\"#%06X\">%s</font><br/>", color & 0x00ffffff,
                                        message);
        }
        summaryText = summary;
    }

    /**
     * When the tile is selected the protection line is replaced by a non-breaking space; the
     * summary and status change only while the feature is enabled.
     */
    private void refreshView() {
        Activity activity = getActivity();

        if (activity == null)
            return;

        setTitle(Html.fromHtml(titleText));
        if (isFeatureEnable()) {
            if (isSelected()) {
                setSummary(Html.fromHtml(summaryText + "<font>&nbsp;</font>"));
            } else {
                setSummary(Html.fromHtml(summaryText + statusText));
            }

            // Priority order: any threat gives Risk; else protection not fully on gives Reminding;
            // else a finished scan gives Safe; otherwise Info. Example: 0 threats, all switches
            // on, scan state 1 gives Info.
            setStatus((threatCount != 0) ? (RiskLevel.Risk)
                    : (!protectionOn ? (RiskLevel.Reminding) 
                            : (scanStatus == 3 ? (RiskLevel.Safe) : 
                                (RiskLevel.Info))));
        }
    }

    /**
     * Runs on the background handler: it rebuilds the summary there and then posts the redraw to
     * the UI thread, because views may only be touched on that thread.
     */
    private final Runnable updateSummary = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                updateThreatSummary(activity);
                activity.runOnUiThread(refreshView);
            }
        }
    };

    private final Runnable refreshView = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    /**
     * Both additions and removals change the count, so both post the same summary refresh.
     */
    @Override
    public void onThreatAdded(final Threat threat) {
        handler.post(updateSummary);
    }

    @Override
    public void onThreatRemoved(final Threat threat) {
        handler.post(updateSummary);
    }

    @Override
    public void onThreatChanged(
            final Threat threat, final Threat threat2) {
        // NOT USED
    }

    @Override
    public void onSettingChanged(final String key, final String value) {
        // The three protection switches change the protection line, the end of a scan the
        // threat summary.
        if (key.equals("OasSwitch")
                || key.equals("OssSwitch")
                || key.equals("OsuSwitch")) {
            Activity activity = getActivity();
            if (activity != null) {
                updateProtectionStatus(activity);
                activity.runOnUiThread(refreshView);
            }
        } else if ("LastScanState".equals(key)) {
            // the end of a scan, kept after its threats are reported, changes the status line
            handler.post(updateSummary);
        }
    }

    @Override
    public List<String> getWatchedSettings() {
        return null;
    }
}
