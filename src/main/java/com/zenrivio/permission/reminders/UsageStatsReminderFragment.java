/*
 * Keeps the usage-stats reminder notification posted and can open the usage-stats reminder screen.
 * onCreate builds a permission manager on the application context. onResume re-shows the reminder
 * notification whenever either the notification center entry or the ReminderNotification instance
 * is missing. When the content observer is notified, it opens the reminder screen, posted with a
 * delay of 500, but only if the app process is in the foreground, the manager says the reminder is
 * due and usage-stats access is missing. That screen is handed the main screen as its redirect
 * target.
 */
package com.zenrivio.permission.reminders;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.utils.PermissionManager;

import java.util.List;

public class UsageStatsReminderFragment extends BaseFragment{

    private PermissionManager permissionManager;

    /**
     * Application context set in onCreate. The delayed launch and onResume both use it, so neither
     * may run before onCreate.
     */
    private Context context = null;

    private ContentObserver usageStatsObserver = new ContentObserver(BackgroundExecutor.getHandler()) {

        @Override
        public void onChange(boolean selfChange) {
            Logger.d("UsageStatsReminderFragment","Receive onChange.");
            // The observer runs on the background executor's handler, so the fragment may already
            // be detached when a change arrives.
            FragmentActivity activity = getActivity();
            if(activity == null) {
                Logger.e("UsageStatsReminderFragment","activity not attached, fail");
                return;
            }
            try {
                boolean shouldShowReminder = permissionManager.shouldShowReminder();
                boolean usageStatsMissing = permissionManager.isUsageStatsMissing();
                if(Logger.isLoggable("UsageStatsReminderFragment",3)) {
                    Logger.d("UsageStatsReminderFragment", "shouldShowReminder " + shouldShowReminder);
                    Logger.d("UsageStatsReminderFragment", "usageStatsMissing " + usageStatsMissing);
                    Logger.d("UsageStatsReminderFragment", "isForeground " + isAppForeground(activity));
                }
                // All three must hold. For example, a due reminder with access already granted
                // launches nothing.
                if(isAppForeground(activity) && shouldShowReminder && usageStatsMissing) {
                    launchUsageStatsReminder();
                }

            } catch (Exception e) {
                Logger.e("UsageStatsReminderFragment", "launch accessibility failed" ,e);
            }
        }
    };

    public UsageStatsReminderFragment() {
        super();
    }


    /**
     * Checks only this app's own process entry. The first running process whose name equals the
     * package name decides the result, and true needs IMPORTANCE_FOREGROUND. A null context or no
     * matching entry gives false.
     */
    private static boolean isAppForeground(Context context) {
        boolean isForeground = false;
        if (context == null) {
            return isForeground;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo firstQuestion : runningProcesses) {
            if (firstQuestion.processName.equals(context.getPackageName())) {
                if (firstQuestion.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                }
                break;
            }
        }
        return isForeground;
    }

    private void launchUsageStatsReminder() {
        TaskRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createIntent(context, "mcafee.intent.action.usagestats_reminder");
                intent.putExtra("launched_frm", "Home Screen");
                // The main-screen intent goes along as redirect_intent, which the reminder
                // activity opens once access is granted.
                intent.putExtra("redirect_intent", IntentFactory.createIntent(context, "mcafee.intent.action.main"));
                // Launch failures are caught and only logged, so the posted task does not throw.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    if (Logger.isLoggable("UsageStatsReminderFragment", 6)) {
                        Logger.e("UsageStatsReminderFragment", e.getMessage(),e);
                    }
                }
            }
        }, 500);
    }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity().getApplicationContext();
            permissionManager = new PermissionManager(context);
        }


    /**
     * Re-adds the reminder notification when it is missing.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Resource id under which the usage-stats reminder notification is filed.
        int notification_id_stats =  context.getResources().getInteger(R.integer.ws_ntf_missing_usage_per_id);

        NotificationEntry entryStats  = NotificationCenter.getInstance(getContext()).getNotification(notification_id_stats);
        ReminderNotification entry = ReminderNotification.getInstance();

        // Either lookup being missing is enough to post the notification again; show is called
        // with no further checks.
        if(entryStats==null ||entry==null) {
            if (Logger.isLoggable("UsageStatsReminderFragment",3)){
                Logger.d("UsageStatsReminderFragment", "adding notification for Usage Stats/Phone permission");
            }
                ReminderNotification.show(getContext());

        }
    }


    }
