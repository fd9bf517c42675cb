package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.ixsarix.core.JobCallback;
import com.ixsarix.utils.QuaveVexJob;

import java.util.NoSuchElementException;

public class ServerCommandJobService extends BaseWSJobService {

	@Override
	protected boolean handleRequest(final JobParameters params) {
		QuaveVexJob job = QuaveVexJob.getJobById(params.getJobId());
		switch (job) {
		case SEND_CMDS_TO_SERVER: {
			final Context context = this.getApplicationContext();
			final ServerCommandJobService service = this;

				// The queue is drained on a background thread, so handleRequest returns at once.
				BackgroundExecutor.execute(new TraceableRunnable("Command",
                        "launch send") {

                    @Override
                    public void run() {
                        // isEmpty and remove are separate steps, so another drainer can empty the
                        // queue between them. The resulting NoSuchElementException ends the loop,
                        // while any other failure moves on to the next dispatcher.
                        while (!mSendCommandToServerSIQueue.isEmpty()) {
                            try {
                                operationStart(TAG, "send cmds to server");
                                new SendCommandToServerTask(mSendCommandToServerSIQueue.remove(), context, (JobCallback) service, params).send();
                            } catch (Exception exception) {
                                Logger.error(TAG,
                                        "Exception thrown in creating SendCommandToServerThread",exception);
                                if (exception instanceof NoSuchElementException) {
                                    break;
                                }
                            }
                        }
                    }
                });

			break;
		}
		default:
			break;
		}
		return true;
	}


	/**
	 * Returning false tells JobScheduler not to reschedule the job when it is stopped.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}

}
