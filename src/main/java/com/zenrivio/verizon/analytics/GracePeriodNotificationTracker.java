/*
 * Decides whether to report grace-period status, sends the report and, on failure, schedules a
 * retry alarm. A report goes out only for a fixed legacy package name, and only when the last
 * stored status is not "Success", the grace period is active, phone-state permission is granted
 * and an MDN is found. sendReport saves "Success" or "Failure" in the shared settings, and later
 * calls check that value. The retry reminder runs reportIfNeeded again on a background thread. The
 * alarm URI comes from the configured interval, so scheduling and cancelling must read the same
 * config value.
 */
package com.zenrivio.verizon.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.models.GracePeriodTrackerRequest;
import com.zenrivio.verizon.models.GracePeriodTrackerResponse;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

public class GracePeriodNotificationTracker {

    private static final String TAG = GracePeriodNotificationTracker.class.getSimpleName();

    /**
     * Only this exact stored string stops another report; any other status, Failure included,
     * counts as a failed last report.
     */
    private static final String GRACE_PERIOD_STATUS_SUCCESS = "Success";
    private static final String GRACE_PERIOD_STATUS_FAILURE = "Failure";

    /**
     * Holds the application context rather than the caller's, so a tracker made from a short-lived
     * component does not keep that component.
     */
    private Context appContext;

    public GracePeriodNotificationTracker(Context context) {
        appContext = context.getApplicationContext();
    }

    public void reportIfNeeded() {
        if (shouldReport()) {
            sendReport();
        }
    }

    // --- Decision Logic --- //

    private boolean shouldReport() {
        // Reporting applies only when the app runs under this legacy package name.
        boolean isLegacyVspPackageName = "com.renratro.android.verizon.vms".equals(
                appContext.getPackageName());
        boolean isLastReportFailure = !VerizonSettings.getInstance(
                appContext).getGracePeriodReportStatus()
                .equals(GRACE_PERIOD_STATUS_SUCCESS);

        Logger.debug(TAG, "Is legacy VSP package name: "
                + isLegacyVspPackageName);
        Logger.debug(TAG, "Is grace period reporting failure or resending after EULA flag change: "
                + isLastReportFailure);

        boolean reported = false;

        // The grace-period and MDN checks run only when both earlier conditions hold.
        if (isLegacyVspPackageName && isLastReportFailure) {
            boolean isGracePeriodStarted = isGracePeriodStarted();
            boolean isMdnValid = isMdnValid();

            Logger.debug(TAG, "Is MDN valid: " + isMdnValid);
            Logger.debug(TAG, "Is grace period started: " + isGracePeriodStarted);

            reported = isGracePeriodStarted && isMdnValid;
        }

        Logger.debug(TAG, "Report grace period: " + reported);

        return reported;
    }

    private boolean isGracePeriodStarted() {
        return LaunchIntents.isGracePeriodActive(appContext);
    }

    /**
     * Without phone-state permission the MDN is never read and counts as invalid; with permission,
     * a null or empty MDN is invalid.
     */
    private boolean isMdnValid() {
        boolean phonePermissionGranted = PermissionUtils.hasPhoneStatePermission(appContext);
        Logger.debug(TAG, "Phone permission granted: " + phonePermissionGranted);

        if (phonePermissionGranted) {
            String mdn = MdnResolver.getMdn(appContext);
            return !TextUtils.isEmpty(mdn);
        }
        else {
            return false;
        }
    }

    // -- Reporter -- //

    private void sendReport() {
        GracePeriodTrackerRequest request = buildRequest();

        try {
            GracePeriodTrackerResponse response =
                    LaunchIntents.sendGracePeriodReport(appContext, request);

            String status;

            // A null response counts as a failure, the same as an unsuccessful one.
            if (response != null && response.isSuccess()) {
                status = GRACE_PERIOD_STATUS_SUCCESS;
                onReportSuccess();
            }
            else {
                status = GRACE_PERIOD_STATUS_FAILURE;
                onReportFailure();
            }

            VerizonSettings.getInstance(
                    appContext).setGracePeriodReportStatus(status);
        }
        catch (Exception ex) {
            // If the call or its handling throws, the stored status keeps its old value and no
            // retry alarm is set; the error is only logged.
            Logger.error(TAG, "Exception while grace period tracker API call: ", ex);
        }
    }

