/*
 * Background worker that asks the Play Core update manager whether a newer app version is
 * available and, if so, posts a notification that opens VZWSplashActivity with the in-app upgrade
 * action. The check is asynchronous: checkForUpdate only registers a success listener, and
 * showUpdateNotification runs from it later. That method posts the notification and then records
 * in the settings that it was shown.
 */
package com.zenrivio.verizon.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.debug.Tracer;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWInAppUpdateCheckWorker extends BaseWSWorker {

    private static final String TAG = VZWInAppUpdateCheckWorker.class.getSimpleName();
    private Context context;

    public VZWInAppUpdateCheckWorker(Context context,
                                     WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context.getApplicationContext();
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "do work called");
        }
        // doWork returns success right after the request is issued and before the listener runs,
        // so the result says nothing about whether an update was found.
        checkForUpdate(getApplicationContext());
        return ListenableWorker.Result.success();
    }

    /**
     * Static, so it can be called without a worker; a failed lookup posts nothing because only a
     * success listener is attached.
     */
    public static void checkForUpdate(final Context context) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                int availability = appUpdateInfo.updateAvailability();
                if (Tracer.isLoggable(TAG, 3)) {
                    Tracer.d(TAG, "status: " + availability);
                }
                // 2: an update is available
                if (availability == 2) {
                    if (Tracer.isLoggable(TAG, 3)) {
                        Tracer.d(TAG, "displaying the notification");
                    }
                    showUpdateNotification(context);
                }
            }
        });
    }

    private static void showUpdateNotification(Context context) {
        String title = context.getString(R.string.in_ap_update_notification_title);
        String content = context.getString(R.string.in_app_update_notification_desc);
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Adding notification to tray");
        }
        // Uses the same channel id resource as the EULA reminder and dismisses itself when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.vzw_mms_channel_id))
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle((CharSequence) title)
                .setAutoCancel(true).setContentText(content);
        Intent intent = new Intent(context, VZWSplashActivity.class);
        // The action lets the splash activity tell this entry point apart from the others.
        intent.setAction(QuaveVexIntents.IN_APP_UPGRADE_NOTIFICATION_CLICKED.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT is also used by the EULA reminder, but the
        // different action makes the intents unequal, so each keeps its own PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }


        NotificationPoster poster = new NotificationPoster(context);
        poster.show(builder, R.integer.in_app_update_notification);

        // Recorded only after the notification has been handed to the poster.
        VerizonSettings.getInstance(context).setInAppUpdateNotificationShown();
    }
}
