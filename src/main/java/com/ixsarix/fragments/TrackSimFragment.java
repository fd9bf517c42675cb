/*
 * Shows a SIM-tracking entry, but only when an SDK restriction passes, the config marks the
 * feature available and SMS consent is required. Its summary reports the stored on or off state
 * from DataStorage. A tap opens a confirmation dialog whose positive button flips that stored flag
 * and refreshes the summary. A preference listener is registered in onResume and removed in
 * onPause, and it reruns the visibility check when the SMS approval key changes. onClick records
 * the SEND_SMS grant before delegating, so takeAction can use it.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.SdkVersionRestriction;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.utils.CommonPhoneUtils;

public class TrackSimFragment extends FeatureFragment {

    /**
     * Set on each click in onClick and read in takeAction. True means SEND_SMS was not granted at
     * the moment of the tap.
     */
    private boolean smsPermissionDenied = false;
    /**
     * A single instance is kept so that onPause unregisters the same object that onResume
     * registered. A fresh instance would leave the first one registered.
     */
    private SmsApprovalListener smsApprovalListener = new SmsApprovalListener();

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_track_sim);
        mAttrIcon = R.drawable.tracksim;
        mAttrDisabledIcon = R.drawable.tracksim_disabled;
        mAttrTitle = context.getText(R.string.ws_track_sim);
        // Starts as the inverse of the stored enabled flag. updateSummary later overwrites it
        // from the SEND_SMS grant.
        mConfigFeaturePermission = !DataStorage.getInstance(context).isTrackSimEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so preference changes made
        // while paused are picked up by the updateVisibility call that follows.
        getActivity().getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(smsApprovalListener);
        // Runs on every resume, so permission or config changes made elsewhere show when the
        // screen returns.
        updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(smsApprovalListener);
    }

    private void updateVisibility() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConfigManager cm = ConfigManager.getInstance(activity);
            // All three checks must pass or the entry is hidden. The summary is refreshed before
            // the entry is made visible, so it never shows with stale text.
            if (SdkVersionRestriction.create(0, true).isSatisfied(activity)
                    && cm.isTrackSimAvailable()
                    && cm.getBoolConfig(ConfigManager.Configuration.REQUIRE_SMS_CONSENT)) {
                updateSummary(activity);
                setVisibility(View.VISIBLE);

            } else {
                setVisibility(View.GONE);
            }
        }
    }

    private void updateSummary(Activity activity) {
        View view = getView();
        // Before the view exists nothing is updated, including mConfigFeaturePermission, which
        // keeps its earlier value.
        if (view == null) {
            return;
        }

        TextView summary = view.findViewById(R.id.summary);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        // When the feature is disabled the summary text, icon and visibility are left untouched.
        if (isFeatureEnable()) {
            int colorID = R.color.text_safe;
            int stateID = R.string.state_on;
            int iconID = R.drawable.ic_safe;

            // The defaults describe the on state. They are swapped for the reminder colour, off
            // text and reminder icon only when the stored flag is false.
            if (!DataStorage.getInstance(activity).isTrackSimEnabled()) {
                colorID = R.color.text_reminder;
                stateID = R.string.state_off;
                iconID = R.drawable.ic_reminder;
            }
            // Masking with 0xFFFFFF drops the alpha byte and %06X zero-pads to six hex digits, so
            // a colour of 0xFF00A000 becomes "#00A000" in the font tag.
            summary.setText(Html.fromHtml(String.format(
                    "<font>%s</font><font color=\"#%06X\">%s  </font>",
                    activity.getString(R.string.ws_dp_state_track_sim_prefix),
                    (0xFFFFFF &
                    activity.getResources().getColor(colorID)),
                    activity.getString(stateID))));
            CommonPhoneUtils.setCompoundDrawablesRes(
                    summary, iconID, 0, 0, 0);
            // The summary is shown only when SEND_SMS is granted, and mConfigFeaturePermission is
            // set to the inverse of that grant, replacing the initial value derived from the
            // stored flag.
            if (PermissionUtils.hasPermission(activity, android.Manifest.permission.SEND_SMS)) {
                summary.setVisibility(View.VISIBLE);
                this.mConfigFeaturePermission = false;
            } else {
                summary.setVisibility(View.GONE);
                this.mConfigFeaturePermission = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Captured before super.onClick so the value reflects the state at tap time.
        smsPermissionDenied = !PermissionUtils.hasPermission(getActivity(),
                android.Manifest.permission.SEND_SMS);
        super.onClick(v);
    }

    @Override
    public boolean takeAction() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (isFeatureEnable()) {

            // With SEND_SMS missing at tap time and tracking already enabled, the tap is consumed
            // with no dialog and no report.
            if (smsPermissionDenied && DataStorage.getInstance(getActivity()).isTrackSimEnabled()) {
                return true;
            }
            // Without SEND_SMS no dialog or screen report happens, yet the method still returns
            // true.
            if (PermissionUtils.hasPermission(activity,
                    android.Manifest.permission.SEND_SMS)) {
                showDialog(1);
                reportAction("screen");
            }
        } else {
            return super.takeAction();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;
        // Only id 1, the id used by showDialog and removeDialog here, builds a dialog. Any other
        // id returns null and skips the cancel settings.
        if (1 == id) {
            dlg = createActivationDialog();
        }

        if (dlg != null) {
            // Back press and outside taps cannot close it, so only the two buttons end the dialog.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
        }

        return dlg;
    }

    private Dialog createActivationDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity);
        builder.setStyle(0);
        builder.setTitle(activity.getString(R.string.ws_track_sim));
        builder.setNegativeButton(R.string.ws_cancel,
                1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(1);
                    }
                });
        // The label is chosen from the stored flag when the dialog is built, while the click
        // handler re-reads the flag at click time.
        builder.setPositiveButton(DataStorage.getInstance(activity).isTrackSimEnabled() ? R.string.ws_deactivate
                        : R.string.ws_activate,
                0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(1);

                            // Toggles the stored flag. Only activation sends the "event" report;
                            // deactivation sends nothing.
                            if (DataStorage.getInstance(activity).isTrackSimEnabled()) {
                                DataStorage.getInstance(activity).setTrackSimEnabled(false);
                            } else {
                                DataStorage.getInstance(activity).setTrackSimEnabled(true);
                                reportAction("event");
                            }
                        // Refreshes the entry so the on or off state matches the new flag right
                        // after the dialog closes.
                        updateSummary(activity);

                    }
                });

        // Content
        builder.setStyle(0);

        final View view = LayoutInflater.from(activity).inflate(
                R.layout.track_sim_view_relative,
                null);
        builder.setView(view);
        TextView desc = view.findViewById(R.id.desc);
        // Restricted mode gets its own description string. The warning text below is the same in
        // both modes.
        if(DataStorageInitializer.isRestrictedMode(activity)) {

            desc.setText(R.string.ws_tracksim_activate_restrict_desc);

        }else {
            desc.setText(R.string.ws_tracksim_activate_desc);

        }
        TextView warning = view.findViewById(R.id.warning);
        warning.setText(R.string.ws_tracksim_activate_warning);

        return builder.create();
    }

    /**
     * Accepts "event" or "screen". Any other value, a missing activity or a disabled session sends
     * nothing.
     */
    private void reportAction(String type) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A new session is built on every call, and its enabled state is checked before any report
        // is created.
        ReportSession rs = new ReportSessionImpl(activity);
        if (rs.isEnabled()) {
            if ("event".equals(type)) {
                Report info = ReportFactory.createReport("event");
                info.putField("event",
                        "find_device_track_SIM_activate");
                info.putField("category", "Find Device");
                info.putField("action", "Activate Track SIM");
                info.putField("feature", "Security");
                info.putField("screen", "Find Device - Track SIM - Activate");
                info.putField("interactive", "true");
                info.putField("userInitiated", "true");
                info.putField("desired", "true");
                rs.send(info);
                Logger.debug("REPORT", "reportEventTrackSIMActivate");
            } else if ("screen".equals(type)) {
                Report info = ReportFactory.createReport("screen");
                info.putField("feature", "Security");
                info.putField("screen", "Find Device - Track SIM - Activate");
                info.putField("userInitiated", "true");
                rs.send(info);
                Logger.debug("REPORT", "reportScreenTrackSIMActivate");
            }
        }
    }

    @Override
    public String[] getPermissions() {
        // Both sending and receiving SMS are declared, while the code here checks only SEND_SMS.
        return new String[]{
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 0);
    }

    /**
     * As an inner class it holds the enclosing fragment, which lets it call updateVisibility.
     */
    class SmsApprovalListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Changes to every other key in the file are ignored.
            if ("sms_approved_by_user".equals(key)) {
                // The visibility check is deferred through TaskRunner.post instead of running
                // inside the preference callback.
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
            }
        }
    }
}
