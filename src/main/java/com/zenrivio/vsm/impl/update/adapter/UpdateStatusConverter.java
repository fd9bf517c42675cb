/*
 * Maps the update manager's task states to SDK VSMStatus values one to one.
 */
package com.zenrivio.vsm.impl.update.adapter;

import app.manager.UpdateManager.UpdateState2;

import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMStatus;

public class UpdateStatusConverter {

	public static VSMStatus toVsmStatus(UpdateState2 aState) {
		VSMStatus status = null;
		switch (aState) {
		case Canceled:
			status = VSMStatus.CANCELED;
			break;
		case Downloading:
			status = VSMStatus.DOWNLOADING;
			break;
		case Connecting:
			status = VSMStatus.CONNECTING;
			break;
		case Failed:
			status = VSMStatus.FAILED;
			break;
		case Installing:
			status = VSMStatus.INSTALLING;
			break;
		case Succeeded:
			status = VSMStatus.SUCCEEDED;
			break;
		case Canceling:
			status = VSMStatus.CANCELLING;
			break;
		// Any other state falls through to READY, while a null aState throws NullPointerException
		// at the switch, as Java's enum switch does.
		default:
			status = VSMStatus.READY;
			break;
		}
		return status;
	}
}
