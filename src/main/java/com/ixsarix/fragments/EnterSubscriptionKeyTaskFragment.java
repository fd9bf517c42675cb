/*
 * Task that sends the user to subscription-key entry when config forces a key during activation,
 * keys are enabled and storage says a key is required; otherwise the task just finishes.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

public class EnterSubscriptionKeyTaskFragment extends TaskFragment{
	
	@Override
	public void execute() {
		Activity activity = getActivity();
		if(activity != null) {
			ConfigManager config = ConfigManager.getInstance(activity);
			DataStorage ds = DataStorage.getInstance(activity);
			if (config.getBoolConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION)
					&& config.getBoolConfig(ConfigManager.Configuration.SUB_KEY_ENABLED)
					&& ds.isSubKeyRequired()) {
				// Opens the entry screen with an empty PIN and the from-activation flag set to
				// true, then finishes the host activity; this branch does not call notifyFinished.
				Intent intent = IntentFactory.create(activity,
	            		QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.toString()
	                        );
				intent.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), "");
				intent.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true);
				startActivity(intent);
				activity.finish();
			} else {
				notifyFinished();
			}
		}
	}
}
