/*
 * Schedules and shows upsell notifications based on registration, license and EULA state.
 * initialize subscribes to license changes and applies the current state at once. onLicenseChanged
 * either starts the chain for users who still need to register (258, then 259) or, for license
 * type 2, the monthly chain (261, then 262), cancelling the jobs that no longer apply. Jobs run
 * through JobScheduler2 with UpsellNotificationWorker, which passes the stored id back to
 * handleJobTrigger to post the matching notification and schedule the next job in the chain.
 */
package com.zenrivio.verizon.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.AttributeSet;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.concurrent.TimeUnit;

public class UpsellNotificationComponent implements ComponentLifecycle, LicenseListener {

    private static final String TAG = UpsellNotificationComponent.class.getSimpleName();
    /**
     * Context given by the caller; the job, the receiver and the worker build this class with
     * their application context and a null attribute set.
     */
    private Context context;

    /**
     * 30 days is 2,592,000,000 ms; the bimonthly delay is twice that, 5,184,000,000 ms.
     */
    public static final long MONTHLY_DELAY_MILLIS = TimeUnit.DAYS.toMillis(30);
    public static final long BIMONTHLY_DELAY_MILLIS = 2 * MONTHLY_DELAY_MILLIS;

    public UpsellNotificationComponent(Context context, AttributeSet attributes) {
        super();
        this.context = context;
    }

    @Override
    public void initialize() {
        LicenseManager licenseManager = new LicenseManager(context);
        licenseManager.addListener(this);
        // Calling onLicenseChanged right after registering applies the current license without
        // waiting for a change event.
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged() {
        if (isUpsellRequired()) {
            // 258 is the first upsell for users who are not activated or have not accepted the
            // EULA; handleJobTrigger chains 259 from it.
            scheduleJob(258, BIMONTHLY_DELAY_MILLIS, false);
        } else {
            // Don't show upsell notifications if already registered
            cancelJob(258);
            cancelJob(259);
            LicenseManager licenseManager = new LicenseManager(context);
            // License type 2 starts the monthly chain at 261; any other type cancels 261 and 262,
            // so no monthly upsell stays pending.
            if (licenseManager.getLicenseType() == 2) {
                scheduleJob(261, MONTHLY_DELAY_MILLIS, false);
            } else {
                cancelJob(261);
                cancelJob(262);
            }
        }
    }

    /**
     * Upsell is needed when registration storage exists and the device is either not activated or
     * has not accepted the upgrade EULA; a null storage returns false, which leads
     * onLicenseChanged to cancel jobs 258 and 259.
     */
    private boolean isUpsellRequired() {
        RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
        // For this package the upgrade EULA must be accepted as well; other packages count it as accepted.
        boolean hasEULA = !"com.renratro.android.verizon.vms".equals(context.getPackageName()) ||
                ((ConfigFile)
                    new ConfigStorage(context).getStorage("grace.period.cfg"))
                        .getBoolean("upgrade_eula_accepted", false);

        return null != registrationStorage
                && (!registrationStorage.isActivated() || !hasEULA);
    }

    /**
     * Returns early when work with this id is already found, so repeated license events do not
     * restart the 30- or 60-day wait. The id is stored under "notification_id", the key that the
     * worker, the job and the receiver read back.
     */
    public void scheduleJob(int id, long duration, boolean overwriteExisting) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Scheduling Job Id " + id + " for duration " + duration);
        }
        if (isJobScheduled(id)) {
            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.d(TAG, "Job Id " + id + " Already scheduled");
            }
            return;
        }

        Data data = new Data.Builder().putInt
                ("notification_id", id).build();

        JobScheduler2.schedule(context, UpsellNotificationWorker.class, id, duration, false, true, data);
    }

    private boolean isJobScheduled(int jobId) {
        // Work is looked up by the id as a string, for example "258".
        return JobScheduler2.findWork(context, String.valueOf(jobId));
    }

    private void cancelJob(int jobId) {
        JobScheduler2.cancel(context, jobId);
    }

    /**
     * Any null title, content or intent name switches to the fallback: id 57005 with the monthly
     * strings. For example, a trigger with the default id -1 leaves title null and posts that
     * fallback.
     */
    private void showNotification(int id, String title, String content, String intentName) {
        if (title == null || content == null || intentName == null) {
            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.d(TAG, "Showing fallback notification since values are invalid");
            }
            id = 57005;
            title = context.getString(R.string.secure_monthly_title);
            content = context.getString(R.string.secure_monthly_content);
            intentName = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString();
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle((CharSequence) title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSmallIcon(com.zenrivio.framework.resources.R.drawable.ic_as_ntf)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Android O and later the channel is created with low importance each time a
            // notification is shown.
            String channelId = "upsell_notif_channel_id";
            CharSequence channelName = "upsell_notif_channel_name";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationBuilder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The intent is addressed only by its action string, and the extra marks the notification
        // as what opened the screen.
        Intent intent = new Intent(intentName);
        intent.putExtra(context.getString(R.string.last_trigger_action),
                context.getString(R.string.notification));

        PendingIntent pendingIntent;
        // The request code is the notification id, so each id has its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces an older one for the same id, and FLAG_IMMUTABLE is
        // required from Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        if (notification != null) {
            // Posting under id replaces a notification with the same id that is still shown.
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Maps a fired job id to its notification: 258 shows the first text and schedules 259 in 60
     * days, and 259 shows the default text. 261 only schedules 262 in 30 days and shows nothing,
     * while 262 alternates between two texts. Any other id leaves title null and falls back in
     * showNotification.
     */
    public void handleJobTrigger(int id) {

        String title = null;
        String content = null;
        String intentName = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString();

        if (id == 258) {
            title = context.getString(R.string.non_active_alternate_first_title);
            content = context.getString(R.string.non_active_alternate_first_content);
            scheduleJob(259, BIMONTHLY_DELAY_MILLIS, true);
        } else if (id == 259) {
            title = context.getString(R.string.non_active_alternate_default_title);
            content = context.getString(R.string.non_active_alternate_default_content);
        } else if (id == 261) {
            scheduleJob(262, MONTHLY_DELAY_MILLIS, true);
            return;
        } else if (id == 262) {
            int counter = VerizonSettings.getInstance(context).getUpsellNotificationCount();
            // The stored count alternates the text: even counts such as 0 use the alternate
            // monthly text, odd ones the plain monthly text, and the count goes up after each 262
            // trigger.
            boolean isNotificationNotify = counter % 2 == 0;
            if (isNotificationNotify) {
                title = context.getString(R.string.secure_alternate_monthly_title);
                content = context.getString(R.string.secure_alternate_monthly_content);
            } else {
                title = context.getString(R.string.secure_monthly_title);
                content = context.getString(R.string.secure_monthly_content);
            }
            VerizonSettings.getInstance(context).increaseUpsellNotificationCount();
        }


        showNotification(id, title, content, intentName);
    }

    @Override
    public String getName() {
        return "upsell-notification";
    }

    @Override
    public void reset() {
        // NOP
    }

    @Override
    public void onLowMemory() {
        // NOP
    }
}
