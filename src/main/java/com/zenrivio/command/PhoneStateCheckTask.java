/*
 * Polls the SIM state once a second on the background thread and passes the seconds left, then the
 * result, to the callback on the UI thread.
 */
package com.zenrivio.command;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

/**
 * Waits (up to 40 seconds) for the SIM to be ready; the result is 1 when it is, 0 when the wait ran out.
 */
@SuppressWarnings("deprecation")
public class PhoneStateCheckTask extends AsyncTask<String, Integer, Long> {

	private static final int WAIT_SECONDS = 40;

	private final CommandCallback callback;
	private final Context context;

	public PhoneStateCheckTask(CommandCallback callback, Context context) {
		this.callback = callback;
		this.context = context.getApplicationContext();
	}

	@Override
	protected Long doInBackground(String... params) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service the check never succeeds, so the full wait runs; cancelling or
		// an interrupt ends it early with 0.
		for (int i = 0; i < WAIT_SECONDS && !isCancelled(); i++) {
			if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				return 1L;
			}
			// Progress counts down 40, 39, ... 1, published before each one-second sleep.
			publishProgress(WAIT_SECONDS - i);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		return 0L;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		callback.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Long result) {
		callback.onResult(result);
	}
}
