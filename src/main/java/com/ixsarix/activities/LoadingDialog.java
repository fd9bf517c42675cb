package com.ixsarix.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A loading dialog (spinner and text), made but not shown.
 */
@SuppressWarnings("deprecation")
public class LoadingDialog {

	public static Dialog create(Context context, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}
}
