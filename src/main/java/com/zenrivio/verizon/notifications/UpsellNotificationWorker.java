/*
 * WorkManager worker that JobScheduler2 runs for the ids scheduled by UpsellNotificationComponent;
 * it reads the id back from its input data and calls handleJobTrigger.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.debug.Tracer;
import com.zenrivio.commandService.BaseWSWorker;

public class UpsellNotificationWorker extends BaseWSWorker {

    private static final String TAG = UpsellNotificationWorker.class.getSimpleName();

    public UpsellNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // The same "notification_id" key that scheduleJob writes; -1 when absent, which leads
            // to the fallback notification.
            int id = getInputData().getInt("notification_id", -1);
            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.d(TAG, "Showing notification for Job Id " + id);
            }
            UpsellNotificationComponent upsellNotificationComponent =
                    new UpsellNotificationComponent(getApplicationContext(), null);
            upsellNotificationComponent.handleJobTrigger(id);
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }
}
