/*
 * Runs one backup or sync pass per start command. onStartCommand reads the intent extras into
 * fields, works out a bit set of data kinds (contacts 1, images 4, videos 8) and masks out kinds
 * whose runtime permission is missing. It then reports the start, builds contact and file items,
 * and hands them to a SyncTask. SyncStatusHandler receives the task's outcome and dispatches it to
 * the bound callback, acks and broadcasts. Reset and wipe services may follow, and the service
 * then stops itself. Fields set in onStartCommand are read later by the handler, so a new start
 * command overwrites them; syncDirection is static and shared with getCurrentDirection.
 */
package com.renratro.android.sync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.common.rest.model.CompleteRequest;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.service.beans.LocateResultBean;
import com.renratro.android.common.service.beans.SyncUiTarget;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.common.util.SyncFlagUtils;
import com.renratro.android.servicecommon.ama.exception.AmaException;
import com.renratro.android.servicecommon.ama.reporting.AmaReporting;
import com.renratro.android.sync.asynctasks.SendAckAsyncTask;
import com.renratro.android.sync.asynctasks.SyncTask;
import com.renratro.android.sync.callbacks.SyncManagerCallback;
import com.renratro.android.sync.config.mode.SyncModeProvider;
import com.renratro.android.sync.contact.asyncml.AsyncMlContactSync;
import com.renratro.android.sync.contact.rest.RestContactSync;
import com.renratro.android.sync.file.asyncml.AsyncMlFileSync;
import com.renratro.android.sync.file.rest.RestFileSync;
import com.renratro.android.sync.launcher.SyncLauncher;
import com.renratro.android.sync.models.SyncDirection;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.models.SyncResults;
import com.renratro.android.sync.models.SyncType;
import com.renratro.android.sync.reporting.SyncReporter;
import com.renratro.android.sync.tasks.ContactItem;
import com.renratro.android.sync.tasks.FileItem;
import com.renratro.android.sync.tasks.SyncItem;
import com.renratro.android.sync.ui.activity.SyncHomeActivity;
import com.renratro.android.sync.util.AlarmScheduler;
import com.renratro.android.sync.util.BackoffCalculator;
import com.renratro.android.sync.util.RefreshTimer;
import com.renratro.android.sync.util.SyncStatus2;
import com.renratro.android.sync.util.SyncStrings;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.util.TaskUtils;
import com.renratro.android.util.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class SyncBackupService extends Service {

    private SyncTask syncTask;
    /**
     * Created fresh on every start command and passed to each new SyncTask. onDestroy uses it to
     * stop the refresh timer.
     */
    private BluetoothDeviceStore syncCallback;
    private SyncManagerBinder binder;
    private boolean resetApplication;
    private boolean wipeAfterSync;
    private boolean wipeFactoryAfterSync;
    private boolean autoSync;
    private String autoSyncType;
    /**
     * Static, so it outlives the service instance and is read by getCurrentDirection.
     */
    private static SyncDirection syncDirection;
    private static SyncDirection effectiveDirection;
    private SyncDirection intendedDirection;
    private Bundle instanceState;
    private SyncLauncher syncLauncher;
    private boolean autoSyncReporting;
    private SyncStatus syncStatus;


    /**
     * Each start only builds a new SyncTask when none is held, so a start command during a running
     * sync just refreshes the fields and the handler. Returning START_REDELIVER_INTENT asks the
     * system to redeliver the last intent if the process is killed. A null intent only stops the
     * service.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            instanceState = intent.getBundleExtra("com.renratro.android.extra.sync.service.instance.state");

            // Callers of getInstanceState always get a Bundle, even when the intent carried none.
            if (instanceState == null) {
                instanceState = new Bundle();
            }

            autoSyncReporting = intent.getBooleanExtra("com.renratro.android.extra.auto.sync.reporting", true);
            autoSync = intent.getBooleanExtra("com.renratro.android.extra.auto.sync", false);
            wipeAfterSync = intent.getBooleanExtra("com.renratro.android.extra.wipe.after.sync", false);
            wipeFactoryAfterSync = intent.getBooleanExtra("com.renratro.android.extra.wipe.factory.after.sync", false);
            resetApplication = intent.getBooleanExtra("com.renratro.android.extra.reset.application", false);
            autoSyncType = intent.getStringExtra("com.renratro.android.extra.auto.sync.type");

            // The direction may arrive either as a SyncDirection or as its string form
            Object directionExtra = intent.getExtras() == null ? null : intent.getExtras().get("com.renratro.android.extra.sync.direction");
            if (directionExtra instanceof SyncDirection) {
                syncDirection = (SyncDirection) directionExtra;
            } else {
                syncDirection = SyncDirection.fromString((String) directionExtra);
            }

            // A direction can be supplied separately from the actual one. The notification flag
            // below picks which of the two becomes effectiveDirection.
            intendedDirection = SyncDirection.fromString(intent.getStringExtra("com.renratro.android.extra.sync.user.intended.direction"));

            if (intent.getBooleanExtra("com.renratro.android.extra.intent.sync.notification.user.intended.sync.direction", false)) {
                effectiveDirection = intendedDirection;
            } else {
                effectiveDirection = syncDirection;
            }

            boolean isSMSInvoke = intent.getBooleanExtra("com.renratro.android.extra.sms.invoked", false);
            // Automatic wins over SMS: when both extras are true, the type is AUTOMATIC.
            SyncType syncType = autoSync ? SyncType.AUTOMATIC : isSMSInvoke ? SyncType.WEB : SyncType.MANUAL;

            initSyncLauncher(intent);

            syncCallback = new SyncStatusHandler();

            if (getSyncTask() == null) {
                sendWipeRequest();

                // The flags come from the SMS type string, automatic settings or default flags, in
                // that priority; see getSyncTypeFlags.
                int flagsToSync = getSyncTypeFlags(getApplicationContext(), autoSync, autoSyncType);

                // Runtime permissions only exist from API 23. Below it every kind chosen in
                // settings is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionHandler.getInstance(getApplicationContext()).isGranted(PermissionHandler.PermissionList.PERMISSION_CONTACT)) { //CONTACTS
                        // clear the contacts flag (1)
                        flagsToSync = flagsToSync & ~1;
                        if (autoSyncType != null) {
                            // The command text is also removed from autoSyncType, because
                            // buildSyncTasks parses that string again and would otherwise still
                            // add the contact task. replaceAll treats the command as a regular
                            // expression.
                            autoSyncType = autoSyncType.replaceAll(AutoSyncFileTypes.CONTACTS.getSmsCommand(), "");
                        }
                    }

                    if (!PermissionHandler.getInstance(getApplicationContext()).isGranted(PermissionHandler.PermissionList.PERMISSION_STORAGE)) { //STORAGE
                        // clear the images (4) and videos (8) flags
                        flagsToSync = flagsToSync & ~4 & ~8;
                        if (autoSyncType != null) {
                            autoSyncType = autoSyncType.replaceAll(AutoSyncFileTypes.IMAGES.getSmsCommand(), "");
                        }
                        if (autoSyncType != null) {
                            autoSyncType = autoSyncType.replaceAll(AutoSyncFileTypes.VIDEOS.getSmsCommand(), "");
                        }
                    }
                }

                // An IllegalArgumentException from reporting only changes the flow when no kinds
                // are left and a wipe was requested. In that case reset and wipe start without any
                // sync. In every other case execution falls through and a task is built anyway.
                try {
                    reportSyncStart(flagsToSync, syncType);
                } catch (IllegalArgumentException e) {
                    if (flagsToSync == 0) {
                        if (wipeAfterSync) {
                            startResetService();
                            startWipeService();
                            return START_REDELIVER_INTENT;
                        }
                    }
                }

                // Interactive is always set true here. The remaining options come from intent
                // extras with their own defaults, for example battery and settings error dialogs
                // default on and roaming dialogs default off.
                SyncOptions options = new SyncOptions();
                options.setSyncTasks(buildSyncTasks(getApplicationContext(), flagsToSync, autoSync, autoSyncType));
                options.setFullSync(intent.getBooleanExtra("com.renratro.android.extra.full.sync", false));
                options.setInteractive(true);
                options.setBatteryErrorDialogs(intent.getBooleanExtra("com.renratro.android.extra.battery.error.dialogs.on", true));
                options.setRoamingDialogs(intent.getBooleanExtra("com.renratro.android.extra.network.roaming.dialogs.on", false));
                options.setSettingsErrorDialogs(intent.getBooleanExtra("com.renratro.android.extra.network.settings.error.dialogs.on", true));
                options.setDirection(syncDirection);
                options.setIntendedDirection(intendedDirection);
                options.setSyncType(syncType);
                options.setCancelOnLowBattery(intent.getBooleanExtra("com.renratro.android.extra.cancel.sync.low.battery", false));
                options.setIgnoreBatteryLevel(intent.getBooleanExtra("com.renratro.android.extrasync.ignorebatterylevel", false));

                Intent actionManagerIntent = new Intent(Actions.SYNC_STARTED);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionManagerIntent);
                // The stored value is derived from the masked flags by BackoffCalculator, not the
                // raw flags.
                AppSettings2.getInstance(getApplicationContext()).setSyncTypeFlags(BackoffCalculator.calculate(flagsToSync));
                setSyncTask(new SyncTask(getApplicationContext(), options, syncCallback, syncLauncher, flagsToSync));
                // If TaskUtils reports the new task as not running, the reference is cleared so
                // that a later start command can build another one.
                if (!isTaskAlive(getSyncTask())) {
                    setSyncTask(null);
                    stopSelf();
                }
            }
        } else {
            stopSelf();
        }
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * The wipe request goes out only when a wipe after sync was asked for and the REST session
     * reports both connected and registered. It is sent before the sync starts, on its own thread.
     */
    private void sendWipeRequest() {
        RestClient.Status session = RestClient.Status.getInstance();
        if (session.isConnected() && wipeAfterSync) {
            if (session.isRegistered()) {
                CompleteRequest request = new CompleteRequest(getApplicationContext(), "wipe");
                startRequest(request);
            }
        }
    }

    private void startRequest(CompleteRequest request) {
        new RestRequestThread(this, request).start();
    }

    /**
     * The pending action bit is cleared first. The refresh timer is stopped, and a running task is
     * marked interactive and cancelled with interruption allowed, before the destroy counter is
     * incremented.
     */
    @Override
    public final void onDestroy() {
        clearAppFlags();

        if (syncCallback != null) {
            syncCallback.setRefreshInterval(0);//this stops the refresh timer
        }
        SyncTask currentTask = getSyncTask();
        if (currentTask != null) {
            currentTask.getOptions().setInteractive(true);
            currentTask.cancel(true);
            setSyncTask(null);
        }

        ActionCounter.increment(this, Actions.SYNC_SERVICE_DESTROYED, 1);

        super.onDestroy();
    }

    /**
     * The binder is created lazily once and reused for every later bind. SyncStatusHandler reads
     * it to reach the UI callback, which is absent until a client binds.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new SyncManagerBinder(this);
        }
        return binder;
    }

    public final Bundle getInstanceState() {
        return instanceState;
    }

    public final SyncDirection getIntendedDirection() {
        return intendedDirection;
    }

    /**
     * Returns intendedDirection, not syncDirection. reportSyncStart uses this for the direction it
     * reports.
     */
    protected SyncDirection getSyncDirection() {
        return intendedDirection;
    }

    public final SyncLauncher getSyncLauncher() {
        return syncLauncher;
    }

    /**
     * When the intent carries UI extras, only the last target slot receives them and the other
     * slots stay null. With the single target from getSyncUiClasses, that is slot 0.
     */
    private void initSyncLauncher(Intent intent) {
        Class<?>[] syncTargets = getSyncUiClasses();
        Bundle syncUiIntentExtras = intent == null ? null : (Bundle) intent.getParcelableExtra("com.renratro.android.extra.sync.ui.intent");
        Bundle[] extrasArray = null;

        if (syncUiIntentExtras != null) {
            extrasArray = new Bundle[syncTargets.length];
            extrasArray[extrasArray.length - 1] = syncUiIntentExtras;
        }

        syncLauncher = createSyncLauncher(getApplicationContext(), getSyncUiClass());
        syncLauncher.setTargets(syncTargets, extrasArray);
    }

    protected SyncLauncher createSyncLauncher(Context context, Class<?> uiClass) {
        return new SyncLauncher(context, uiClass);
    }

    /**
     * With autoSyncReporting on, every start refreshes the time helper and reports under its
     * time-based id. With it off, a report is made only while the reporter's id is still "nil".
     * The stored phone number id is preferred, passed with the final argument true, and the
     * time-based id is the fallback. In all cases the reporter's current id is then stored in
     * settings.
     */
    private void reportSyncStart(int syncFlags, SyncType syncType) {
        SyncReporter reporter = SyncReporter.getInstance(getApplicationContext());
        TimeHelper timeHelper = TimeHelper.getInstance();
        String strFlags = SyncStrings.flagsToString(syncFlags);
        String strType = SyncStrings.typeToString(syncType);
        AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());

        if (autoSyncReporting) {
            timeHelper.refresh();
            reporter.report(strType, getSyncDirection().toString(), strFlags, timeHelper.getReportId(), false);
        } else if (reporter.getReportId().equals("nil")) {
            // report only if no previous report id is set
            String reportId = settings.getPhoneNumberForSync();
            if (!reportId.equals("nil")) {
                reporter.setReportId(reportId);
                reporter.report(strType, getSyncDirection().toString(), strFlags, reportId, true);
            } else {
                timeHelper.refresh();
                reporter.report(strType, getSyncDirection().toString(), strFlags, timeHelper.getReportId(), false);
            }
        }

        settings.setSyncReportId(reporter.getReportId());
    }

    private boolean isTaskAlive(AsyncTask<?, ?, ?> task) {
        return TaskUtils.isRunning(task);
    }

    /**
     * Both reset and wipe start the same service class from the locator. The reset intent is sent
     * only for wipeAfterSync and carries the reset-application flag. Nothing is started when no
     * class is registered.
     */
    private void startResetService() {
        Class<?> sResult = ServiceLocator.getInstance().getOrDefault(LocateResultBean.class, null);
        if (wipeAfterSync && sResult != null) {
            ActionCounter.increment(getApplicationContext(), Actions.RESET_AFTER_SYNC, 1);
            Intent resetIntent = new Intent(this, sResult);
            resetIntent.putExtra("com.renratro.android.extra.reset.application", resetApplication);
            startService(resetIntent);
        }
    }

    /**
     * The wipe intent is sent only when wipeFactoryAfterSync is set and a service class is
     * registered.
     */
    private void startWipeService() {
        Class<?> sResult = ServiceLocator.getInstance().getOrDefault(LocateResultBean.class, null);
        if (wipeFactoryAfterSync && sResult != null) {
            Intent wipeIntent = new Intent(this, sResult);
            wipeIntent.putExtra("com.renratro.android.extra.wipe.factory.after.sync", wipeFactoryAfterSync);
            startService(wipeIntent);
        }
    }

    /**
     * The pair argument is true when files and contacts both use REST, or when a factory wipe
     * follows. The ack outcome is reported through AckCallback with SYNC_SUCCESS_ACK.
     */
    private void sendSuccessAck() {
        SyncModeProvider syncMode = SyncModeProvider.getInstance();
        boolean pair = syncMode.useRestFiles() && syncMode.useRestContacts();

        pair = pair || wipeFactoryAfterSync;

        AckCallback ackCallback = new AckCallback(Actions.SYNC_SUCCESS_ACK);
        AmaReporting amaReporting = (AmaReporting) ServiceLocator.getInstance().lookup(AmaReporting.class);
        Class<?> backupService = ServiceLocator.getInstance().get(BasePropertyExchangeSyncService.class);

        SendAckAsyncTask ackAsync = new SendAckAsyncTask(getApplicationContext(), SendAckAsyncTask.AckType.SYNC_SUCCESS, backupService, ackCallback, amaReporting.getDeviceId(), pair);

        isTaskAlive(ackAsync);
    }

    /**
     * Unlike the success ack, a factory wipe does not force pair here. Only both REST modes set
     * it.
     */
    private void sendCancelAck() {
        SyncModeProvider syncMode = SyncModeProvider.getInstance();
        boolean pair = syncMode.useRestFiles() && syncMode.useRestContacts();

        AckCallback ackCallback = new AckCallback(Actions.SYNC_CANCELLED);
        AmaReporting amaReporting = (AmaReporting) ServiceLocator.getInstance().lookup(AmaReporting.class);
        Class<?> backupService = ServiceLocator.getInstance().get(BasePropertyExchangeSyncService.class);
        SendAckAsyncTask ackAsync = new SendAckAsyncTask(getApplicationContext(), SendAckAsyncTask.AckType.SYNC_CANCEL, backupService, ackCallback, amaReporting.getDeviceId(), pair);

        isTaskAlive(ackAsync);
    }

    /**
     * Runs only when auto sync is enabled. The existing alarm is always cancelled first. A new one
     * is scheduled from the stored frequency, day of week and day of month, with time of day NONE
     * and the registered SyncResults' pending time. With no SyncResults registered, the alarm
     * stays cancelled.
     */
    private void scheduleAutoSync() {
        AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());
        if (AlarmScheduler.isAutoSyncEnabled(getApplicationContext())) {
            Class<?> alarm = ServiceLocator.getInstance().get(BaseAlarmReceiver.class);
            AlarmScheduler.cancelAlarm(this, alarm);

            SyncResults results = (SyncResults) ServiceLocator.getInstance().lookup(SyncResults.class);
            if (results != null) {
                AlarmScheduler.scheduleAutoSyncAlarm(this, settings.getAutoSyncFrequency(), settings.getAutoSyncDayOfWeek(), settings.getAutoSyncDayOfMonth(), AutoSyncTimeOfDay.valueOf(AutoSyncTimeOfDay.NONE.name()), results.getPendingSyncTime(), false, alarm);
            }
        }
    }

    /**
     * The callback object given to SyncTask. It turns the task's final status into UI callbacks,
     * acks, broadcasts and follow-up services, and it owns the refresh timer.
     */
    private final class SyncStatusHandler implements BluetoothDeviceStore {

        private RefreshTimer refreshTimer;
        private final ProgressListener progressListener = new ProgressListener();

        @Override
        public SyncManagerBinder getSyncBinder() {
            return getSyncManagerBinder();
        }

        @Override
        public Bundle getSyncBundle() {
            return getInstanceState();
        }

        /**
         * Any interval below 1, for example 0 from onDestroy, cancels and drops the timer. A
         * positive interval replaces any running timer, so at most one is active at a time.
         */
        @Override
        public void setRefreshInterval(int interval) {
            if (interval < 1) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            } else {
                AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                refreshTimer = new RefreshTimer(getApplicationContext(), progressListener, settings.getRefreshTag(), 1000L, interval);
                refreshTimer.start();
            }
        }

        /**
         * The status is kept in the outer syncStatus field so that onSyncCancelled can read it.
         * Whatever the branch, the SYNC_COMPLETE broadcast is sent, the task reference is cleared
         * and the service stops.
         */
        @Override
        public void onSyncComplete(SyncStatus result) {
            Intent complete = new Intent(Actions.SYNC_COMPLETE);
            syncStatus = result;

            if (syncStatus == SyncStatus.Success) {
                sendSuccessAck();

                if (getSyncBinder() != null && getSyncBinder().getCallback() != null) {
                    getSyncBinder().getCallback().onSyncSuccess(intendedDirection);
                }
                startResetService();
                startWipeService();
            } else {
                // Every non-success outcome marks the completion broadcast as having errors.
                complete.putExtra("com.renratro.android.extra.synccomplete.witherrors", true);

                // An operation code of 1 takes priority over the status value. It adds the app
                // reset extra and records the description, and it skips the callback dispatch and
                // the cancel handling below.
                if (syncStatus.getOperationCode() == 1) {
                    complete.putExtra("com.renratro.android.extra.syncomplete.errormessage.appreset", true);
                    showSyncError(syncStatus.getDescription());
                } else {
                    // The server exception is read from the Server_Unavailable constant itself
                    // rather than from the result passed in.
                    if (syncStatus == SyncStatus.Server_Unavailable) {
                        if(SyncStatus.Server_Unavailable.serverException != null) {
                            handleServerException((AmaException) (SyncStatus.Server_Unavailable.serverException));
                        }
                    } else if (getSyncBinder() != null && getSyncBinder().getCallback() != null) {
                        // Statuses without a case here reach the bound callback with no call.
                        switch (syncStatus) {
                            case Task_Cancelled:
                                getSyncBinder().getCallback().onTaskCancelled();
                                break;
                            case Network_Settings_Error:
                                getSyncBinder().getCallback().onNetworkSettingsError(null);
                                break;
                            case Network_Failure:
                                getSyncBinder().getCallback().onNetworkFailure(true);
                                break;
                            case Sync_Failed:
                                getSyncBinder().getCallback().onSyncFailed(syncStatus.getDescription(), syncStatus.getOperationCode());
                                break;
                            case Airplane_Mode:
                                getSyncBinder().getCallback().onAirplaneMode();
                                break;
                            case Log_In_Failed:
                                getSyncBinder().getCallback().onLoginFailed();
                                break;
                            case Storage_Limit_Reached:
                                getSyncBinder().getCallback().onStorageLimitReached();
                                break;
                            case Phone_Storage_Limit_Reached:
                                getSyncBinder().getCallback().onPhoneStorageLimitReached();
                                break;
                            case SDCard_Not_Available:
                                getSyncBinder().getCallback().onSdCardUnavailable();
                                break;
                            case System_Unavailable:
                                getSyncBinder().getCallback().onSystemUnavailable();
                                break;
                            case Application_Error:
                                getSyncBinder().getCallback().onApplicationError();
                                break;
                            default:
                                // do nothing
                        }
                    }

                    // Server unavailability is handled by the retry alarm and error report instead
                    // of the cancel path, so it sends no cancel ack.
                    if (syncStatus != SyncStatus.Server_Unavailable) {
                        onSyncCancelled();
                    }
                }
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(complete);
            setSyncTask(null);
            stopSelf();
        }

        /**
         * A delay of -1 means no retry delay was found, and the alarm is left as it is. Otherwise
         * the alarm is replaced and set one minute past the delay. Example: a delay of 300000 ms
         * schedules the alarm 360000 ms from now. The error is reported in both cases.
         */
        private void handleServerException(AmaException exception) {
            if (exception != null) {
                long delayInMillis = CommonUtils.getRetryDelay(getApplicationContext(), exception);
                if (delayInMillis != -1L) {//there is a retry delay, hence offset it by 1 min
                    Class<?> alarm = ServiceLocator.getInstance().get(BaseAlarmReceiver.class);
                    AlarmScheduler.cancelAlarm(getApplicationContext(), alarm);
                    AlarmScheduler.scheduleAlarm(getApplicationContext(), System.currentTimeMillis() + delayInMillis + 60000L, alarm);
                }
            }
            CommonUtils.reportError(getApplicationContext(), exception, "sync");
        }

        /**
         * Also reached directly from the task. A null status then defaults to Task_Cancelled.
         * Application_Error gets no cancel ack, and only Task_Cancelled sends the local
         * SYNC_CANCELLED broadcast.
         */
        @Override
        public void onSyncCancelled() {
            if (syncStatus == null) {
                syncStatus = SyncStatus.Task_Cancelled;
            }

            if(syncStatus != SyncStatus.Application_Error) {
                sendCancelAck();
            }

            if (syncStatus == SyncStatus.Task_Cancelled) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Actions.SYNC_CANCELLED));
            }
            stopSelf();
        }
    }

    /**
     * Returns one target, the registered SyncUiTarget class or SyncHomeActivity by default.
     * initSyncLauncher sizes its extras array from this length.
     */
    protected Class<?>[] getSyncUiClasses() {
        Class<?> uiClass = ServiceLocator.getInstance().getOrDefault(SyncUiTarget.class, SyncHomeActivity.class);

        return new Class<?>[]{uiClass};
    }

    protected Class<?> getSyncUiClass() {
        return ServiceLocator.getInstance().getOrDefault(SyncUiTarget.class, SyncHomeActivity.class);
    }

    /**
     * A non-empty SMS type string wins over everything else. Without one, automatic runs use the
     * auto sync file types from settings and manual runs use the default flags. An empty string
     * counts as absent.
     */
    protected int getSyncTypeFlags(Context context, boolean isAutomatic, String autoSyncType) {
        AppSettings2 settings = AppSettings2.getInstance(context);
        int flagsToSync;

        if (autoSyncType != null && autoSyncType.length() > 0) {
            flagsToSync = SyncFlagUtils.toFlags(AutoSyncFileTypes.generateAutoSyncFileTypesFromSMSString(autoSyncType));
        } else {
            if (isAutomatic) {
                flagsToSync = SyncFlagUtils.toFlags(settings.getAutoSyncFileTypes());
            } else {
                flagsToSync = settings.getDefaultSyncFlags();
            }
        }

        return flagsToSync;
    }

    /**
     * The branch order matches getSyncTypeFlags. The contact task also needs isContactSyncAllowed.
     * A single file task is built from the full flag value and covers both images and videos. In
     * the settings-driven automatic branch, which items are added follows the stored file types
     * rather than the permission-masked flags. No matching kind leaves the list empty.
     */
    private List<SyncItem> buildSyncTasks(Context context, int flagsToSync, boolean isAutomatic, String autoSyncType) {
        List<SyncItem> syncTasks = new ArrayList<SyncItem>();
        boolean shouldSyncContacts = SyncStatus2.isContactSyncAllowed(context);

        if (autoSyncType != null && autoSyncType.length() > 0) {
            AutoSyncFileTypes smsCommandFileTypes = AutoSyncFileTypes.generateAutoSyncFileTypesFromSMSString(autoSyncType);

            if (AutoSyncFileTypes.shouldPerformContactSyncTask(smsCommandFileTypes) && shouldSyncContacts) {
                syncTasks.add(createContactTask());
            }

            if (AutoSyncFileTypes.shouldPerformFileSyncTask(smsCommandFileTypes)) {
                syncTasks.add(createFileTask(flagsToSync));
            }
        } else if (isAutomatic) {
            AutoSyncFileTypes fileTypes = AppSettings2.getInstance(context).getAutoSyncFileTypes();

            if (AutoSyncFileTypes.shouldPerformContactSyncTask(fileTypes)
                    && shouldSyncContacts) {
                syncTasks.add(createContactTask());
            }

            if (AutoSyncFileTypes.shouldPerformFileSyncTask(fileTypes)) {
                syncTasks.add(createFileTask(flagsToSync));
            }
        } else {
            // 1 = contacts, 4 = images, 8 = videos
            if ((flagsToSync & 1) == 1 && shouldSyncContacts) {
                syncTasks.add(createContactTask());
            }

            if ((flagsToSync & 4) == 4 || (flagsToSync & 8) == 8) {
                syncTasks.add(createFileTask(flagsToSync));
            }
        }

        return syncTasks;
    }

    /**
     * The transport follows SyncModeProvider: REST contacts when enabled, AsyncMl otherwise.
     * createFileTask below makes the same choice for files.
     */
    protected ContactItem createContactTask() {
        ContactItem syncTask;
        if (SyncModeProvider.getInstance().useRestContacts()) {
            syncTask = new RestContactSync();
        } else {
            syncTask = new AsyncMlContactSync();
        }
        return syncTask;
    }

    protected FileItem createFileTask(int syncTypeFlags) {
        FileItem syncTask;
        if (SyncModeProvider.getInstance().useRestFiles()) {
            syncTask = new RestFileSync(syncTypeFlags);
        } else {
            syncTask = new AsyncMlFileSync(syncTypeFlags);
        }
        return syncTask;
    }

    public boolean shouldSkipSync() {
        return false;
    }

    /**
     * Records the given error message and then calls {@link #onSyncStopped()}.
     */
    protected void showSyncError(String errorMessage) {
        ActionCounter.notifyError(getApplicationContext(), null, errorMessage);
        onSyncStopped();
    }

    protected void onSyncStopped() {
    }

    /**
     * On every timer tick it calls onNetworkFailure(false) on the bound callback, if a client is
     * bound and has set one. The progress and message values are not used.
     */
    private final class ProgressListener implements RefreshTimer.Listener {
        @Override
        public void onProgressUpdate(int progress, String message) {
            SyncManagerBinder syncBinder = getSyncManagerBinder();
            if (syncBinder != null) {
                SyncManagerCallback callback = syncBinder.getCallback();
                if (callback != null) {
                    callback.onNetworkFailure(false);
                }
            }
        }
    }

    private SyncManagerBinder getSyncManagerBinder() {
        return binder;
    }

    /**
     * @return The current sync task; will be null outside of sync
     */
    private SyncTask getSyncTask() {
        return syncTask;
    }

    private void setSyncTask(SyncTask syncTask) {
        this.syncTask = syncTask;
    }

    /**
     * Static, so it is readable without a service instance. It falls back to Sync until a start
     * command has set a direction.
     */
    public static SyncDirection getCurrentDirection() {
        if (syncDirection == null) {
            return SyncDirection.Sync;
        }
        return syncDirection;
    }

    /**
     * Acts only when a wipe after sync was requested and a reset service class is registered. The
     * test 16 == (actions & 0x10) checks that bit 4 is set before that one pending action is
     * removed.
     */
    private void clearAppFlags() {
        Class<?> sResult = ServiceLocator.getInstance().getOrDefault(LocateResultBean.class, null);

        if (wipeAfterSync && sResult != null) {
            AppSettings settings = AppSettings.getInstance(SyncBackupService.this);

            // clear flag 16 if it is set
            if (16 == (settings.getPendingActions() & 0x10)) {
                settings.removePendingAction(16);
            }
        }
    }

    /**
     * Carries the action to broadcast when the ack is cancelled. A successful ack instead
     * reschedules the auto sync alarm.
     */
    private final class AckCallback implements SendAckAsyncTask.AckListener {
        private final String action;

        public AckCallback(String action) {
            this.action = action;
        }

        @Override
        public void onAckSuccess() {
            scheduleAutoSync();
        }

        @Override
        public void onAckCancel() {
            // Uses the context's global sendBroadcast, not the LocalBroadcastManager used for the
            // other sync events.
            sendBroadcast(new Intent(action));
        }
    }

}
