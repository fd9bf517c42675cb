/*
 * Shows a one-time yes/no disconnection dialog when DataStorage flags a disconnect confirmation as
 * pending; otherwise the task reports itself finished at once. Yes saves the account id and phone
 * number in static fields, marks the disconnect confirmed and opens a PIN screen under request
 * code 11. No re-initializes storage with whatever the static fields hold. A PIN result of 999 for
 * request 11 updates branding and re-initializes and finishes storage with the saved values; any
 * other result finishes the host activity.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.preference.StringPreferenceReader;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ContextChecker;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class ConfirmDCForUpgradeTaskFragment extends
		com.zenrivio.fragment.toolkit.TaskFragment {

	private static String enterPinExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";

	private static String submitPinExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";

	/**
	 * Static, so the values outlive this fragment instance between the dialog and the PIN result;
	 * only the yes button writes them.
	 */
	private static String savedAccountId = "";

	private static String savedPhoneNumber = "";

	@Override
	public void execute() {
		final Activity activity = getActivity();
		if (activity == null)
			return;

		DataStorage dataStorage = DataStorage.getInstance(activity);
		Logger.debug("ConfirmDCForUpgradeTaskFragment", "Step 0a: execute.");
		// The pending flag is cleared right after showDialog, so the dialog appears once per
		// pending request; this branch does not call notifyFinished.
		if (dataStorage.isDisconnectConfirmationPending()) {
			Logger.debug("ConfirmDCForUpgradeTaskFragment",
					"Step b: execute: showDialog");
			showDialog(1);
			dataStorage.setDisconnectConfirmationPending(false);
		} else {
			notifyFinished();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.debug("ConfirmDCForUpgradeTaskFragment",
				"Step 1: Create disconneciton dialog.");
		final Activity activity = getActivity();
		Dialog dialog = null;
		// Only id 1, the id passed by execute, builds a dialog; other ids and a detached fragment
		// return null.
		if (activity == null || 1 != id) {
			return dialog;
		}

		Logger.debug("ConfirmDCForUpgradeTaskFragment",
				"Step 2: Create disconnection dialog.");
		AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity);
		// The product name is used both as the dialog title and as the single argument substituted
		// into the message template.
		String productName = StringPreferenceReader.getString(getActivity(), "product_name");
		String msg = StringFormatter.format(
				activity.getResources().getString(
						R.string.ws_activation_upgrade_disconnection_msg),
				new String[] { productName });
		// The guard keeps the message concatenation from running unless debug logging is enabled.
		if (Logger.isLoggable("ConfirmDCForUpgradeTaskFragment", Log.DEBUG)) {
			Logger.debug("ConfirmDCForUpgradeTaskFragment",
					"Step 2a: Disconnection msg: " + msg);
		}
		builder.setTitle(productName);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ws_yes, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("ConfirmDCForUpgradeTaskFragment",
								"Step 3: Clicked yes on disconneciton dialog.");
						DataStorage dataStorage = DataStorage.getInstance(activity);
						// The account id and phone number are captured before the confirmed flag
						// is set and the PIN screen opens, so onActivityResult can pass them to
						// storage initialization.
						savedAccountId = SettingsStore.getInstance(
								activity).getAccountId();
						savedPhoneNumber = CommonPhoneUtils
								.getPhoneNumber(activity);
						dataStorage.setDisconnectConfirmed(true);
						dialog.dismiss();
						launchPinActivity();

					}
				});

		builder.setNegativeButton(R.string.ws_no, 1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Uses getActivity() rather than the captured activity; if yes was never
						// pressed in this process, the fields still hold their initial values.
						DataStorageInitializer.initialize(
								getActivity(), savedAccountId,
								savedPhoneNumber);

					}
				});
		dialog = builder.create();
		dialog.setOnKeyListener(searchKeyBlocker);
		return dialog;
	}

	// Consumes the search key so it does not act on the dialog
	private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return (KeyEvent.KEYCODE_SEARCH == keyCode || false);
		}
	};

	/**
	 * Passes the disconnection message and the continue label as extras, and starts the PIN screen
	 * under request code 11, which onActivityResult checks for.
	 */
	private void launchPinActivity() {
		final Context context = getActivity();
		Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN
				.getIntentObj(context);
		intent.putExtra(enterPinExtra, getString(
				R.string.ws_activation_upgrade_disconnection_msg));
		intent.putExtra(submitPinExtra, getString(R.string.ws_btn_continue_free));
		startActivityForResult(intent, 11);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Activity activity = getActivity();
		if (activity == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (requestCode == 11 && resultCode == 999) {
			// The current prefix is read before updateBranding runs, and storage is initialized
			// before finishInitialization is called on it.
			final String oldPrefix = ContextChecker.getPrefix(activity);
			new DynamicBrandingManager(activity).updateBranding(oldPrefix);
			DataStorageInitializer.initialize(activity, savedAccountId,
					savedPhoneNumber);
			DataStorageInitializer.finishInitialization(activity);

		} else {
			// Every other outcome, including request 11 with any result other than 999, closes the
			// host activity.
			super.onActivityResult(requestCode, resultCode, data);
			activity.finish();
		}
	}
}
