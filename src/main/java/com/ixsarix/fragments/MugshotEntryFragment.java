/*
 * Provides the capture-camera feature entry, with its feature id, icons and title set in
 * onInitializeAttributes and CAMERA as its only requested permission. When the feature is enabled,
 * takeAction shows a dialog built by onCreateDialog through createWarningDialog; otherwise it
 * starts the disabled action. The dialog shows a formatted site message whose link text is passed
 * to LinkHelper along with a login URL from ConfigManager, plus a line with the stored product
 * name. onPrepareDialog sends a screen report each time the dialog is prepared.
 */
package com.ixsarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.LinkHelper;
import com.ixsarix.utils.StringFormatter;

public class MugshotEntryFragment extends FeatureFragment
{
    protected static final String logTag = MugshotEntryFragment.class.getSimpleName();
    /**
     * This one id ties together takeAction's showDialog, onCreateDialog, onPrepareDialog and the
     * close button's removeDialog.
     */
    private final int mugshotDialogId = 2;

    @Override
    protected void onInitializeAttributes(Context pContext)
    {
        super.onInitializeAttributes(pContext);
        mAttrFeature = pContext.getString(R.string.feature_mugshot);
        mAttrIcon = R.drawable.ws_capturecam;
        mAttrDisabledIcon = R.drawable.ws_capturecam_disabled;
        mAttrTitle = pContext.getText(R.string.ws_mugshot_entry_title);
        mConfigFeaturePermission = true;
    }

    @Override
    public boolean takeAction()
    {
        if (isFeatureEnable()) {
            // The literal 2 equals mugshotDialogId, so onCreateDialog and onPrepareDialog
            // recognise this request.
            showDialog(2);
        } else {
            startActivity(mAttrDisabledAction);
        }
        // Returns true in both branches, so the action counts as handled whether or not the
        // feature is enabled.
        return true;
    } 

    /**
     * Returns null when the fragment has no activity, and onCreateDialog passes that null on.
     */
    private Dialog createWarningDialog() {
        FragmentActivity act = getActivity();
        if (act != null) {
            AlertDialogCompat.AlertDialogBuilder builder;
            builder = new AlertDialogCompat.AlertDialogBuilder(act);
            builder.setIcon(0);
            builder.setCancelable(false);
            LayoutInflater factory = LayoutInflater.from(act);
            View view = factory.inflate(R.layout.mugshot_deviceadmin_popup_warn, null);

            TextView tv = view.findViewById(R.id.mugshot_summary3);
            int id = R.string.ws_missing_device_site;
            int msgid = R.string.ws_mugshot_summary3;
            String missingDeviceSite = getString(id);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String message = getString(msgid);
            // The message resource is formatted with the site name put in its placeholder; this
            // formatted text is what the dialog shows and what LinkHelper receives.
            StringBuffer url =  new StringBuffer(StringFormatter.format(message,
                    new String[]{
                            missingDeviceSite
                    }));
            sb.append(url);

            try {
                // message is reused here to hold the login URL, which becomes the link target
                // passed to addLink below.
                message = ConfigManager.getInstance(getActivity()).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
            } catch(UseConfigSpecificMethod e) {
                Logger.warn(logTag, "onViewCreated; ", e);
                // If ConfigManager throws UseConfigSpecificMethod, a fixed fallback URL is used so
                // the dialog can still be built.
                message = "https://home.example";
            }

            // LinkHelper gets the text view, the site name, the formatted text, the URL and the
            // builder sb, and sb is then set as the text.
            new LinkHelper(getActivity()).addLink(tv,
                    missingDeviceSite,
                    url.toString(),
                    message,
                    sb);
            if (tv != null) {
                // LinkMovementMethod is needed for link spans in sb to respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(sb);
            }
            tv = view.findViewById(R.id.mugshot_summary4);
            // The product name comes from the "product_name" preference and is put into the
            // summary4 format string.
            tv.setText(String.format(getString(R.string.ws_mugshot_summary4),
                    PreferenceReader.getString(getContext(), "product_name")));

            builder.setTitle(R.string.ws_mugshot_entry_title);
            builder.setCancelable(true);
            builder.setView(view);
            int btnId = R.string.btn_close;

            builder.setPositiveButton(btnId, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Closing removes the dialog by the same id rather than only dismissing it.
                    removeDialog(mugshotDialogId);
                }
            });
            return builder.create();
        } else {
            return null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        // Any other id yields no dialog.
        if (mugshotDialogId == id) {
            return createWarningDialog();
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Prepare runs on every show, so the screen report is sent each time the dialog appears,
        // not only on creation.
        if (mugshotDialogId == id) {
            reportCaptureCamScreen(getActivity());
        }
    }

    private void reportCaptureCamScreen(Context context)
    {
        ReportSession reportSession = new ReportSessionImpl(context);
        // Nothing is sent when the report session is disabled.
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("screen", "Find Device - Capture Cam");
            report.putField("feature", "Security");
            report.putField("userInitiated", "true");
            reportSession.send(report);
            Logger.debug("REPORT", "reportScreenFindCaptureCam");
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[] {android.Manifest.permission.CAMERA};
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 0);
    }

    @Override
    public String getTrigger() {
        return "CaptureCam";
    }
}
