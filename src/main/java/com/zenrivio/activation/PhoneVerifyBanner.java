/*
 * Opens message dialogs for the activation screen, either by a DialogID through MessageDialogUtils
 * or with a given text, and remembers each one so dismissAll can close them. Pressing OK clears
 * the stored dialog id and the visible flag.
 */
package com.zenrivio.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.ixsarix.activities.DialogListener;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.MessageDialogUtils;
import com.zenrivio.registration.storage.RegistrationStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the activation's stored dialog (its id and message kept in RegistrationStorage) and keeps
 * the dialogs it opened so they can all be closed.
 */
public class PhoneVerifyBanner {

	private static PhoneVerifyBanner sInstance;

	/**
	 * Set by showDialog and cleared by reset. dismissAll leaves it as it is.
	 */
	public boolean visible;

	private final ActivationActivity activity;
	private final List<Dialog> dialogs = new ArrayList<Dialog>();

	private PhoneVerifyBanner(ActivationActivity activity) {
		this.activity = activity;
	}

	public static synchronized PhoneVerifyBanner create(ActivationActivity activity, DialogListener listener) {
		sInstance = new PhoneVerifyBanner(activity);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public void showDialog(ActivationActivity activity, DialogID id, boolean cancelable, String message) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reset();
			}
		};
		// A null or empty message picks the dialog for the id. Any other text gets a plain dialog
		// with just that message and OK.
		Dialog dialog = TextUtils.isEmpty(message) ? MessageDialogUtils.show(activity, id, ok)
				: new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, ok).show();
		dialog.setCancelable(cancelable);
		dialogs.add(dialog);
		visible = true;
	}

	/** Forgets the stored dialog, so it is not shown again. */
	public void reset() {
		RegistrationStorage.getInstance(activity).setDialogId("");
		visible = false;
	}

	public void dismissAll() {
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// The list is emptied after each dismissAll, so it holds only dialogs opened since then.
		dialogs.clear();
	}
}
