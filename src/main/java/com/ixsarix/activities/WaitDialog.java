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

	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener) {
		WaitDialog dialog = create(context, title, message, indeterminate, cancelable, cancelListener, null, null);
		dialog.show();
		return dialog;
	}

	/** Shown with one button (e.g. Cancel) that runs the listener. */
	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener, CharSequence buttonText,
			android.content.DialogInterface.OnClickListener buttonListener) {
		WaitDialog dialog = create(context, title, message, indeterminate, cancelable, cancelListener, buttonText, buttonListener);
		dialog.show();
		return dialog;
	}

	/** A wait dialog for an activity's managed dialogs: built, not shown. */
	public static WaitDialog create(Context context, CharSequence title, CharSequence message) {
		return create(context, title, message, true, false, null, null, null);
	}

	public static WaitDialog create(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener, CharSequence buttonText,
			android.content.DialogInterface.OnClickListener buttonListener) {
		WaitDialog dialog = new WaitDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		if (buttonText != null) {
			dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, buttonText, buttonListener);
		}
		return dialog;
	}
}
