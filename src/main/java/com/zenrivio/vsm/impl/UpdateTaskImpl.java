/*
 * Runs one definition update through the UpdateManager that VirusScanManager supplies, and turns
 * its callbacks into an UpdateState plus one completion code for the UpdateObserver. The owner
 * builds the task, may call setProxy, and then calls startUpdate. startUpdate builds a request
 * from the properties provider's PreferenceHelper and registers this object as the callback. While
 * the update runs, onUpdateStarted and onUpdateProgress record status and error codes.
 * onUpdateFinished or onUpdateCancelled then sets the final status and reports to the observer.
 * getState polls the live handle and cancel forwards to it; both fall back to stored data until
 * startUpdate has produced a handle.
 */
package com.zenrivio.vsm.impl;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.sdk.vsm.UpdateObserver;
import com.zenrivio.sdk.vsm.UpdateProxy;
import com.zenrivio.sdk.vsm.UpdateState;
import com.zenrivio.sdk.vsm.UpdateTask;

import app.manager.UpdateManager;
import app.manager.VirusScanManager;

/**
 * UpdateTask class. It handles one task of definition update.
 *
 */
public class UpdateTaskImpl implements UpdateTask, UpdateManager.UpdateCallback {
	private UpdateObserver observer;
	private VirusScanImpl propertiesProvider;
	private int updateType;
	private UpdateProxy updateProxy;
	/**
	 * Completion code passed to the observer when an update ends in a Failed state. startUpdate
	 * resets it to -3, and only onUpdateProgress changes it otherwise.
	 */
	private int updateError = -3;
	private UpdateManager updateMgr;
	/**
	 * Stays null until startUpdate gets a handle. Until then cancel does nothing and getState
	 * returns the last stored status.
	 */
	private UpdateManager.UpdateTask2 updateHandle = null;
	private UpdateStateImpl updateState = null;

	UpdateTaskImpl(final Context appContext, final int update,
			final VirusScanImpl pp, final UpdateObserver observer) {
		this.updateState = new UpdateStateImpl();
		this.observer = observer;
		propertiesProvider = pp;
		updateType = update;

		// If no VirusScanManager instance is available, updateMgr stays null and startUpdate does
		// nothing.
		final VirusScanManager mgr = VirusScanManager.getInstance(appContext);
		if (mgr != null) {
			updateMgr = (UpdateManager) mgr.getManager("sdk:McsUpdateMgr");
		}
	}

	void setProxy(UpdateProxy proxy) {
		this.updateProxy = proxy;
	}