    private void cancelRetryAlarm() {
        Logger.debug(TAG, "Cancel Retry Reporting Alarm");
        int interval = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.GRACE_PERIOD_NOTIFICATION_TRACKER_INTERVAL);
        String uri = getAlarmUri(interval);
        final TaskScheduler scheduler = new TaskScheduler(appContext);
        // Cancels only when a schedule exists under the URI for the interval configured now.
        if(scheduler.getSchedule(uri) != null) {
            Logger.debug(TAG, "Schedule for URI: " + uri + " is not null, so deleting alarm");
            scheduler.cancel(uri);
        }
    }

    private GracePeriodTrackerRequest buildRequest() {
        ConfigFile config = (ConfigFile) new ConfigStorage(appContext).getStorage("grace.period.cfg");

        // The EULA counts as accepted during the upgrade only when grace.period.cfg has
        // upgrade_eula_accepted set to true, which defaults to false, and SettingsStore reports
        // the EULA accepted now; this flag also picks the upgrade status text.
        boolean eulaAcceptedWhileUpgrade = config.getBoolean("upgrade_eula_accepted", false)
                && SettingsStore.getInstance(appContext).isEulaAccepted();

        String upgradeStatus = getUpgradeStatus(eulaAcceptedWhileUpgrade);

        return new GracePeriodTrackerRequest(eulaAcceptedWhileUpgrade, upgradeStatus);
    }

    private void onReportSuccess() {
        cancelRetryAlarm();
        trackEvent(VZGAEvent.GRACE_PERIOD_REPORTING_SUCCESS);
    }

    private void onReportFailure() {
        // Cancels first, so the new alarm replaces any earlier one under the same URI.
        cancelRetryAlarm();
        scheduleRetryAlarm();
        trackEvent(VZGAEvent.GRACE_PERIOD_REPORTING_FAILED);
    }

    private String getUpgradeStatus(boolean eulaAcceptedWhileUpgrade) {
        return eulaAcceptedWhileUpgrade ?
                VerizonSettings.getInstance(appContext).getUpgradeStatusWithEula() :
                VerizonSettings.getInstance(appContext).getUpgradeStatusWithoutEula();
    }

    // -- Retry scheduling -- //

    private void scheduleRetryAlarm() {
        Logger.debug(getClass().getSimpleName(), "Scheduling alarm");

        int interval = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.GRACE_PERIOD_NOTIFICATION_TRACKER_INTERVAL);
        DailyTrigger trigger = new DailyTrigger(interval, 0L);
        String uri = getAlarmUri(interval);

        new TaskScheduler(appContext)
                .schedule(uri, trigger, new GracePeriodTrackerReminder());
    }

    /**
     * An interval of 24 appends "24" to the fixed prefix.
     */
    private static String getAlarmUri(int interval) {
        return "mfe.verizon.grace.tracker." + interval;
    }

    /**
     * Handles retry alarms: each fire stores the context and callback in its fields. Then, on a
     * background thread, it cancels the current alarm and runs reportIfNeeded, which sets a new
     * alarm only if a report is sent and fails again. Last, it calls onFinish when a callback was
     * given.
     */
    private static class GracePeriodTrackerReminder implements ScheduleReminder {

        private Context mContext;
        private ScheduleCallback mScheduleCallback;

        @Override
        public void onFire(Context context, int i, ScheduleCallback scheduleCallback) {
            Logger.debug(TAG, "GracePeriod reminder scheduler is triggered.");
            mContext = context;
            mScheduleCallback = scheduleCallback;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int interval = ConfigManager.getInstance(mContext).getIntConfig(ConfigManager.Configuration.GRACE_PERIOD_NOTIFICATION_TRACKER_INTERVAL);
                    TaskScheduler taskScheduler = new TaskScheduler(mContext);
                    // Cancel current alarm
                    taskScheduler.cancel(getAlarmUri(interval));

                    new GracePeriodNotificationTracker(mContext)
                            .reportIfNeeded();

                    if (mScheduleCallback != null) {
                        mScheduleCallback.onFinish();
                    }

                }
            });
        }
    }

    // --- Analytic Events --- //

    private void trackEvent(VZGAEvent event) {
        AnalyticsEvents.trackEvent(appContext, event);
    }
}
