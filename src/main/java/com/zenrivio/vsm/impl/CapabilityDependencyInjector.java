/*
 * Keeps the CapabilityManager passed to setCapabilityManager and returns that same reference from
 * getCapabilityManager, which gives null until the setter has been called.
 */
package com.zenrivio.vsm.impl;

import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.sdk.vsm.DependencyInjector;

/**
 * CapabilityDependencyInjector class. Holds the CapabilityManager instance
 * supplied by clients.
 *
 */
public class CapabilityDependencyInjector implements DependencyInjector {
	private static final String TAG = "a";
	private CapabilityManager mCapabilityMgr = null;

	@Override
	public CapabilityManager getCapabilityManager() {
		return mCapabilityMgr;
	}

	@Override
	public DependencyInjector setCapabilityManager(
			CapabilityManager capabilityMgr) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "setCapabilityManager called with:" + capabilityMgr);
		}
		mCapabilityMgr = capabilityMgr;
		// Returning this lets callers chain further setter calls on the same injector.
		return this;
	}
}
