package com.ixsarix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one OK button.
 */
public class MessageDialogUtils {

	public static void showMessage(Context context, CharSequence title, CharSequence message,
			DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, ok).show();
	}

	/** Shows the message of a Constants.DialogID (string "dialog_" and its name in lower case) under the app's title. */
	public static android.app.Dialog show(android.app.Activity activity, Constants.DialogID id,
			DialogInterface.OnClickListener ok) {
		int message = activity.getResources().getIdentifier("dialog_" + id.name().toLowerCase(java.util.Locale.US),
				"string", activity.getPackageName());
		return new AlertDialog.Builder(activity)
				.setTitle(com.zenrivio.wsstorage.SettingsStore.getInstance(activity).getDefaultTitle())
				.setMessage(message).setPositiveButton(android.R.string.ok, ok).show();
	}
}
