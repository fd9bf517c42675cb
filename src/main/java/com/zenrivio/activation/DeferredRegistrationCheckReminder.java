/*
 * Runs as a scheduled reminder that acts only when the license type reads 5. It then writes fixed
 * subscription values and, on a background thread, announces the license change and clears every
 * stacked activity. If this app's activity is in the foreground, it also opens the phone
 * activation screen. The schedule is finished on every firing, whatever the license type.
 */
package com.zenrivio.activation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.StackScope;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public final class DeferredRegistrationCheckReminder implements ScheduleReminder {
    private static final long serialVersionUID = 5076452965421043439L;

    @Override
    public void onFire(final Context context, int taskId, ScheduleCallback schedule) {
        LicenseManager lm = new LicenseManager(context);
        // Any other license type skips all work but still reaches onFinish below.
        if(lm.getLicenseType() == 5) {
            ConfigManager.getInstance(context).setSubscriptionInfo(6
                    , 999999
                    , System.currentTimeMillis()
                    , System.currentTimeMillis()
                    , true);

            // The notify, stack clear and activity launch run off the calling thread, so onFinish
            // below can run before they do.
            BackgroundExecutor.execute(new Runnable(){
                @Override
                public void run() {
                    Logger.debug("DeferredRegistrationCheckReminder", "Response Handler notifiy lic changed");
                    LicenseManager.notifyLicenseChanged(context);
                    new ActivityStackLauncher(context).clear(StackScope.ALL);
                    Logger.debug("DeferredRegistrationCheckReminder", "check is running");
                    if (isAppOnTop(context)) {
                        Logger.debug("DeferredRegistrationCheckReminder", "launch registration.");
                        // A failure to resolve or start the activation screen is logged rather
                        // than thrown, so it cannot end the background task with an exception.
                        try{
                            Intent intent = IntentFactory.create(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
                            // NEW_TASK is needed because the launch comes from a plain Context
                            // rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }catch(Exception e){
                            Logger.warn("DeferredRegistrationCheckReminder", "startActivity", e);
                        }
                    }
                }
            });
        }
        schedule.onFinish();
    }
    
    /**
     * Returns true only when the top activity of the first running task belongs to this app's
     * package. It stays false if the ActivityManager is missing or no task comes back.
     */
    private boolean isAppOnTop(Context context) {
        boolean result = false;

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // One task is enough, since only the first entry is compared.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if (taskInfo != null && taskInfo.size() > 0) {
                ApplicationInfo info = context.getApplicationInfo();
                result = info.packageName.equals(taskInfo.get(0).topActivity.getPackageName());
                if (Logger.isLoggable("DeferredRegistrationCheckReminder", 3)) {
                    Logger.debug("DeferredRegistrationCheckReminder", "top app:" + taskInfo.get(0).topActivity.getPackageName());
                    Logger.debug("DeferredRegistrationCheckReminder", "info.packageName:" + info.packageName);
                }
            }
        }

        return result;
    }
}
