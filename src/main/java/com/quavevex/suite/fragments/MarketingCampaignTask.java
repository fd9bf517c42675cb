/*
 * Startup task that lets CampaignHandler act on the launching intent; if the handler reports it
 * consumed the intent, the activity is finished, otherwise the task signals completion.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.campaign.CampaignHandler;

public class MarketingCampaignTask extends TaskFragment {

	@Override
	public void execute() {
		Activity activity = getActivity();
		if (activity != null) {
			try {

				// When the intent is consumed, this returns before notifyFinished; an exception is
				// logged and falls through to notifyFinished.
				if (CampaignHandler.handleIntent(activity, activity.getIntent())) {
					activity.finish();
					return;
				}

			} catch (Exception ex) {
				// Catchall
				Logger.warn("MarketingCampaignTask",
						"execute()", ex);
			}
		}

		// Notify completion of this task
		notifyFinished();
	}
}
