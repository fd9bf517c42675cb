/*
 * Runs as a one-shot task. When the activity's intent is a marketing intent, it checks the payment
 * mode if ODT is enabled and otherwise starts ODT. Every exception is caught and logged, and
 * notifyFinished runs on every path.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.marketing.MarketingIntent;
import com.ixsarix.utils.ODTUtils;

public class URLMarketingCampaignFragment extends TaskFragment {

	private static String logTag = "URLMarketingCampaignFragment";

	public URLMarketingCampaignFragment() {

	}

	@Override
	public void execute() {
		Logger.debug(logTag, "Executing the URLMarketingCampaignFragment");
		try {
			Activity context = getActivity();
			// A null activity or intent throws here and lands in the NullPointerException handler.
			if (MarketingIntent.isMarketingIntent(context.getIntent())) {
				Logger.debug(logTag, "Starting the payment");

				if(ODTUtils.isODTEnabled(context.getApplicationContext())) {
					ODTUtils.checkPaymentMode(context, null, false);
				}

				else {
					ODTUtils.startODT(context.getApplicationContext());
				}
			}
		} catch (NullPointerException e) {
			if (Logger.isLoggable(logTag, Log.ERROR)) {
				Logger.error(logTag, "Null pointer exception: " + e);
			}
		} catch (Exception e) {
			if (Logger.isLoggable(logTag, Log.ERROR)) {
				Logger.error(logTag, "Exception: " + e );
			}
		}

		finally {
			// In finally, so the task reports completion even after a logged exception.
			notifyFinished();
		}

	}

}