	public void startUpdate() {
		if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
			Tracer.d("UpdateTaskImpl", "update called");
		}
		if (updateMgr != null) {
			// Reset so that a failure code from an earlier run of this task is not reported for
			// this run.
			updateError = -3;
			updateHandle = updateMgr.startUpdate(createUpdateRequest(), this);

			if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
				Tracer.d("UpdateTaskImpl", "update api called");
			}
		}
	}

	/**
	 * Returns null when there is no properties provider. Otherwise the URLs, peg number, downgrade
	 * flag and connect timeout come from preferences, and a proxy is included only if setProxy
	 * supplied one.
	 */
	private UpdateManager.UpdateRequest createUpdateRequest() {
		McsEnv.McsProxy mcsProxy = null;
		UpdateManager.UpdateRequest updateRequest = null;
		if (propertiesProvider != null) {
			// prepare Mcs Proxy if it is set.
			PreferenceHelper props = (PreferenceHelper) (propertiesProvider
					.getProperties());
			if (this.updateProxy != null) {
				mcsProxy = new McsEnv.McsProxy();
				// Proxy type 2 selects SOCKS and any other value selects HTTP. SOCKS always gets
				// SOCKS_NONE auth, while HTTP uses basic auth only when the auth type is 1. For
				// example, type 2 with auth type 1 still yields SOCKS_NONE.
				mcsProxy.mProxyType = this.updateProxy.getProxyType() == 2 ? McsEnv.McsProxy.PROXY_TYPE.SOCKS
						: McsEnv.McsProxy.PROXY_TYPE.HTTP;
				mcsProxy.mAddress = this.updateProxy.getAddress();
				if (McsEnv.McsProxy.PROXY_TYPE.SOCKS == mcsProxy.mProxyType) {
					mcsProxy.mAuthType = McsEnv.McsProxy.AUTH_TYPE.SOCKS_NONE;
				} else {
					mcsProxy.mAuthType = this.updateProxy.getAuthType() == 1 ? McsEnv.McsProxy.AUTH_TYPE.HTTP_BASIC
							: McsEnv.McsProxy.AUTH_TYPE.HTTP_NONE;
				}
				mcsProxy.mPort = this.updateProxy.getPort();
				mcsProxy.mUserName = this.updateProxy.getUserName();
				mcsProxy.mPassword = this.updateProxy.getPassword();
				
				if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
					Tracer.d("UpdateTaskImpl", "Update with Proxy");
				}
			}
			updateRequest = new UpdateManager.UpdateRequest(updateType,
					props.getStringValue("mcs.uv_dat_url"),
					props.getStringValue("mcs.ml_dat_url"), null,
					props.getStringValue("mcs.peg_number"), null, mcsProxy,
					props.getBoolean("mcs.allow_downgrade"),
					props.getInt("com.zenrivio.vsm.mcs.update.connect.timeout"));
		}
		return updateRequest;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
			Tracer.d("UpdateTaskImpl", "Cancelling Update called :"
					+ this.updateHandle);
		}
		if (updateHandle != null) {
			if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
				Tracer.d("UpdateTaskImpl", "Cancelling Update");
			}
			updateHandle.cancel();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateState getState() {
		// Refreshes updateState from the live handle before returning it. The same UpdateStateImpl
		// object is returned on every call.
		if (updateHandle != null) {
			mapState(updateHandle.getState());
		}
		return updateState;
	}

	@Override
	public void onUpdateCancelled(UpdateManager.UpdateTask2 updateTask2) {
		// Reports code 1 to the observer, the same code onUpdateFinished uses when a task ends
		// Canceled.
		updateState.setStatus(5);
		if (observer != null) {
			observer.onCompleted(1);
		}
	}

	// maps the update manager state to the UpdateState status value
	private void mapState(UpdateManager.UpdateState2 src) {
		int dstState;
		switch (src) {
		case Connecting:
			dstState = 1;
			break;
		case Downloading:
			dstState = 2;
			break;
		case Installing:
			dstState = 3;
			break;
		case Canceling:
			dstState = 4;
			break;
		case Canceled:
			dstState = 5;
			break;
		case Failed:
			dstState = 6;
			break;
		case Succeeded:
			dstState = 7;
			break;
		default:
			// Any state not listed above maps to status 0.
			dstState = 0;
			break;
		}
		updateState.setStatus(dstState);
	}

	@Override
	public void onUpdateFinished(UpdateManager.UpdateTask2 task,
			McsUpdate.Result result) {
		// The properties provider is notified first, before the status and the observer are
		// updated.
		if (propertiesProvider != null) {
			propertiesProvider.onUpdateFinished();
		}

		// The result depends only on the task's final state. Succeeded gives status 7 and observer
		// code 0, and Canceled gives status 5 and code 1. Any other state gives status 6 plus the
		// last updateError: for example -2 after a progress status of -4, or -3 if no failing
		// status ever arrived.
		UpdateManager.UpdateState2 state = task.getState();
		final boolean isSuccess = (UpdateManager.UpdateState2.Succeeded == state);
		final boolean isCancelled = (UpdateManager.UpdateState2.Canceled == state);
		if (isSuccess) {
			updateState.setStatus(7);
		} else if (isCancelled) {
			updateState.setStatus(5);
		} else {
			updateState.setStatus(6);
		}
		if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
			Tracer.d("UpdateTaskImpl", "onFinish called isSuccess:" + isSuccess
					+ ", isCancelled:" + isCancelled + ", updateError:"
					+ this.updateError);
		}
		if (observer != null) {			
			if(isSuccess){
				observer.onCompleted(0);
			}else if ( isCancelled){
				observer.onCompleted(1);
			}else{
				// for Failed.
				observer.onCompleted(updateError);   
			}
		}
		// Unregisters this task from the manager once its result has been reported.
		updateMgr.removeUpdateCallback(this);
	}

	@Override
	public void onUpdateStarted(UpdateManager.UpdateTask2 task) {
		// Status 2 is set first and is replaced by 3 only when the task is already in the
		// Installing state.
		updateState.setStatus(2);
		updateState.setProgress(task.getProgress());
		UpdateManager.UpdateState2 state = task.getState();
		if (UpdateManager.UpdateState2.Installing == state) {
			updateState.setStatus(3);
			if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
				Tracer.d("UpdateTaskImpl", "Set Update state to : "
						+ updateState.getStatus());
			}
		}
	}

	@Override
	public void onUpdateProgress(McsUpdate.Status status) { 
		if (status == null) {
			return;
		}
		// Only statuses from scanner IDs below 4 count. A status of 0, or any value outside
		// -4..-1, leaves updateError unchanged.
		if (status.getScannerID() < 4) {
			if (status.getUpdateStatus() != 0) {
				switch (status.getUpdateStatus()) { // set the update error
													// values for failure
				case -4:
				case -3:
					updateError = -2;
					break;

				case -2:
				case -1:
					updateError = -1;
					break;

				default:
					break;
				}
			}
			if (Tracer.isLoggable("UpdateTaskImpl", Log.DEBUG)) {
				Tracer.d("UpdateTaskImpl", "reportUpdateStatus called UpdateError:" + updateError);
			}
		}
	}
}
