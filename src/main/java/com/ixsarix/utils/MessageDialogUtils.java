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
}
