package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Submits the user's survey answers to the survey service. That service cannot be had here, so a
 * pending submission stays pending.
 */
public class SurveySubmitTask extends SchedulerTask {

	public SurveySubmitTask(Context context) {
		super(context);
	}

	@Override
	protected void run() {
		if (DataStorage.getInstance(context).isSurveySubmitPending()) {
			Logger.d("SurveySubmitTask", "No survey service; the submission stays pending");
		}
	}
}
