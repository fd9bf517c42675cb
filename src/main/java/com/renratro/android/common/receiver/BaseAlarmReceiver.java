package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.network.listener.ConnectivityListener;
import com.renratro.android.common.network.listener.NetworkChangeListener;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.common.util.DeviceStateUtils;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.SessionUtil;
import com.renratro.android.util.locator.ProxyFactory;
import com.renratro.android.util.locator.ServiceLocator;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Dispatches alarm and internal actions to overridable hooks, which do nothing by default.
 */
public abstract class BaseAlarmReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(BaseAlarmReceiver.class);
    Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are dropped.
        if (null == intent || null == intent.getAction()) {
            return;
        }

        // Refresh is handled outside the try and before the setup check, so it runs even before
        // setup.
        if (Actions.ACTION_REFRESH.equals(intent.getAction())) {
            DeviceStateUtils.updateState(context);

        } else {
            String action = intent.getAction();
            log.info(String.format("Attempting to handle action {%s}", action));

            try {
                // These first branches run before the setup check below, so they act even when
                // setup is neither complete nor pending.
                if (Actions.ACTION_SESSION_START.equals(action)) {
                    SessionUtil.scheduleAlarm(context);
                    SessionUtil.startSession(context);

                } else if (Actions.ACTION_ADMIN_SYNC.equals(action)) {
                    if (DeviceUtil.canSync(context)) {
                        AppUpdateChecker.checkForUpdate(context, true);
                    }

                } else if (Actions.ACTION_WIPE.equals(action)) {
                    Class<?> listenerClass = ServiceLocator.getInstance().find(ConnectivityListener.class, null);

                    if (listenerClass != null) {
                        ((ConnectivityListener) ProxyFactory.create(listenerClass)).execute(context);
                    }

                } else {
                    if (DeviceUtil.isMultiUserEnabled(context)) {
                        log.debug("AlarmReceiver checking if multiUser is enabled to set alarm");
                        SessionUtil.scheduleAlarm(context);
                    }
                }

                AppSettings settings = AppSettings.getInstance(context);

                // Only the actions from here on require setup to be complete or pending.
                if (!(settings.isSetupComplete() || settings.isSetupPending())) {
                    log.warn("Setup is not complete, ignoring intent action: " + intent.getAction());
                    return;
                }

                if (intent != null) {
                    if (Actions.ACTION_NETWORK_CHECK.equals(intent.getAction())) {
                        Class<?> listenerClass = ServiceLocator.getInstance().find(NetworkChangeListener.class, null);

                        if (listenerClass != null) {
                            ((NetworkChangeListener) ProxyFactory.create(listenerClass)).execute(context);
                        }

                    } else if (Actions.ACTION_BATTERY_CHANGED_START.equals(action) || Actions.ACTION_BATTERY_CHANGED_ALT.equals(action)) {
                        // Only the START variant marks the intent as an auto sync. lastIntent
                        // carries that extra to onBatteryChanged.
                        if (Actions.ACTION_BATTERY_CHANGED_START.equals(action)) {
                            intent.putExtra("com.renratro.android.extra.auto.sync", true);
                        }

                        lastIntent = intent;
                        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
                        // battery state right away. It is registered on the application context so
                        // it outlives this short-lived receiver.
                        context.getApplicationContext().registerReceiver(new BatteryChangedBroadcastReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                    } else if (Actions.ACTION_DEVICE_TIMER.equals(action)) {
                        onStartAlarm(context);

                    } else if (Actions.ACTION_PROPERTY_EXCHANGE.equals(action)) {
                        boolean propertyExchangeOnly = intent.getBooleanExtra("com.renratro.android.extra.property.exchange.only", false);
                        startPropertyExchange(context, propertyExchangeOnly);

                    } else if (Actions.ACTION_SMS_ACK.equals(action)) {
                        startSmsAck(context);

                    } else if (Actions.ACTION_RETRY.equals(action)) {
                        onStopAlarm(context);

                    } else if (Actions.ACTION_STOP_ALARM.equals(action)) {
                        onSyncAlarm(context);

                    } else if (Actions.ACTION_BACKUP.equals(action)) {
                        onBackupAlarm(context);

                    } else if (Actions.ACTION_REPORT.equals(action)) {
                        onReportAlarm(context);

                    } else if (Actions.ACTION_DEVICE.equals(action)) {
                        onDeviceAlarm(context);

                    } else if (Actions.ACTION_RETRY_ALARM.equals(action)) {
                        onRetryAlarm(context);

                    } else if (Actions.ACTION_ALARM_ONE.equals(action) || Actions.ACTION_ALARM_TWO.equals(action)) {
                        onActionAlarm(context, action);

                    } else if (action.startsWith(Actions.ACTION_REPORTS_PREFIX)) {
                        // Matched by prefix and tested last, so the exact actions above take
                        // precedence. reportNames is null when the extra is missing.
                        ArrayList<String> reportNames = intent.getStringArrayListExtra("com.renratro.android.extra.reports.to.send");
                        onReportsToSend(context, reportNames);
                    }
                }

            } catch (Exception ex) {
                // Any failure is logged and swallowed so one bad action cannot crash the
                // broadcast.
                log.error(String.format("BaseAlarmReceiver failed while handling action: %s", action), ex);
            }
        }
    }

    protected void onStartAlarm(Context context) {
    }

    protected void onStopAlarm(Context context) {
    }

    protected void onRetryAlarm(Context context) {
    }

    protected void onDeviceAlarm(Context context) {
    }

    protected void onReportAlarm(Context context) {
    }

    protected void onBackupAlarm(Context context) {
        // The automatic backup's alarm starts the backup service.
        com.renratro.android.sync.util.SyncStatus2.startSync(context);
    }

    protected void onSyncAlarm(Context context) {
    }

    protected void onActionAlarm(Context context, String action) {
    }

    protected void onBatteryChanged(Context context, Intent intent, Intent lastIntent) {
    }

    protected void onReportsToSend(Context context, ArrayList<String> reportNames) {
    }

    /**
     * Does nothing when no property exchange service is registered. The counter is bumped only
     * when the service is actually started.
     */
    protected final void startPropertyExchange(Context context, boolean propertyExchangeOnly) {
        Class<?> serviceClass = ServiceLocator.getInstance().find(BasePropertyExchangeSyncService.class, null);

        if (serviceClass != null) {
            Intent intent = new Intent(context, serviceClass);
            intent.putExtra("com.renratro.android.extra.property.exchange.only", propertyExchangeOnly);
            ActionCounter.increment(context, Actions.COUNTER_PROPERTY_EXCHANGE, 1);
            context.startService(intent);
        }
    }

    protected final void startSmsAck(Context context) {
        // Unlike property exchange, this counter is always bumped before the start.
        ActionCounter.increment(context, Actions.COUNTER_SMS_ACK, 1);
        Intent intent = new Intent(context, SmsAckService.class);
        context.startService(intent);
    }

    /**
     * One-shot: handles the first battery broadcast, then unregisters itself. Reads lastIntent
     * from the outer receiver that registered it.
     */
    public final class BatteryChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(context, intent, lastIntent);
            context.unregisterReceiver(this);
        }
    }
}
