/*
 * About dialog that shows one link-enabled text view with the product name, version, feedback link
 * and legal link. The service URL, legal URL and app name come from one of two resource sets,
 * depending on whether the wireline flow is configured. The dialog builder is configured on the
 * first onCreateDialog call and cached, so later dialogs reuse that same content. The dialog
 * swallows the search key, and its close button dismisses it.
 */
package com.zenrivio.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AboutMenu;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.branding.ProductStrings;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class VZWAboutMenu extends AboutMenu {

    /**
     * Stays null until the first onCreateDialog call. Because it is reused afterwards, a change in
     * configuration does not show until a new instance of this fragment is created.
     */
    private AlertDialogCompat.AlertDialogBuilder dialogBuilder;

    public VZWAboutMenu() {
        dialogBuilder = null;
    }

    @Override
    protected Dialog onCreateDialog(int dlgId) {

        // The dialog id is not examined; every id gets the same About dialog.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialogCompat.AlertDialogBuilder(getActivity());
            dialogBuilder.setTitle(R.string.menu_about);

            boolean showFullVersion = getActivity().getResources().getBoolean(R.bool.show_full_version);
            String finalFeedbackUrl = getString(R.string.about_feedback_url);
            String finalServiceUrl, finalLegalUrl;
            String appName;


            if (!ConfigManager.getInstance(getActivity()).isWirelineFlow()) {
                finalServiceUrl = getString(R.string.service_url);
                finalLegalUrl = getString(R.string.legal_url);
                appName = getString(R.string.app_name);
            } else {
                finalServiceUrl = getString(R.string.service_verizonwireline_url);
                finalLegalUrl = getString(R.string.legal_verizonwireline_url);
                appName = getString(R.string.app_verizonwireline_name);
            }

            // The feedback URL resource is a template that is filled with the chosen service URL.
            finalFeedbackUrl = StringFormatter.format(finalFeedbackUrl, finalServiceUrl);

            String message;
            // The full message takes four arguments. The simplified one adds the build version as
            // a fifth, and both are then formatted again with the app name.
            if (showFullVersion) {
                String msg = getString(R.string.about_msg,
                        ProductStrings.getString(getActivity(), "product_name"),
                        getVersionName(),
                        finalFeedbackUrl,
                        finalLegalUrl);
                message = StringFormatter.format(msg,
                        appName);
            } else {
                String msg = getString(R.string.about_msg_simplified_version,
                        ProductStrings.getString(getActivity(), "product_name"),
                        getVersionName(),
                        finalFeedbackUrl,finalLegalUrl,getVersionCode());
                message = StringFormatter.format(msg,
                        appName);
            }
            TextView textView = new TextView(getActivity());
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml treats raw newlines as whitespace, so they become line breaks first;
            // LinkMovementMethod makes the links in the message tappable.
            textView.setText(Html.fromHtml(message.replace("\n", "<br />")));
            Typeface tf = FontLoader.getTypeface(getActivity(), getString(R.string.vsm_regular_font));
            textView.setTypeface(tf);
            textView.setTextColor(getActivity().getResources().getColor(R.color.text_dialog_msg));
            dialogBuilder.setView(textView);
            dialogBuilder.setCanceledOnTouchOutside(true);
            dialogBuilder.setButton(R.string.btn_close, 1, dismissListener);
        }

        Dialog dialog = dialogBuilder.create();
        dialog.setOnKeyListener(searchKeyListener);

        return dialog;
    }

    /**
     * Returns a string resource, not the versionCode from the package manager.
     */
    private String getVersionCode() {
        return getText(R.string.build_version).toString();
    }

    /**
     * Reads versionName from the installed package. If the lookup fails it logs the error and
     * returns an empty string, so the message still builds.
     */
    private String getVersionName() {
        try {
            android.app.Activity activity = getActivity();
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("VZWAboutMenu", "getVersion()", e);
        }

        return "";
    }

    /**
     * Returning true for the search key consumes it inside the dialog; every other key returns
     * false and is handled normally.
     */
    private static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                return true;
            }
            return false;
        }
    };

    /**
     * Static and holds no reference to the fragment; it only dismisses whichever dialog was
     * clicked.
     */
    private static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

}
