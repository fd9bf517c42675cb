package com.ixsarix.activities;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A "please wait" dialog with a spinner.
 */
@SuppressWarnings("deprecation")
public class WaitDialog extends ProgressDialog {

	private WaitDialog(Context context) {
		super(context);
	}

	public static WaitDialog show(Context context, CharSequence title, CharSequence message) {
		WaitDialog dialog = new WaitDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
