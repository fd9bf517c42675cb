package com.zenrivio.csp.common.scheduler;

import android.content.Context;

import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.api.CSPConnectionResponse;
import com.zenrivio.csp.common.result.ConnectionCallbacks;
import com.zenrivio.csp.common.result.CspResult;
import com.zenrivio.csp.core.CspCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes the scheduler's task of each type. Each task is one call of the CSP core service named
 * after the task: the uploads and the channel refresh repeat once a day, the enrollment tasks run
 * once.
 */
public final class ScheduledTaskFactory {
    private static final long DAY = 24 * 60 * 60;

    private ScheduledTaskFactory() {
    }

    public static ScheduledTask createTask(Context context, ETaskType type) {
        switch (type) {
            case DA_UPLOAD_TASK:
            case INSTRUMENTATION_TASK:
            case CHANNEL_TASK:
                return new CspServiceTask(context, type, DAY, true);
            case ENROLLMENT_TASK:
            case ENROLLMENT_DATA_UPLOAD_TASK:
                return new CspServiceTask(context, type, 0, false);
            default:
                return null;
        }
    }

    /**
     * Sends the task to the CSP service and waits for its answer: an answer ends the run (a task
     * that runs once is then removed), no answer is a network error.
     */
    static final class CspServiceTask extends ScheduledTask {
        private final Context context;

        CspServiceTask(Context context, ETaskType type, long frequency, boolean repeating) {
            super(type, frequency, repeating);
            this.context = context.getApplicationContext();
        }

        @Override
        public ETaskStatus execute() {
            final CountDownLatch connected = new CountDownLatch(1);
            final boolean[] connectedOk = new boolean[1];
            CSPConnection connection = new CSPConnection.Builder(context).addApi(CspCore.API)
                    .addConnectionCallbacks(new ConnectionCallbacks() {
                        @Override
                        public void onSuccess(CSPConnectionResponse resp) {
                            connectedOk[0] = true;
                            connected.countDown();
                        }

                        @Override
                        public void onFailure(CSPConnectionResponse resp) {
                            connected.countDown();
                        }

                        @Override
                        public void onStop(CSPConnectionResponse resp) {
                        }
                    }).build();
            connection.connect();
            try {
                if (!connected.await(30, TimeUnit.SECONDS) || !connectedOk[0]) {
                    return ETaskStatus.NetworkError;
                }
                CspResult result = connection.call(CspCore.API, getTaskName(),
                        new JSONObject().put("runCount", getRunCount()).toString(), new CspResult());
                if (result.getStatus().getStatusCode() < 0) {
                    return ETaskStatus.NetworkError;
                }
                if (!result.getStatus().isSuccess()) {
                    return ETaskStatus.TaskFailed;
                }
                return isRepeating() ? ETaskStatus.TaskSucceeded : ETaskStatus.TaskRemove;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ETaskStatus.TaskFailed;
            } catch (JSONException e) {
                return ETaskStatus.TaskFailed;
            } finally {
                connection.disconnect();
            }
        }
    }
}
