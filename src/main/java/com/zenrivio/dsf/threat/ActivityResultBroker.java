/*
 * Routes activity results to one listener per call through a single process-wide instance.
 * startActivityForResult looks up startActivityForResult(Intent, int) on the host by reflection,
 * stores the listener under the current request code and calls it. The host must pass its own
 * results to onActivityResult, which hands a matching result to its listener once and then drops
 * it.
 */
package com.zenrivio.dsf.threat;

import android.content.Intent;
import android.util.SparseArray;

import com.zenrivio.debug.Tracer;

import java.lang.reflect.Method;

public final class ActivityResultBroker {

	public interface ActivityResultListener {
		void onActivityResult(int resultCode, Intent data);
	}

	/**
	 * Codes run from 60001 to 63999, giving 3999 slots before the counter wraps; a listener still
	 * waiting when its code comes round again is replaced by the new one.
	 */
	private final int minRequestCode = 60001;
	private final int maxRequestCode = 63999;
	private final SparseArray<ActivityResultListener> listeners = new SparseArray<ActivityResultListener>();
	private int nextRequestCode = minRequestCode;
	private static ActivityResultBroker instance = null;

	private ActivityResultBroker() {
	}

	// Request codes cycle through the reserved range
	private void advanceRequestCode() {
		nextRequestCode++;
		if (nextRequestCode > maxRequestCode) {
			nextRequestCode = minRequestCode;
		}
	}

	public static synchronized ActivityResultBroker getInstance() {
		if (instance == null) {
			instance = new ActivityResultBroker();
		}
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultListener listener = null;
		listener = listeners.get(requestCode);
		if (listener != null) {
			listeners.remove(requestCode);
			listener.onActivityResult(resultCode, data);
		}
	}

	public void startActivityForResult(Object host, Intent intent, ActivityResultListener listener) {
		synchronized (this) {
			Method method = null;
			try {
				method = host.getClass().getMethod("startActivityForResult", new Class[] { Intent.class, int.class });
			} catch (NoSuchMethodException ex) {
				Tracer.d("ActivityResultBroker", "startActivityForResult", ex);
			}
			listeners.put(nextRequestCode, listener);
			try {
				// If the host has no such method, method is null and this call fails, so the
				// listener is removed and IllegalArgumentException is thrown; the counter advances
				// only when the call succeeds.
				method.invoke(host, new Object[] { intent, nextRequestCode });
			} catch (Exception ex) {
				Tracer.d("ActivityResultBroker", "startActivityForResult", ex);
				listeners.remove(nextRequestCode);
				throw new IllegalArgumentException("Invalid host provided");
			}
			advanceRequestCode();
		}
	}
}
