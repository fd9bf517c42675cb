/*
 * Forwards action-finished callbacks from the threat controller to an SDK result listener, turning
 * the threat name into an SDK action type first.
 */
package com.zenrivio.vsm.impl.threat.adapter;

import app.manager.ThreatController.ActionResultHandler;

import com.zenrivio.sdk.vsm.manager.VSMThreatManager.VSMActionResultListener;

public class ActionResultAdapter implements ActionResultHandler {
	private final VSMActionResultListener listener;
	
	public ActionResultAdapter(VSMActionResultListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onActionFinished(String threatName, boolean success) {
		// A null listener turns every callback into a no-op.
		if (listener != null) {
			listener.onActionFinished(ContentTypeConverter.toActionType(threatName), success);
		}
	}

}
