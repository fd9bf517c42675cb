/*
 * Lets the user pick one of three scan profiles in a dialog that is shown each time the fragment
 * resumes, and applies a changed choice in the background. The three rows share one click
 * listener. It updates the radio buttons and selectedProfile, then either closes the fragment when
 * the choice is unchanged, or shows a progress dialog and hands applyProfileTask to the background
 * executor. That task reads selectedProfile, applies it, and on the UI thread dismisses the
 * progress dialog and pops the fragment.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.DialogicFragment;
import com.zenrivio.vsm.config.ScanProfileConfig;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.widget.RadioButton;

public class VsmProfileDialogFragment extends DialogicFragment {

	/**
	 * Written on the UI thread by the row listener and read on a background thread by
	 * applyProfileTask; reseeded from the stored profile each time the dialog is built.
	 */
	private int selectedProfile = 0;
	private final static int DIALOG_PROFILE_SELECTION = 0;
	private final static int DIALOG_SCAN_PROFILE_APPLYING = 1;

	@Override
	public void onResume() {
		super.onResume();
		// The dialog comes back each time the fragment returns to the foreground, until
		// closeFragment pops it.
		showDialog(DIALOG_PROFILE_SELECTION);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROFILE_SELECTION:
			return createProfileDialog();

		case DIALOG_SCAN_PROFILE_APPLYING:
			return createApplyingDialog();
		}

		return super.onCreateDialog(id);
	}

	private Dialog createProfileDialog() {
		Activity context = getActivity();
		// With no attached activity there is nothing to inflate into, so no dialog is built.
		if (context == null)
			return null;

		final AlertDialogBuilder builder = new AlertDialogBuilder(context);
		LayoutInflater li = LayoutInflater.from(context);
		final View view = li.inflate(R.layout.vsm_scan_profile_dialog, null);
		builder.setView(view);
		builder.setStyle(0);
		// Not cancelable, so the dialog is left only through the Cancel button or by tapping a
		// row.
		builder.setCancelable(false);
		builder.setTitle(R.string.vsm_scan_profile_selection_title);
		builder.setNegativeButton(R.string.vsm_str_menu_item_cancel, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closeFragment();
					}
				});

		// Seeding from the stored profile is what lets the row listener tell a real change from a
		// tap on the current choice.
		selectedProfile = ScanProfileConfig.getProfileType(context
				.getApplicationContext());

		final RelativeLayout quick = (RelativeLayout) view
				.findViewById(R.id.vsm_scan_profile_quick);
		final RadioButton quickRadioButton = (RadioButton) quick
				.findViewById(R.id.radioBtn);
		TextView quickTitle = quick.findViewById(R.id.title);
		quickTitle.setText(R.string.vsm_scan_profile_performance);
		TextView quickSummary = quick.findViewById(R.id.summary);
		quickSummary.setText(R.string.vsm_scan_profile_performance_tip);

		final RelativeLayout full = (RelativeLayout) view
				.findViewById(R.id.vsm_scan_profile_full);
		final RadioButton fullRadioButton = (RadioButton) full
				.findViewById(R.id.radioBtn);
		TextView fullTitle = full.findViewById(R.id.title);
		fullTitle.setText(R.string.vsm_scan_profile_security);
		TextView fullSummary = full.findViewById(R.id.summary);
		fullSummary.setText(R.string.vsm_scan_profile_security_tip);

		final RelativeLayout custom = (RelativeLayout) view
				.findViewById(R.id.vsm_scan_profile_custom);
		final RadioButton customRadioButton = (RadioButton) custom
				.findViewById(R.id.radioBtn);
		TextView customTitle = custom.findViewById(R.id.title);
		customTitle.setText(R.string.vsm_scan_profile_custom);
		TextView customSummary = custom.findViewById(R.id.summary);
		customSummary.setText(R.string.vsm_scan_profile_custom_tip);

		// Profiles: 0 = quick, 1 = full, 2 = custom
		quickRadioButton.setChecked(selectedProfile == 0);
		fullRadioButton.setChecked(selectedProfile == 1);
		customRadioButton.setChecked(selectedProfile == 2);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: stored profile 1; tapping the quick row sets 0, which differs from 1,
				// so the profile is applied; tapping the full row keeps 1 and just closes the
				// fragment.
				int oldProfile = selectedProfile;
				if (v == quick) {
					customRadioButton.setChecked(false);
					fullRadioButton.setChecked(false);
					quickRadioButton.setChecked(true);
					selectedProfile = 0;
				} else if (v == full) {
					quickRadioButton.setChecked(false);
					customRadioButton.setChecked(false);
					fullRadioButton.setChecked(true);
					selectedProfile = 1;
				} else {
					quickRadioButton.setChecked(false);
					fullRadioButton.setChecked(false);
					customRadioButton.setChecked(true);
					selectedProfile = 2;
				}
				// The selection dialog is dismissed in both outcomes, before any progress dialog
				// appears.
				dismissDialog(DIALOG_PROFILE_SELECTION);
				if (selectedProfile != oldProfile) {
					showDialog(DIALOG_SCAN_PROFILE_APPLYING);
					BackgroundExecutor.execute(applyProfileTask);
				} else {
					closeFragment();
				}
			}
		};

		quick.setOnClickListener(listener);
		full.setOnClickListener(listener);
		custom.setOnClickListener(listener);

		return builder.create();
	}

	protected void closeFragment() {
		if (getFragmentManagerEx() != null) {
			getFragmentManagerEx().popBackStack();
		}
	}

	protected Dialog createApplyingDialog() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		String message = getActivity().getString(
				R.string.vsm_scan_profile_applying);
		dialog.setMessage(message);
		return dialog;
	}

	// Applies the selected profile off the UI thread, then closes the progress dialog
	private Runnable applyProfileTask = new Runnable() {
		@Override
		public void run() {
			Activity context = getActivity();
			// If the fragment is detached by the time this runs, nothing is applied.
			if (context == null)
				return;

			ScanProfileConfig.applyProfile(context.getApplicationContext(),
					selectedProfile);
			// Dismissing the dialog and popping the fragment go back to the UI thread once the
			// apply call has returned.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog(DIALOG_SCAN_PROFILE_APPLYING);
					closeFragment();
				}
			});
		}
	};

}
