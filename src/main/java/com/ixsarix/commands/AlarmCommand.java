package com.ixsarix.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.activities.AlarmActivity;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.core.services.LockPhoneService;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Map;

/**
 * Sounds the device alarm. When SMS can be sent, the alarm plays through the lock service.
 * Otherwise an alarm activity is opened, but only when no call is ringing or active.
 */
public class AlarmCommand extends WSBaseCommand {
    public static final FactoryAware FACTORY = new FactoryAware() {
        public Command newInstance(Context context, String name) {
            return new AlarmCommand(context, name);
        }
    };

    private static final String TAG = AlarmCommand.class.getSimpleName();
    private TelephonyManager telephonyManager = null;
    private boolean canSendSms;
    private boolean alarmPlaying;

    protected AlarmCommand(Context context, String tag) {
        super(tag, context);
    }

    public void execute() {
        // Returns before any state is set. Later, getAckText finds canSendSms false and
        // telephonyManager null, so it falls through to the plain alarm text.
        if(!(MSSComponentConfig.EWS.isEnabled(context)) ) {
            Tracer.d(TAG, "Alarm feature not enabled");
            return;
        }

        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        canSendSms = DataStorage.getInstance(context).canSendSms();


        // canSendSms alone picks the path. The call-state check applies only to the activity path.
        if(canSendSms) {
            playAlarmOnLockScreen();
        } else if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK
                && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            // do nothing while a call is in progress
            String fileIdStr = getParam(Keys.st.toString());
            // A missing st parameter defaults to "1", the same default the lock-service path uses.
            if(fileIdStr == null)
                fileIdStr="1";
            Intent intent = QuaveVexIntents.ALARM.getIntentObj(context);
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // makes the alarm start in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(Keys.st.toString(), fileIdStr);
            intent.setClass(context, AlarmActivity.class);

            context.startActivity(intent);
        }

        // Acks and reports below run whichever path was taken above, including when the call check
        // skipped the activity.
        switch (direction) {
            case INCOMING_FROM_SERVER:
                setSuccess(true);
                // Success is set first and the direction is switched, so the dispatcher sends this
                // same command back to the server as its ack.
                direction = Direction.OUTGOING_SERVER_ACK;
                CommandDispatcher dispatcher = new CommandDispatcher(context, true);
                dispatcher.addListener(this);
                dispatcher.addCommand(this);
                dispatcher.dispatch();
                reportAlarmStart(context, "Web");
                break;
            case INCOMING_PLAIN_TEXT:
                BuddyNotifier.notifyBuddies(getAckText(),senderNumber, context,false);
                reportAlarmStart(context, "Text Command");
                break;
            case WEARABLES:
                reportAlarmStart(context, "Wearable");
                break;
            default:
                break;
        }
    }

    /**
     * Submits a find-device alarm start event tagged with the trigger. Does nothing when reporting
     * is disabled.
     */
    private void reportAlarmStart(Context context, String trigger){
        ReportSession session = new ReportSessionImpl(context );

        if(!session.isEnabled()){
            return;
        }

        Report report = ReportFactory.createReport("event");
        report.putField("event", "find_device_alarm_start");
        report.putField("feature", "Security");
        report.putField("trigger", trigger);
        report.putField("category", "Find Device");
        report.putField("action", "Start Alarm");
        report.putField("interactive", String.valueOf(true));
        report.putField("userInitiated", String.valueOf(true));
        report.putField("desired", String.valueOf(true));
        session.send(report);

        Tracer.d("REPORT", "reportEventAlarmStart. " + trigger);
    }

    /**
     * Binds to the lock service. If it is not already playing an alarm, its current intent is
     * re-fed with alarm extras so the lock screen plays it.
     */
    private void playAlarmOnLockScreen() {
        Tracer.d(TAG,"playAlarmOnLockScreen()");

        // bind to service and instruct it to play alarm
        ServiceConnection mConnectionActivity = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Tracer.d(TAG, "service disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                String fileIdStr = null;
                final LockPhoneService lockPhoneService =
                    ((LockPhoneService.LocalBinder) service).getService();

                // "1" in the service intent's a extra means the alarm is already playing, and
                // nothing is changed.
                alarmPlaying = (lockPhoneService.getServiceIntent().getStringExtra(LockCommand.Keys.a.toString()))
                        .equals("1") ? true : false;

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG,"Playing alarm from alarm command");
                }

                if(!alarmPlaying) {
                    fileIdStr = getParam(Keys.st.toString());
                    if (fileIdStr == null ) {
                        fileIdStr = "1";
                    }
                    // The service's intent is cloned, so the extras are added to the copy rather
                    // than to the intent the service holds.
                    final Intent intent = (Intent)lockPhoneService.getServiceIntent().clone();
                    intent.putExtra(LockCommand.Keys.a.toString(), "1");
                    intent.putExtra(LockCommand.Keys.st.toString(), fileIdStr);
                    intent.putExtra(LockCommand.Keys.fac.toString(), "1");
                    // start alarm immediately
                    lockPhoneService.postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            lockPhoneService.readLockCommand(intent);
                            lockPhoneService.refreshLockScreen();
                        }
                    });
                }
                context.unbindService(this);
            }
        };

        // With flags 0 the bind does not create the service. The callback fires only once the
        // service is running.
        context.bindService(QuaveVexIntents.LOCK.getIntentObj(context), mConnectionActivity, 0);

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG,"Service connection object = " + mConnectionActivity);
        }
    }

    public enum Keys {
        a, st
    }

    @Override
    public String getAckText() {
        // Ack text priority: alarm on the lock screen, then lock screen only, then phone busy,
        // then plain alarm.
        String ack = "";
        if(canSendSms && alarmPlaying) {
            ack = context.getString(R.string.ws_sms_plain_text_alarm_phone_lock_alarm_ack);
        } else if(canSendSms) {
            ack = context.getString(R.string.ws_sms_plain_text_alarm_phone_lock_ack);
        } else if (telephonyManager != null
			    && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {
            ack = context.getString(R.string.ws_sms_plain_text_alarm_phone_busy_ack);
        } else {
            ack = context.getString(R.string.ws_sms_plain_text_alarm_ack);
        }
        return ack;
    }

    @Override
    public void addAckParams() {

    }

    @Override
    public String buildCommandString(boolean useLocalParams) {
        // Produces "token -key value ..." with lowercase keys. pin is never included, and when
        // useLocalParams is true only the token is returned.
        StringBuilder commandString = new StringBuilder(20);
        commandString.append(getToken());
        for (Map.Entry<String, String> entry : getFieldEntries()) {
           if(!entry.getKey().equals("pin") && !useLocalParams ){
               commandString.append(" -").append(entry.getKey().toLowerCase()).append(' ').append(entry.getValue());
           }
        }
        return commandString.toString();
    }
}
