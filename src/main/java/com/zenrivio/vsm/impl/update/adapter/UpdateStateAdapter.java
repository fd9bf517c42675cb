/*
 * Presents an update task to SDK callers as a VSMUpdateState, reading progress, status and the
 * updated flag from the task on each call; status goes through UpdateStatusConverter.
 */
package com.zenrivio.vsm.impl.update.adapter;

import app.manager.UpdateManager.UpdateRequest;
import app.manager.UpdateManager.UpdateTask2;

import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMStatus;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateRequest;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateState;

public class UpdateStateAdapter implements VSMUpdateState {
	private UpdateTask2 state;

	public UpdateStateAdapter(UpdateTask2 aState) {
		this.state = aState;
	}

	@Override
	public float getProgress() {
		return this.state.getProgress();
	}

	@Override
	public VSMStatus getStatus() {
		return UpdateStatusConverter.toVsmStatus(this.state.getState());
	}

	@Override
	public VSMUpdateRequest getUpdateRequest() {
		UpdateRequest request = this.state.getUpdateRequest();
		// Only requests built as UpdateRequestAdapter carry an SDK request; any other request, or
		// none, gives null.
		if (request instanceof UpdateRequestAdapter) {
			return ((UpdateRequestAdapter) request).getRequest();
		}
		return null;
	}

	@Override
	public boolean isUpdated() {
		return this.state.isUpdated();
	}

}
