/*
 * Provides the dashboard entry for the device-locating feature. It sets its attributes and opens
 * an instructions dialog when the feature is enabled, otherwise starting the disabled action. The
 * dialog is built in onCreateDialog() from a layout whose steps are filled with formatted strings.
 * The first step carries the user's email and a link to the configured login server. The
 * plain-text-command and track sections are hidden according to feature and SMS configuration.
 * Dialog id 1 ties takeAction(), onCreateDialog(), onPrepareDialog() and the close button
 * together.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.LinkHelper;
import com.ixsarix.utils.StringFormatter;

import java.util.LinkedList;
import java.util.List;

public class LocateEntryFragment extends FeatureFragment {

	/**
	 * Set in onInitializeAttributes() when SMS commands are not allowed, then read in
	 * onCreateDialog() to hide the whole track section.
	 */
	private boolean hideTrackSection = false;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_track);
        mAttrIcon = R.drawable.bg_screen_grain;
        mAttrDisabledIcon = R.drawable.bg_screen_grain;
        mAttrTitle = context.getText(R.string.ws_locate_entry_title);
        mConfigFeaturePermission = true;
        if(!ConfigManager.getInstance(context.getApplicationContext()).allowSmsCommands()){
        	hideTrackSection = true;
        }
    }

    @Override
    public boolean takeAction() {
        // Both paths return true, so the tap is reported as handled whether or not the feature is
        // enabled.
        if (isFeatureEnable()) {
            showDialog(1);
        } else {
            startActivity(mAttrDisabledAction);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Any id other than 1 falls through to the parent implementation.
        if (1 == dialogId) {
            final Activity activity = getActivity();
            // The same email fills both the step text and the link text built below.
            final String email = DataStorage.getInstance(activity).getUserEmail();
            LayoutInflater factory = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view becomes the dialog content through
            // builder.setView().
            View view = factory.inflate(R.layout.ws_locate_device, null);
            view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // Header 1
            TextView textView = view.findViewById(R.id.ws_locate_header_id1);
            StringFormatter.setFormattedText(textView, getString(R.string.ws_locate_header_1));

            // Locate
            textView = (TextView) view.findViewById(R.id.ws_locate_step_1_id);
            String format = getString(R.string.ws_locate_info_step_1);
            format = StringFormatter.format(format, new String[] {email});

            // Fallback used when the configuration lookup throws UseConfigSpecificMethod; the
            // warning is logged and the dialog still opens with this value.
            String serverUrl = "https://home.vendor.example";
            try {
                serverUrl = ConfigManager.
                getInstance(activity.getApplicationContext()).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
            } catch (UseConfigSpecificMethod useConfigSpecificMethod) {
                Logger.warn("LocateEntryFragment", "onCreateDialog:", useConfigSpecificMethod);
            }

            String link = StringFormatter.format(getString(R.string.ws_locate_info_step_1_link), new String[] {email});
            LinkHelper linkHelper = new LinkHelper(getActivity());
            // The builder wraps the whole step text. LinkHelper receives it together with the link
            // text and the server URL, and it is set on the view only after that call, so whatever
            // LinkHelper adds to the builder is what gets displayed.
            SpannableStringBuilder ssb = new SpannableStringBuilder(format);
            linkHelper.addLink(textView, link, format, serverUrl, ssb);
            textView.setText(ssb);

            textView = (TextView) view.findViewById(R.id.ws_locate_step_2_id);
            StringFormatter.setFormattedText(textView, getString(R.string.ws_locate_info_step_2));

            textView = (TextView) view.findViewById(R.id.ws_locate_step_3_id);
            StringFormatter.setFormattedText(textView, getString(R.string.ws_locate_info_step_3));

            textView = (TextView) view.findViewById(R.id.ws_locate_step_4_id);
            StringFormatter.setFormattedText(textView, getString(R.string.ws_locate_info_step_4));

            textView = (TextView) view.findViewById(R.id.ws_locate_step_5_id);
            StringFormatter.setFormattedText(textView, getString(R.string.ws_locate_info_step_5));

            // Text command section, shown only when plain text commands are enabled
            TextView tmheader1 = view.findViewById(R.id.ws_locate_tm_header_1_id);
            StringFormatter.setFormattedText(tmheader1, getString(R.string.ws_locate_header_2));

            TextView tmstep1 = view.findViewById(R.id.ws_locate_tm_step_1_id);
            StringFormatter.setFormattedText(tmstep1, getString(R.string.ws_locate_info_step_2_1));

            TextView tmstep2 = view.findViewById(R.id.ws_locate_tm_step_2_id);
            // When plain text commands are disabled, all three views are hidden with GONE so they
            // take no space. The second command step is filled only in the enabled branch.
            if (WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(activity)) {
                StringFormatter.setFormattedText(tmheader1, getString(R.string.ws_locate_header_2));
                StringFormatter.setFormattedText(tmstep1, getString(R.string.ws_locate_info_step_2_1));
                StringFormatter.setFormattedText(tmstep2 , getString(R.string.ws_locate_info_step_2_2));
            } else {
                tmheader1.setVisibility(View.GONE);
                tmstep1.setVisibility(View.GONE);
                tmstep2.setVisibility(View.GONE);
            }
            // Hides the track section as a unit, independent of the plain-text check above.
            if(hideTrackSection){
            	 LinearLayout trackSection= view.findViewById(R.id.ws_locate_track_section_id);
            	 trackSection.setVisibility(View.GONE);
            }

            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                    activity);
            builder.setView(view);
            builder.setTitle(R.string.ws_locate_popup_title);
            builder.setStyle(0);
            builder.setPositiveButton(R.string.btn_close, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Uses the same id 1 that showDialog() opened in takeAction().
                            dismissDialog(1);
                        }
                    });
            return builder.create();
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Reporting here rather than during creation ties each report to a prepare call for dialog
        // id 1.
        if (1 == dialogId) {
            Activity activity = getActivity();
            reportLocateScreen(activity);
        }
    }

    /**
     * Builds a new session on each call, and nothing is created or sent when reporting is
     * disabled. The report is a screen event tagged with its feature area and marked as
     * user-initiated.
     */
    private void reportLocateScreen(Context context) {
        ReportSession reportSession = new ReportSessionImpl(context);
        if (reportSession.isEnabled()) {
            Report userProfile = ReportFactory.createReport("screen");
            userProfile.putField("screen", "Find Device - Locate");
            userProfile.putField("feature", "Security");
            userProfile.putField("userInitiated", "true");
            reportSession.send(userProfile);
            Logger.debug("REPORT", "reportScreenFindDeviceLocate");
        }
    }

    @Override
    public String[] getPermissions() {
        // Fine location is the only permission, so the returned array always has exactly one
        // entry.
        List<String> permissions = new LinkedList<String>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissions.toArray(new String[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 1);
    }

    @Override
    public String getTrigger() {
        return "Locate";
    }
}
