/*
 * Listens for engine initialization and forwards it to an SDK init builder. When initialization
 * begins, it first sets up the MCS engine environment with the stored context and then tells the
 * builder, if one has been set. When the realtime scan manager is announced through onEvent, it
 * attaches a RealtimeScanListener to it. The builder hears about the end of initialization only
 * through notifyInitializationEnd.
 */
package com.zenrivio.vsm.impl.observer;

import app.manager.InitializationListener;
import app.manager.ScanController;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.sdk.vsm.SDKVSMInitBuilder;
import com.zenrivio.vsm.impl.realtime.RealtimeScanListener;

public class VsmInitBuilder implements InitializationListener {

	private Context context;

	private SDKVSMInitBuilder initBuilder;

	public VsmInitBuilder(Context context) {
		this.context = context;
	}

	public void setInitBuilder(SDKVSMInitBuilder initBuilder){
		this.initBuilder = initBuilder;
	}

	public void notifyInitializationEnd(){
		if (initBuilder != null){
			initBuilder.onInitializationEnd();
		}
	}
	
	/**
	 * Does nothing; the end is passed on only when a caller invokes notifyInitializationEnd.
	 */
	@Override
	public void onInitializationEnd() {
	}

	@Override
	public void onInitializationBegin() {
		/**
		 * Init MCS engine
		 */
		initMcsEngine();
		/**
		 * Notify outside layer for initialization begin
		 */
		if (initBuilder != null){
			// Runs after initMcsEngine, so the outer layer is only told once the engine
			// environment exists.
			initBuilder.onInitializationBegin();
		}
	}

    @Override
    public void onEvent(String family, Object instance) {
        if ("sdk:RealtimeScanMgr".equals(family)) {
        	// Assumes that an instance announced under this family is a ScanController; any other
        	// type throws ClassCastException.
        	registerRealtimeListener((ScanController)instance) ;
        }
    }

    private void registerRealtimeListener(ScanController mgr) {
        mgr.addEventListener(new RealtimeScanListener(context)) ;
    }
	/**
	 * Init engine
	 */
	private void initMcsEngine(){
		if (Tracer.isLoggable("DefaultVsmInitBuilder", Log.DEBUG)) {
			Tracer.d("DefaultVsmInitBuilder", "initMcsEngine: init Mcs Engine");
		}
		// Uses the context given to the constructor, which is also the context handed to each
		// RealtimeScanListener.
		McsScanEngine.initEnv(context);
	}

}
