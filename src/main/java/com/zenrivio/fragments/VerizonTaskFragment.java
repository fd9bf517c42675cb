/*
 * Picks one of two flows when the task starts, using ConfigManager. The wireline flow marks the
 * capture camera visible and finishes the task at once. The wireless flow calls the subclass's
 * onWirelessFlow and does not call notifyFinished here.
 */
package com.zenrivio.fragments;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

public abstract class VerizonTaskFragment extends TaskFragment {
	private static final String TAG = VerizonTaskFragment.class.getSimpleName();
	
	@Override
	public void onStartTask() {
		if (ConfigManager.getInstance(getActivity()).isWirelineFlow()) {
			Logger.debug(TAG, "Wireline flow detected");
			SettingsStore.getInstance(getActivity()).setCaptureCameraVisible(true);
			notifyFinished();
		}
		else {
			Logger.debug(TAG, "Wireless flow detected");
			onWirelessFlow();
		}
	}
 
	public abstract void onWirelessFlow();
}
