/*
 * When the scheduled grace check fires, it cancels the task named
 * "mfe.verizon.upgrade.grace.check" and marks the grace period as expired in grace.period.cfg. If
 * the upgrade EULA was not accepted and the license type is 5, it stops the grace period. A
 * background task then refreshes the license and returns the activity stack to its root. When this
 * app's package owns the top task, that task also opens the splash screen and tracks an analytics
 * event. callback.onFinish runs as soon as that work is posted, without waiting for it.
 */
package com.zenrivio.verizon.upgrade;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.migration.GracePeriodManager;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.TaskScheduler;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public final class GracePeriodExpiredCheckReminder implements ScheduleReminder {

    private static final long serialVersionUID = 5076452965421043425L;

    @Override
    public void onFire(final Context context, int startId, ScheduleCallback callback) {
        Logger.debug("GracePeriodExpiredCheckReminder", "Grace time is up!");
        // Removes any pending grace check task under this name before the expired state is
        // written.
        new TaskScheduler(context).cancel("mfe.verizon.upgrade.grace.check");
        // The cast requires getStorage to return a ConfigFile for "grace.period.cfg"; any other
        // type throws ClassCastException before the flags are written.
        ConfigFile prop = (ConfigFile) new ConfigStorage(context).getStorage("grace.period.cfg");
        //Mark the grace period as expired
        prop.edit()
                .putBoolean("grace_period_started", false)
                .putBoolean("grace_period_expired", true).commit();

        LicenseManager licenseManager = new LicenseManager(context);
        // The license type is read after the expired flag is committed, and only the value 5 leads
        // to stopping the grace period below.
        int licenseState = licenseManager.getLicenseType();

        boolean isUpgradeEULAAccepted = prop.getBoolean("upgrade_eula_accepted", false);
        //Upgrade EULA is not accepted and the license is in state 5
        if (isUpgradeEULAAccepted == false && licenseState == 5) {
            Logger.debug("GracePeriodExpiredCheckReminder", "Stop grace period!");
            //stop grace period
            GracePeriodManager.getInstance(context).stopGracePeriod();
            // The license refresh and navigation run off the calling thread, so callback.onFinish
            // below may report completion before the splash screen opens.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    new LicenseManager(context).refresh();
                    new ActivityStackLauncher(context).launch(ActivityStackTarget.ROOT);
                    // The splash is shown only when this app's package holds the top running task;
                    // otherwise this run ends after the refresh and the root launch.
                    if(isAppOnTop(context))
                    {
                        Logger.debug("GracePeriodExpiredCheckReminder", "Go to splash flow to make sure EULA shows to user.");

                        try {
                            // FLAG_ACTIVITY_NEW_TASK is added because the given context need not
                            // be an Activity, and starting an activity from a non-Activity context
                            // requires a new task.
                            Intent intent = IntentFactory
                                    .createIntent(context, QuaveVexIntents.SHOW_SPLASH.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                            // The event is tracked only if the intent was created and started
                            // without throwing; any exception from these steps is caught and
                            // ignored.
                            AnalyticsEvents.trackEvent(context, VZGAEvent.GRACE_PERIOD_EXPIRED);

                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }
        // Reached on every path, whether or not the grace period was stopped.
        callback.onFinish();
    }

    /**
     * Asks ActivityManager for at most one running task and compares its top activity's package
     * with this app's package. It returns false when the service is missing or the task list is
     * null or empty.
     */
    @SuppressWarnings("deprecation")
    private boolean isAppOnTop(Context context)
    {
        boolean on_top = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null) {
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
            if ((taskInfoList != null) && (taskInfoList.size() > 0)) {
                String cName = taskInfoList.get(0).topActivity.getPackageName();
                if (context.getApplicationInfo().packageName.equals(cName)) {
                    on_top = true;
                }
            }
        }

        return on_top;
    }

}
