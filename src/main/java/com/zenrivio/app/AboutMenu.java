/*
 * Shows an About dialog from a menu entry and reports the selection first. The dialog text comes
 * from product config and string resources and is built once per fragment, with a different
 * message for full and simplified versions.
 */
package com.zenrivio.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.config.ProductConfig;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.Report;
import com.ixsarix.utils.StringFormatter;

public class AboutMenu extends MenuFragment {
	/**
	 * Returning true for the search key consumes it, so it has no effect while the dialog is
	 * shown.
	 */
	private static final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return KeyEvent.KEYCODE_SEARCH == keyCode;
		}
	};

	private static final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	private AlertDialogCompat.AlertDialogBuilder dialogBuilder = null;

	@Override
	public boolean takeAction() {
        checkReportEvent();
		// onCreateDialog ignores the id and builds the About dialog whenever an activity is
		// attached.
		return showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		FragmentActivity activity = getActivity();
		// With no attached activity no dialog can be built, so null is returned.
		if (activity == null) {
			return null;
		}

		// The builder and its message are cached, so later config or resource changes do not reach
		// dialogs shown afterwards.
		if (dialogBuilder == null) {
			dialogBuilder =  new AlertDialogCompat.AlertDialogBuilder(activity);

			dialogBuilder.setTitle(R.string.menu_about);
			boolean isFullVersion = ProductConfig.getBoolean(activity, "is_fullVersion");
            String feedbackUrlFormat = getString(R.string.about_feedback_url);
            String feedbackurl = StringFormatter.format(feedbackUrlFormat,new String[] {getString(R.string.service_url)});
            String legalurl = getString(R.string.legal_url);
            String company = getString(R.string.company_name);
            // Only the simplified message takes the version code as an extra argument; either
            // result is then passed to StringFormatter.format with the company name.
            String verName = StringFormatter.format(isFullVersion ? getString(R.string.about_msg,
                    ProductConfig.getString(activity, "product_name"),
                    ProductConfig.getString(activity, "product_verName"),feedbackurl,legalurl) :
                    getString(R.string.about_msg_simplified_version,
                    ProductConfig.getString(activity, "product_name"),
                    ProductConfig.getString(activity, "product_verName"),feedbackurl,legalurl, getVersionCode()), new String[] {company});
			dialogBuilder.setMessage(verName);
			dialogBuilder.setCancelable(true);

			dialogBuilder.setPositiveButton(R.string.ok_string, 1, clickListener);
		}

		Dialog dialog = dialogBuilder.create();
		dialog.setOnKeyListener(keyListener);
		return dialog;
	}

	private String getVersionCode() {
		// Turns the integer version code from product config into text for the simplified message.
		return String.valueOf(ProductConfig.getInt(getActivity(), "product_verCode"));
	}

	@Override
	protected boolean onPrepareReport(Report item) {
		// Describes this selection as an interactive, user-started header menu action labelled
		// About.
		item.putField("event", "application_header_context_menu");
        item.putField("feature", "General");
        item.putField("category", "Application");
        item.putField("action", "Header - Context Menu");
        item.putField("interactive", "true");
        item.putField("userInitiated", "true");
        item.putField("label", "About");
		return true;
	}
}
