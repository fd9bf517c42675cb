/*
 * Runs an export-compliance check off the main thread. When the device fails the country check and
 * the check is not disabled, it shows a notice that finishes the host activity once dismissed.
 * execute passes checkExportCompliance to BackgroundWorker, and the dialog request is posted back
 * to the UI thread with runOnUiThread. onCreateDialog builds that dialog for id 1. The task
 * finishes as soon as the check returns, whatever the outcome, so it does not wait for the notice.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.resources.ResourceStrings;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class LegalCheckTaskFragment extends TaskFragment {

	/**
	 * Returns true only for the search key, which consumes it; every other key reaches the
	 * dialog's normal handling.
	 */
	private static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return KeyEvent.KEYCODE_SEARCH == keyCode;
		}
	};

	@Override
	public void execute() {
		BackgroundWorker.submit(new Runnable() {
			@Override
			public void run() {
				checkExportCompliance();
			}
		});
	}

	private void checkExportCompliance() {
		// The activity is read once on the worker thread. If it is null, the check and the dialog
		// are skipped, but the task is still finished.
		final Activity activity = getActivity();

		if (activity != null && !CommonPhoneUtils.isExportCompliantCountry(activity)
				&& !CommonPhoneUtils.isExportCheckDisabled(activity)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(1);
				}
			});
		}
		// Reached on both paths, and on the failing path it runs before the posted dialog is
		// shown.
		finishTask();
	}

	// Indicates error message for export compliance criteria
	@Override
	protected Dialog onCreateDialog(int id) {
		final Activity activity = getActivity();
		if (activity != null && 1 == id) {
			AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
					activity);
			// The product name is used both as the dialog title and as the only placeholder value
			// in the message.
			String appName = ResourceStrings.getString(getActivity(), "product_name");
			String message = StringFormatter
					.format(activity.getResources().getString(
							R.string.ws_error_export_compliant_block),
							new String[] { appName });
			builder.setTitle(appName);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setNeutralButton(R.string.ok_string, 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The button opens an explanatory web page and then dismisses the
							// dialog, which triggers the dismiss listener below.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://www.vendor.example/mobile/error.aspx?reason=exportcontrol"));
							startActivity(intent);
							dialog.dismiss();
						}
					});
			Dialog dialog = builder.create();
			dialog.setOnKeyListener(searchKeyListener);
			// Any dismissal, whether by the button or by cancelling (the dialog allows cancel),
			// finishes the activity, so the app cannot be used past this notice.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.finish();
				}
			});
			return dialog;
		}
		// Any id other than 1, or a detached fragment, produces no dialog.
		return null;
	}
}
