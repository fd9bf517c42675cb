/*
 * Shows a cancelable, indeterminate progress dialog while a NetworkScanner scan runs in a
 * background task, then finishes the activity. ProgressTask creates the scanner and the dialog in
 * onPreExecute and runs the scan in doInBackground. On completion it closes the scanner, dismisses
 * the dialog and returns RESULT_CANCELED with the launching intent. Cancelling the dialog asks the
 * scanner to cancel, and onDestroy dismisses a dialog that is still showing.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.app.BaseListActivity;
import com.zenrivio.network.NetworkScanner;
import com.zenrivio.ixsarix.resources.R;

import java.lang.ref.WeakReference;

public class ProgressDialogActivity extends BaseListActivity implements
		ActionBarListener, ActivityPlugin {

	private ProgressDialog progressDialog;
	private Context        context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		// The task gets the application context for the scanner and resources, and holds the
		// activity only through a WeakReference.
		new ProgressTask(this, context).execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers an activity destroyed before the task completed and dismissed the dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Private class for Progress Dialog
	 */
	private class ProgressTask extends AsyncTask<String, Void, Void> {

		protected NetworkScanner networkClient;
		/**
		 * finishWithResult sets the result and finishes only when this reference still returns an
		 * activity.
		 */
		protected WeakReference<ProgressDialogActivity> activityRef;
		protected Context appContext;

		/** the constructor */
		public ProgressTask(ProgressDialogActivity activity, Context appContext) {
			activityRef = new WeakReference<ProgressDialogActivity>(activity);
			this.appContext = appContext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			networkClient = new NetworkScanner(appContext);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(appContext.getResources().getString(
					R.string.ws_search_wifi_text));
			// The circular drawables are applied only on Lollipop and later, where
			// Activity.getDrawable(int) exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progressDialog.setProgressDrawable(getDrawable(R.drawable.progressbar_circular));
				progressDialog.setIndeterminateDrawable(getDrawable(R.drawable.progressbar_circular));
			}
			progressDialog.setIndeterminate(true);
			// Touches outside the dialog do not dismiss it, but back cancels it, which triggers
			// the scanner cancel below.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					networkClient.cancel();
				}
			});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			// Passes 60 * 1000 = 60000 to scan.
			networkClient.scan(60 * 1000L);

			return null;
		}

		/**
		 * Runs once doInBackground returns; the caller receives RESULT_CANCELED with the original
		 * intent, and then the activity finishes.
		 */
		protected void finishWithResult(Void result) {
			networkClient.close();
			progressDialog.dismiss();
			ProgressDialogActivity activity = activityRef.get();
			if (activity != null) {
				activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
				super.onPostExecute(result);
				activity.finish();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			finishWithResult(result);
		}

		@Override
		protected void onCancelled() {
			// On task cancellation only the dialog is dismissed.
			progressDialog.dismiss();
			super.onCancelled();
		}
	}
}
