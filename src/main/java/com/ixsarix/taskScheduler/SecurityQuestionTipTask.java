/*
 * Shows the security-question tip screen and queues itself again a week later, for as long as
 * shouldShow holds; once it fails, the chain ends. cancelReminder stores a never-remind flag and
 * cancels the queued job.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.SchedulerWorker;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Reminds the user, every few days, to set the security questions that unlock a forgotten PIN,
 * until they are set or the user asks for no more reminders.
 */
public class SecurityQuestionTipTask extends SchedulerTask {
	/**
	 * 7 days = 604,800,000 ms.
	 */
	public static final long INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;
	private static final String KEY_NEVER_REMIND = "sq_tip_never_remind";

	public SecurityQuestionTipTask(Context context, WorkerCallback callback, Data data) {
		super(context, callback);
	}

	@Override
	protected void run() {
		if (!shouldShow(context)) {
			return;
		}
		Intent intent = QuaveVexIntents.SHOW_SECURITY_QUESTION_USER_TIP.getIntentObj(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// REPLACE drops any run already queued, so the next tip comes a full interval after this
		// one.
		JobScheduler2.schedule(context, SchedulerWorker.class, QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId(),
				INTERVAL_MS, true, false, ExistingWorkPolicy.REPLACE, null);
	}

	public static boolean shouldShow(Context context) {
		DataStorage storage = DataStorage.getInstance(context);
		// True only for an activated device with no security question stored and no never-remind
		// flag; the flag defaults to false when never set.
		return storage.isActivated() && TextUtils.isEmpty(storage.getSecurityQuestion())
				&& !storage.getBoolean(KEY_NEVER_REMIND, false);
	}

	public static void cancelReminder(Context context) {
		// The flag is stored before cancelling, so a run already started still finds shouldShow
		// false.
		DataStorage.getInstance(context).putBoolean(KEY_NEVER_REMIND, true);
		JobScheduler2.cancel(context, QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId());
	}
}
