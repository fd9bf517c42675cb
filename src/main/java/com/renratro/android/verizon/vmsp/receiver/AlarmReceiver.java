/*
 * Handles alarm broadcasts by matching each action string. Once setup is complete, it starts
 * scheduled scans, privacy scans and definition updates, re-books the scan and update alarms,
 * handles the two-second timer, and shows the upgrade prompt. Before setup, only the setup prompt
 * alarm does anything: the prompt repeats until a stored count passes a limit, and then the alarm
 * is cancelled. Stop-alarm and report callbacks from BaseAlarmReceiver go to a lock receiver and a
 * report helper that each instance holds.
 */
package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.ApplicationProtectScanService;
import com.renratro.android.verizon.vmsp.service.DefinitionUpdateService;
import com.renratro.android.verizon.vmsp.service.ScanService;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AlarmReceiver extends BaseAlarmReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AlarmReceiver.class);

    private final com.renratro.android.lock.receiver.LockReceiver lockReceiver = new com.renratro.android.lock.receiver.LockReceiver();
    private final com.renratro.android.pss.report.ReportHelper pssReceiver = new com.renratro.android.pss.report.ReportHelper();

    @Override
    protected void onStopAlarm(Context context) {
        // Stop-alarm handling is delegated entirely to the lock receiver.
        lockReceiver.handleAlarm(context);
    }

    @Override
    protected void onReportsToSend(Context context, ArrayList<String> reportNames) {
        pssReceiver.queryReports(context, reportNames, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver sees every intent, including null ones, before the null check below.
        super.onReceive(context, intent);
        if (null != intent) {
            VerizonAppPrefs prefs = ((VerizonAppPrefs) AppSettings.getInstance(context));
            String action = intent.getAction();
            // The setup prompt action has two outcomes, depending on this flag: it is cancelled
            // here, or it counts and re-shows in the else branch.
            if (prefs.isSetupComplete()) {

                if ("com.renratro.android.alarm.scheduled.scan".equals(action))
                {
                    if (logger.isDebugEnabled()) {
                        logger.debug("=====START SCHEDULED SCAN========");
                    }
                    ScanService.startScan(context, 2);
                    // After each scheduled scan starts, the next one is booked; the privacy scan
                    // below books nothing.
                    AlarmCanceller.rescheduleScanAlarm(context);
                } else if ("com.renratro.android.alarm.scheduled.privacyscan".equals(action)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("=====START SCHEDULED PRIVACY SCAN========");
                    }
                    ApplicationProtectScanService.startScanService(context, 2);
                } else if ("com.renratro.android.alarm.scheduled.update".equals(action)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("=====START SCHEDULED UPDATE========");
                    }
                    DefinitionUpdateService.ensureRunning(context);
                    AlarmCanceller.rescheduleUpdateAlarm(context);
                }
                // two second timer expired
                else if ("com.renratro.android.alarm.2_sec_timer".equals(action)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("========== 2 SEC timer done ===============");
                    }

                    NotificationUtil.onTwoSecondTimerExpired(context);
                }

                else if ("com.renratro.android.alarm.setup.prompt.notification".equals(action)) {
                    // In case the setup is already complete just cancel the alarm without throwing anything
                    if (logger.isDebugEnabled()) {
                        logger.debug("========== cancel the setup prompt alarm since setup is completed ===============");
                    }

                    // The true flag cancels the pending setup prompt alarm, the same call the else
                    // branch makes once the limit is reached.
                    AlarmCanceller.updateSetupPromptAlarm(context, true);
                } else if ("com.renratro.android.alarm.upgrade.prompt.notification".equals((action))) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("========== update upgrade Notification Alarm ===============");
                    }
                    // If no prompt is due, nothing is shown and the upgrade alarm is left
                    // untouched.
                    if (SubscriptionUtil.shouldShowUpgradePrompt(context)) {
                        //show upgrade notification
                        NotificationUtil.showNotification(context, -1380069923);
                        boolean cancelAlarm = false;
                        boolean cancelUninstallPrompt = false;
                        // Both flags passed here are false.
                        AlarmCanceller.updateUpgradePromptAlarm(context, cancelAlarm, cancelUninstallPrompt);
                    }
                }

            } else if ("com.renratro.android.alarm.setup.prompt.notification".equals(action)) {

                // The schedule array needs at least three entries: index 2 is the prompt limit and
                // index 1 the delay in milliseconds.
                long[] maxCount = prefs.getSetupPromptSchedule();
                long count = prefs.getSetupPromptCount();

                if (logger.isDebugEnabled()) {
                    logger.debug("========= Setup Prompt Count:" + count);
                    logger.debug("========= Max Count:" + maxCount[2]);
                }

                // The comparison is inclusive. With a limit of 3 and a count starting at 0, the
                // prompt shows for counts 0 to 3 (four times), and the fifth alarm takes the else
                // branch.
                if (maxCount[2] >= count) {

                    AppStateUtil.showSetupPrompt(context);

                    long nextAlarmTime = System.currentTimeMillis();

                    // For example, a delay of 86400000 sets the next prompt one day after now.
                    nextAlarmTime += maxCount[1]; // later time

                    prefs.setNextSetupPromptTime(nextAlarmTime);

                    AlarmCanceller.updateSetupPromptAlarm(context, false);

                    // The count grows only when the prompt was actually shown, and it is saved
                    // straight away so the next alarm reads the new value.
                    count++;
                    prefs.setSetupPromptCount(count);
                } else {
                    AlarmCanceller.updateSetupPromptAlarm(context, true);
                }
            }
        }
    }
}
