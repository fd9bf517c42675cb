package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.merge.MergeManager;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.notification.AppListManager;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DebugLogging;
import com.ixsarix.utils.EulaScheduler;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.logging.DebugLogger;

/**
 * Handles app-internal broadcast actions on a background thread, choosing what to do by the
 * QuaveVexIntents value of the action.
 */
public class QuaveVexReceiver extends BaseReceiver {

    DataStorage dataStore;

    /**
     * Runs only for a licensed device whose tier is below 4. The backup is both scheduled and run
     * at once.
     */
    static public void scheduleTasks(Context mContext){
        DataStorage dataStore = DataStorage.getInstance(mContext);
        boolean isLicenseValid = dataStore.isLicensed();
        if (isLicenseValid && CommonPhoneUtils.getDeviceTier(mContext) < 4){
            AutoBackupTask.scheduleBackup(mContext);
            AutoBackupTask.runBackup(mContext);
        }
    }

    @Override
    public void handleBroadcast(Context context, final Intent intent)
    {
        final Context appContext = context.getApplicationContext();
        Configuration config = context.getResources().getConfiguration();
        // Runs before the null check, so the stored configuration is updated even for an intent
        // without an action.
        SettingsStore.getInstance(appContext.getApplicationContext()).updateConfiguration(config);
        // Read on the receiver thread and captured for the background task.
        final boolean bIsEULAAccepted = DataStorage.getInstance(appContext).isEulaAccepted();
        if( intent == null || intent.getAction() == null)
        {
            return ;
        }
        // Work leaves the receiver thread. Anything thrown inside is caught at the end and only
        // logged.
        BackgroundExecutor.execute(new TraceableRunnable("WS","handle_events"){

            @Override
            public void run() {
                try{

                    dataStore = DataStorage.getInstance(appContext.getApplicationContext());
                    // A pending action reschedules backup and the subscription check on every
                    // received broadcast, before the action itself is handled.
                    if (dataStore.hasPendingAction()){
                        scheduleTasks(appContext);
                        SubscriptionCheck.schedule(appContext, false);
                    }

                    if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                        Logger.debug("QuaveVexReceiver", "Received " + intent.getAction());
                        Logger.debug("QuaveVexReceiver", "Intent gets action = " + intent.getAction());
                        Logger.debug("QuaveVexReceiver", "Eula Accepted: " + bIsEULAAccepted);
                    }


                    QuaveVexIntents msg = QuaveVexIntents.getIntent(intent.getAction());
                    switch(msg)
                    {
                        case SEND_SMS:
                            Logger.debug("QuaveVexReceiver" ,"Received com.ixsarix.send_sms");
                            // Passes -1 because there is no send result yet. Whether the message
                            // is retried or the buddy is notified depends only on the retries
                            // extra.
                            scheduleSmsRetry(appContext, intent, -1);
                            break;
                        case RESEND_SMS:
                            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                                Logger.debug("QuaveVexReceiver","Received com.ixsarix.resend_sms" + " For " +
                                        intent.getStringExtra("com.ixsarix.sms.address") +
                                        " : " + intent.getStringExtra("com.ixsarix.sms.body"));
                            }

                            // Result code set for the sent-SMS broadcast. Any value other than the
                            // listed failure codes is treated as success.
                            int resultCode = QuaveVexReceiver.this.getResultCode();
                            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                                Logger.debug("QuaveVexReceiver", "Result code - " +  resultCode + "Client version " + CommonPhoneUtils.getProductVersion(appContext));
                            }

                            switch(resultCode)
                                {
                                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                        //Retry through the stored admin number when the failed address is that number
                                        String smsAddress = intent.getStringExtra("com.ixsarix.sms.address");

                                        // With no address there is nothing to retry, so the
                                        // message is dropped.
                                        if (TextUtils.isEmpty(smsAddress)){
                                            break;
                                        }
                                        if (smsAddress.contains(DataStorage.getInstance(appContext).getAdminPhoneNumber())){
                                            retryResendSms(appContext, intent, resultCode);
                                            break;
                                        }
                                    // Also reached by generic failures whose address does not
                                    // contain the admin number, since that case has no break on
                                    // that path.
                                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    case SmsManager.RESULT_ERROR_NULL_PDU:
                                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                                            scheduleSmsRetry(appContext, intent, resultCode);
                                            break;
                                        default:
                                            Logger.debug("QuaveVexReceiver", "Sent msg successfully");
                                            break;
                                    }
                            break;
                        case DEVICEADMIN_EXECUTE_LOCK:
                            boolean bLockOnDADisable = ConfigManager.getInstance(appContext)
                                    .getBoolConfig(ConfigManager.Configuration.LOCK_ON_DA_DISABLE);
                            Logger.debug("QuaveVexReceiver","bLockOnDADisable :"+bLockOnDADisable);
                            if(WSFeatureConfig.ELock_Device.isEnabled(appContext) && bLockOnDADisable)
                            {
                                // When the extra is missing, 7 is passed on unchanged.
                                int isadb =  intent.getIntExtra("isadb", 7);
                                CommandExecutor.lockDevice(appContext, true,isadb);
                            }
                            break;
                        case SCHEDULE_HB:
                            HeartBeatTask.schedule(appContext);
                            break;
                        case SCHEDULE_SERVICE:
                            SchedulerService.scheduleServices(appContext);
                            break;
                        case CHECK_SUB_SCHEDULE_CHECK:
                            SubscriptionCheck.schedule(appContext, true);
                            break;
                        case LOAD_THIRD_PARTY_APPS:
                            Logger.debug ("QuaveVexReceiver", "pulled third party data, building the app list");
                            AppListManager.refresh(appContext, true);
                            LicenseManager licenseManager = new LicenseManager(appContext);
                            licenseManager.refresh();

                            break;
                        case SHOW_UPSELL_NOTIFICATION:
                            Logger.debug("QuaveVexReceiver", "received SHOW_UPSELL_NOTIFICATION event");
                            // Upsell needs a registered user and the upsell config. It also needs
                            // either subscription status 2 or uptrade enabled during an active
                            // subscription.
                            FeatureConfig config = new LicenseManager(appContext);
                            if(PreferenceReader.getBoolean(appContext, "user_registered")
                                    && ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)
                                    && (config.getLicenseType() == 2 ||
                                    ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)))
                            {
                                UpsellNotificationManager.getInstance(appContext).showUpsellNotification();
                                // Each shown notification schedules the next one.
                                UpsellNotificationManager.getInstance(appContext).scheduleNextUpsellNotification();
                            }
                            break;
                        case HIDE_UPSELL_NOTIFICATION:
                            if(ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION))
                                UpsellNotificationManager.getInstance(appContext).hideUpsellNotification();
                            break;
                        case DEBUG_LOGGING_CLICK_TIMER_OVER:
                            Logger.debug("QuaveVexReceiver", "DL, click timer over...");
                            DebugLogging.onClickTimerOver(appContext);
                            break;
                        case DEBUG_LOGGING_START:
                            Logger.debug("QuaveVexReceiver", "DL, start logging, register stop alarm");
                            DebugLogger logger = DebugLogger.getInstance(appContext);
                            logger.start();
                            DebugLogging.scheduleStopAlarm(appContext);
                            break;
                        case DEBUG_LOGGING_STOP:
                        case DEBUG_LOGGING_TIME_OVER:
                            Logger.debug("QuaveVexReceiver", "DL, logging done, send to server");
                            // Reuses the variable declared in the start case, because all cases
                            // share one switch scope.
                            logger = DebugLogger.getInstance(appContext);
                            logger.stop();
                            // The active flag is cleared before the logs are sent.
                            SettingsStore.getInstance(appContext.getApplicationContext()).setDebugLoggingActive(false);
                            DebugLogging.sendLogs(appContext);
                            break;
                        case BROWSING_SESSION_TRIGGER:
                            Logger.debug("QuaveVexReceiver", "Browsing Session Triggered");
                            EventBasedNotification.notifyBrowserLaunched(appContext);
                            break;
                        case REGISTRATION_COMPLETE:
                            Logger.debug("QuaveVexReceiver", "Registration completed");
                            EventBasedNotification.registerContactObserver(appContext);
                            break;
                        case SCHEDULE_EULA:
                            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                                Logger.debug("QuaveVexReceiver", "Eula schedule(Receiver called)");
                            }
                            EulaScheduler eulaNotifier = new EulaScheduler(appContext);
                            eulaNotifier.scheduleEula("2");
                            break;
                        case SCHEDULE_EULA_AFTER_REGISTRATION:
                            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                                Logger.debug("QuaveVexReceiver", "Eula schedule After Registration (Receiver called)");
                            }
                            // Reuses the variable declared in the preceding case, which shares the
                            // same switch scope.
                            eulaNotifier = new EulaScheduler(appContext);
                            eulaNotifier.scheduleEula("3");
                            break;
                        case START_MERGE_FLOW:
                        	// The promo screen opens 2000 ms after the merge starts. NEW_TASK is
                        	// required because the activity is started from an application
                        	// context.
                        	MergeManager.getInstance(appContext).startMerge();
                        	TaskRunner.postDelayed(new Runnable(){
								@Override
								public void run() {
									Intent mergeIntent = QuaveVexIntents.MLS_PROMO_FRAGMENT.getIntentObj(appContext);
                                    mergeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									appContext.startActivity(mergeIntent);
								}
                        	}, 2000);
                            break;
                        default:
                            //do nothing
                  }
               }catch(Throwable t){
                    // Catches Throwable so that no failure escapes the background runnable.
                    if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)){
                        Logger.debug("QuaveVexReceiver", "Exception:" + t + "\nStack Trace: " + t.getStackTrace());
                    }
                }
            }
        });
     }

    /*
     * Resends the SMS to the stored admin number, prefixing "0" or "00" on later retries.
     */
    private void retryResendSms(Context appContext, Intent intent, int resultCode) {

        int numTries = intent.getIntExtra(
                "com.ixsarix.sms.retries", 0);
        // Only tries 2 to 4 are handled. Any other count returns without storing, resending or
        // notifying.
        if (numTries > 1 && numTries <= 4) {

            String smsAddress = intent
                    .getStringExtra("com.ixsarix.sms.address");
            String smsBody = intent
                    .getStringExtra("com.ixsarix.sms.body");
            DataStorage mDataStorage = DataStorage.getInstance(appContext);

            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
                Logger.debug("QuaveVexReceiver", "resendCDMASMS numTries " + numTries
                        + " address " + smsAddress + " SMS body " + smsBody);
            }

            // For admin number 5551234, tries 2, 3 and 4 send to 5551234, 05551234 and 005551234.
            switch (numTries) {
            case 2:
                smsAddress = mDataStorage.getAdminPhoneNumber();
                break;
            case 3:
                smsAddress = "0" + mDataStorage.getAdminPhoneNumber();
                break;
            case 4:
                smsAddress = "00" + mDataStorage.getAdminPhoneNumber();
                break;
            }
            if (Logger.isLoggable("QuaveVexReceiver", Log.DEBUG)) {
                Logger.debug("QuaveVexReceiver", "SMS Address " + smsAddress
                        + " SMS body " + smsBody);
            }

            // Stored with the delete flag false, then resent at once without waiting for network
            // service.
            DataStorage.getInstance(appContext).storeSmsForResend(smsAddress,
                    smsBody, numTries, false);
            appContext.startService(QuaveVexIntents.RESEND_STORED_SMS.getIntentObj(appContext));
            return;
        }

    }

    /**
     * Tries 2 and 3 store the message and wait for service. Counts above 3 give up silently.
     * Counts of 0 and 1, including a missing retries extra, notify the buddy instead.
     */
    private void scheduleSmsRetry(Context appContext, Intent intent, int resultCode)
    {
        int numTries = intent.getIntExtra("com.ixsarix.sms.retries", 0);
        if( numTries > 1 && numTries <=3 )
        {
            String smsAddress = intent.getStringExtra("com.ixsarix.sms.address");
            String smsBody = intent.getStringExtra("com.ixsarix.sms.body");
            boolean bSMSInInBox = intent.getBooleanExtra("com.ixsarix.sms.delete", false);
            // The message must be stored before listening, since the resend service is started
            // later from the listener.
            DataStorage.getInstance(appContext).storeSmsForResend(smsAddress, smsBody, numTries, bSMSInInBox);
            final Context context = appContext;
            //Register for a listen event on network state changes.
            final TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateListener stateListener = new PhoneStateListener()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onServiceStateChanged(ServiceState serviceState)
                {
                    if (Logger.isLoggable("QuaveVexReceiver",Log.DEBUG))
                    {
                        Logger.debug("QuaveVexReceiver", "onServiceStateChanged called with state as " + serviceState.getState());
                    }

                    if (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
                    {
                        Logger.debug("QuaveVexReceiver", "Resending stored SMS ");
                        context.startService(QuaveVexIntents.RESEND_STORED_SMS.getIntentObj(context));
                        // The listener unregisters only after reaching in-service. Any other state
                        // leaves it listening.
                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    }
                }
            };
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }else if(numTries>3) {
            return ;
        }else {
            //Here we update the buddy
            BuddyNotifier.notifyBuddy(appContext, intent, true);
        }
        return;


    }

}
