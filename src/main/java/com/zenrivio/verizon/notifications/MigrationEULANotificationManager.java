/*
 * Reminds the user on set days of the grace period to accept an upgrade EULA.
 * scheduleEulaReminders reads the configured days from the "grace.period.cfg" store, shows day 1
 * at once and schedules one keyed task for each later day. When a task fires,
 * GracePeriodEULAReminder reads the last shown day from the store, moves to the next configured
 * day and calls showDayNotification. That method records the day, cancels the reminder tasks up to
 * it, and posts a notification unless the EULA is accepted or the grace period has expired. The
 * stored "grace_notification_cur_day" value is the state that links each firing to the next.
 */
package com.zenrivio.verizon.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.ArrayList;
import java.util.List;

public class MigrationEULANotificationManager {

    private static final String TAG = "MigrationEULANotificationManager";

    private Context context;

    public MigrationEULANotificationManager(Context context) {
        // Keeps the application context so the manager does not hold on to a caller's activity;
        // the reminder builds new managers from the context it is given.
        this.context = context.getApplicationContext();
    }

    public void scheduleEulaReminders() {
        List<Integer> days = getScheduledDays();
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Which days should show notification = " + days);
        }
        // Example with days [1, 29, 30]: day 1 is shown now, day 29 is scheduled with
        // DailyTrigger(28, 0L) and day 30 with DailyTrigger(29, 0L).
        for (int day : days) {
            if (day == 1) {
                showDayNotification(1);
            } else {
                DailyTrigger trigger = new DailyTrigger(day - 1, 0L);
                // Each day gets its own key, so showDayNotification can cancel exactly the tasks
                // up to a given day.
                String eulaReminderTag = buildReminderKey(day);
                TaskScheduler scheduler = new TaskScheduler(context);
                scheduler.schedule(eulaReminderTag, trigger, new GracePeriodEULAReminder());
            }
        }
    }

    private void showDayNotification(int day) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Begin to show notification on day " + day);
        }
        GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(context)
                .getStorage("grace.period.cfg");
        if (config != null) {
            // The day is recorded before the subscription check, so the next firing still moves
            // past this day even if its notification is suppressed.
            config.edit().putInt("grace_notification_cur_day", day).commit();
        }
        // cancel the reminders up to this day, whether or not they are actually displayed.
        List<Integer> reminderDays = getScheduledDays();
        // indexOf gives -1 for a day not in the list, and the loop then cancels nothing. With [1,
        // 29, 30] and day 29, index is 1 and the keys for 1 and 29 are cancelled, leaving 30.
        int index = reminderDays.indexOf(day);
        for (int i = 0; i <= index; i++) {
            int d = reminderDays.get(i);
            String eulaReminderTag = buildReminderKey(d);
            new TaskScheduler(context).cancel(eulaReminderTag);
        }
        // skip when the upgrade EULA is already accepted or the grace period has expired.
        if (!shouldShowNotification(context)) {
            Tracer.d(TAG, "Check subscription, no need notification");
            return;
        }
        // pick the lines for this day, falling back to the last entry
        String[] dayLine1List = context.getResources().getStringArray(R.array.ntf_grace_accept_eula_line1);
        String defaultLine1 = dayLine1List[dayLine1List.length - 1];
        // The day's position in the configured list chooses the line. Example: with three days but
        // only two array entries, index 2 falls back to the last entry.
        String dayLine1 = ((index >= 0 && index < dayLine1List.length) ? dayLine1List[index]
                : defaultLine1);
        String[] dayLine2List = context.getResources().getStringArray(R.array.ntf_grace_accept_eula_line2);
        String defaultLine2 = dayLine2List[dayLine2List.length - 1];
        String dayLine2 = ((index >= 0 && index < dayLine2List.length) ? dayLine2List[index]
                : defaultLine2);

        postNotification(dayLine1, dayLine2);
        trackDayAnalytics(day);
    }

    private void trackDayAnalytics(int day) {
        String trigger;
        // Days 1, 29 and 30 map to their trigger labels. Any other day tracks the screen with a
        // null trigger.
        GracePeriodNotificationDays gracePeriodNotificationDays = findDayByValue(day);
        if (gracePeriodNotificationDays == null) {
            trigger = null;
        } else switch (gracePeriodNotificationDays) {
            case GRACE_PERIOD_NOTIFICATION_ONE:
                trigger = context.getString(R.string.str_gp_notification_trigger_type_one);
                break;
            case GRACE_PERIOD_NOTIFICATION_TWO:
                trigger = context.getString(R.string.str_gp_notification_trigger_type_two);
                break;
            case GRACE_PERIOD_NOTIFICATION_THREE:
                trigger = context.getString(R.string.str_gp_notification_trigger_type_three);
                break;
            default:
                trigger = null;
                break;
        }
        AnalyticsEvents.trackScreen(context, context.getString(R.string.str_grace_period_screen), trigger);
    }

    /**
     * Linear search over the enum constants; returns null when no constant has this day.
     */
    public static GracePeriodNotificationDays findDayByValue(int value) {
        for (GracePeriodNotificationDays gracePeriodNotificationDays : GracePeriodNotificationDays.values()) {
            if (gracePeriodNotificationDays.getDay() == value) {
                return gracePeriodNotificationDays;
            }
        }
        return null;
    }

    public void clearNotification() {
        // Uses the same id as postNotification, so it removes whichever day's notification is
        // showing.
        int nid = context.getResources().getInteger(R.integer.migration_eula_notification);
        NotificationPoster poster = new NotificationPoster(context);
        poster.cancel(nid);
    }

    private void postNotification(String line1, String line2) {
        Tracer.d(TAG, "show notification.");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.vzw_mms_channel_id))
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle((CharSequence) line1)
                .setContentText(line2)
                .setAutoCancel(true);
        // Tapping the notification opens the splash activity with this action, so the app can tell
        // it came from the grace-period reminder.
        Intent intent = new Intent(context, VZWSplashActivity.class);
        intent.setAction(QuaveVexIntents.GRACE_PERIOD_NOTIFICATION_CLICKED.toString());
        // Android 12 and later require a PendingIntent to state whether it is mutable, so
        // FLAG_IMMUTABLE is added there. With request code 0 and FLAG_UPDATE_CURRENT, each post
        // reuses one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // A fixed id means each day's notification replaces the previous one rather than stacking.
        int nid = context.getResources().getInteger(R.integer.migration_eula_notification);
        NotificationPoster poster = new NotificationPoster(context);
        poster.show(builder, nid);
    }

    private boolean shouldShowNotification(Context context) {
        ConfigFile config = (ConfigFile) new ConfigStorage(context)
                .getStorage("grace.period.cfg");
        // Both flags default to false, so a store without them allows the notification.
        boolean isGracePeriodExpired = config.getBoolean("grace_period_expired", false);
        boolean upgradeEULAAccepted = config.getBoolean("upgrade_eula_accepted", false);
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "isGracePeriodExpired = " + isGracePeriodExpired + ", isUpgradeEULAAccepted = " + upgradeEULAAccepted);
        }
        return !upgradeEULAAccepted && !isGracePeriodExpired;
    }

    private List<Integer> getScheduledDays() {
        // Returns an empty list when the store is missing, which makes the scheduling and
        // cancelling loops do nothing.
        GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(context)
                .getStorage("grace.period.cfg");
        if (config == null) {
            if (Tracer.isLoggable(TAG, 6)) {
                Tracer.e(TAG, "Upgrade setting is null");
            }
            return new ArrayList<>();
        }
        return config.getNotificationDays();
    }

    private String buildReminderKey(int day) {
        return "mfe.verizon.upgrade.grace.eula." + day;
    }

    private static class GracePeriodEULAReminder implements ScheduleReminder {

        /**
         * A fixed serialVersionUID keeps the serialized form of this reminder compatible across
         * builds.
         */
        private static final long serialVersionUID = -4697276603108841834L;

        @Override
        public void onFire(Context context, int id, ScheduleCallback callback) {
            Tracer.d(TAG, "Eula reminder scheduler is triggered.");

            MigrationEULANotificationManager manager = new MigrationEULANotificationManager(context);
            GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(context)
                    .getStorage("grace.period.cfg");
            // Defaults to -1 when no day is stored. indexOf(-1) is then -1, next becomes 0, and
            // the first configured day is used.
            int currentDay = config.getInt("grace_notification_cur_day", -1);

            List<Integer> triggers = manager.getScheduledDays();
            int next = triggers.indexOf(currentDay) + 1;
            // Example with [1, 29, 30]: a stored 1 advances to 29. A stored 30 gives next 3, which
            // is out of range, so currentDay stays 30.
            if (next >= 0 && next < triggers.size()) {
                currentDay = triggers.get(next);
            }

            if (isNotificationDue(context, currentDay)) {
                manager.showDayNotification(currentDay);
            }
            // Signals the scheduler whether or not a notification was shown.
            callback.onFinish();
        }

        private boolean isNotificationDue(Context mContext, int currentDay) {
            GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(mContext)
                    .getStorage("grace.period.cfg");

            // The last day defaults to 30. Only on that day does "show_grace_period_notification"
            // decide, and it defaults to true. Every other day is always due.
            int gracePeriodLastDay = config.getInt("grace_period", 30);

            boolean showGracePeriodNotification = true;

            if (currentDay == gracePeriodLastDay) {
                showGracePeriodNotification = config.getBoolean("show_grace_period_notification", true);
            }
            Tracer.d(TAG, "currentDay : " + currentDay + ", gracePeriodLastDay : " + gracePeriodLastDay + ", showGracePeriodNotification : " + showGracePeriodNotification);

            return showGracePeriodNotification;
        }
    }

    /**
     * These fixed days are used only to choose the analytics trigger label for a shown
     * notification.
     */
    public enum GracePeriodNotificationDays {
        GRACE_PERIOD_NOTIFICATION_ONE(1),
        GRACE_PERIOD_NOTIFICATION_TWO(29),
        GRACE_PERIOD_NOTIFICATION_THREE(30);

        private final int value;

        GracePeriodNotificationDays(int value) {
            this.value = value;
        }

        public int getDay() {
            return value;
        }
    }
}
