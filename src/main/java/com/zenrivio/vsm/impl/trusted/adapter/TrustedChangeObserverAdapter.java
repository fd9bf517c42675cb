/*
 * Passes trusted-app change notices from the trusted app store on to an SDK observer, logging at
 * debug level whether one is attached.
 */
package com.zenrivio.vsm.impl.trusted.adapter;

import android.util.Log;

import app.manager.TrustedAppsStore.TrustedAppListener;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.manager.VSMTrustedThreatManager.VSMTrustedChangeObserver;

public class TrustedChangeObserverAdapter implements TrustedAppListener {
	final private static String TAG = "McsTrustedObsAdapter";
	private final VSMTrustedChangeObserver observer;
	
	public TrustedChangeObserverAdapter(VSMTrustedChangeObserver observer) {
		this.observer = observer;
	}

	@Override
	public void onTrustedAppChange() {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			// The logged flag shows whether the notice will reach anyone, since a null observer
			// silently drops it.
			Tracer.d(TAG, "Notifying onTrustedAppChange:" + (observer != null));
		}
		if (null != observer) {
			observer.onTrustedAppChange();
		}
	}
}
