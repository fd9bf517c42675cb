/*
 * Base for reminders that a JobScheduler job run by VFWSchedulerService shows later. A subclass
 * names its job and delay, schedule() books the job, and the subclass's own show or update logic
 * calls post() once the reminder is due. Unless notificationId() is overridden, the job id also
 * serves as the notification id and the PendingIntent request code, so booking, cancelling and
 * replacing all key off one number.
 */
package com.zenrivio.verizon.notifications;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenrivio.verizon.services.VFWSchedulerService;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.quavevex.suite.R;

/**
 * A reminder notification whose next showing is a VFWSchedulerService job (the job ids of
 * VZWSAndroidJob), so it comes back after a reboot through the boot job.
 */
abstract class ScheduledNotification {

    protected final Context context;
    /**
     * True when the object was built on the boot path. Subclasses rebook a reminder that is not
     * yet due only when it is set.
     */
    protected final boolean systemBooted;

    ScheduledNotification(Context context, boolean systemBooted) {
        // Keeps the application context, so holding this object never keeps an activity alive.
        this.context = context.getApplicationContext();
        this.systemBooted = systemBooted;
    }

    /** The job that shows this notification. */
    protected abstract VZWSAndroidJob job();

    /** Time from scheduling to showing. */
    protected abstract long delayMillis();

    /** The notification id. */
    protected int notificationId() {
        return job().getId();
    }

    public void schedule() {
        // Scheduling again with the same job id replaces the pending job, so repeated calls leave
        // a single job. setPersisted(false) means a reboot drops the job.
        JobInfo info = new JobInfo.Builder(job().getId(), new ComponentName(context, VFWSchedulerService.class))
                .setMinimumLatency(delayMillis())
                .setPersisted(false)
                .build();
        context.getSystemService(JobScheduler.class).schedule(info);
    }

    public void resetAlarm() {
        context.getSystemService(JobScheduler.class).cancel(job().getId());
    }

    public void cancel() {
        // Stops the pending job first, so the notification is not posted again after it has been
        // removed.
        resetAlarm();
        new NotificationPoster(context).cancel(notificationId());
    }

    protected void post(int titleRes, int textRes, Intent tap) {
        String title = context.getString(titleRes);
        String text = context.getString(textRes);
        // FLAG_UPDATE_CURRENT lets a newer tap intent replace the extras of an existing
        // PendingIntent with the same request code. From Android 12 (S) a mutability flag is
        // required, so FLAG_IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using notificationId() as the request code keeps each notification's tap PendingIntent
        // apart from the others.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.vzw_mms_channel_id))
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId(), tap, flags));
        new NotificationPoster(context).show(builder, notificationId());
    }
}
