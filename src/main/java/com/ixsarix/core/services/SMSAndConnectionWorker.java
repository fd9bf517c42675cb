package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.commands.PinAttemptTracker;
import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.SIMManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;
import com.ixsarix.utils.StringFormatter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the SMS, airplane-mode, connectivity and SIM-state jobs. The job is picked by the JOB_ID
 * input, and the raw SMS arrives as the parallel ADDRESSES and MESSAGE_BODIES arrays.
 */
public class SMSAndConnectionWorker extends BaseWSWorker {
    private static final String logTag = SMSAndConnectionWorker.class.getSimpleName();

    public SMSAndConnectionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        int jobId = data.getInt("JOB_ID",-1);
        String[] extraAddresses = data.getStringArray("ADDRESSES");
        String[] extraData = data.getStringArray("MESSAGE_BODIES");
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "WorkID = " + jobId);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Got intent - " + QuaveVexJob.getJobById(jobId).name()
                    + ":" + jobId);
            Logger.debug(logTag, "Got extraData - " + Arrays.toString(extraAddresses)
                    + Arrays.toString(extraData));
        }
        // Most branches hand their work to BackgroundExecutor, so doWork returns before that work
        // finishes. Those branches call operationEnded from inside the runnable rather than here.
        switch (QuaveVexJob.getJobById(jobId)) {
            case SYS_SMS_RECEIVED:
                operationStart(logTag, "sms received");

                BackgroundExecutor.execute(new TraceableRunnable("WS", "sms_received") {
                    @Override
                    public void run() {
                        Intent intent = QuaveVexIntents.SYS_SMS_RECEIVED.getIntentObj(getApplicationContext());
                        processReceivedSms(getApplicationContext(),
                                intent, extraAddresses, extraData);

                        operationEnded(logTag, "sms received", data);

                    }
                });

                break;
            // Unlike the other branches, this one runs on the worker thread itself and ends the
            // operation before returning.
            case RESEND_STORED_SMS:
                operationStart(logTag, "resend stored sms");
                BuddyNotifier.resendStoredSms(getApplicationContext(), true);
                operationEnded(logTag,"resend Stored SMS", data);

                break;
            case AIRPLANE_MODE_CHANGE:
                operationStart(logTag, "airplane mode change");

                BackgroundExecutor.execute(new TraceableRunnable("WS", "airplane_mode") {
                    @Override
                    public void run() {

                        SIMManager simManager = new SIMManager();

                        simManager.handleSimChange(new WorkerCallback(SMSAndConnectionWorker.this, data), false, false, true,
                                SIMManager.SIM_CHANGE_CALL_REASON.AIRPLANE_MODE);

                        operationEnded(logTag, "sim state changed", data);
                    }
                });
                break;
            case CONNECTIVITY_CHANGE:
                operationStart(logTag, "connectivity change");
                Intent intent = QuaveVexIntents.CONNECTIVITY_CHANGE.getIntentObj(getApplicationContext());
                intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "Connectivity change. Connection available - " + !noConnectivity);
                if (!noConnectivity) {
                    if (DataStorage.getInstance(getApplicationContext()).isActivated()) {
                        // A heartbeat is scheduled only once the device is activated. Before that,
                        // a connectivity change only starts and ends the operation.
                        HeartBeatTask.schedule(getApplicationContext());
                    }
                }
                operationEnded(logTag, "Connectivity change", data);
                break;
            case ACTION_SIM_STATE_CHANGED:
                operationStart(logTag, "SIM STATE change");

                BackgroundExecutor.execute(new TraceableRunnable("WS", "sim_changed") {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        DataStorage dataStorage = DataStorage.getInstance(context);
                        int simSaved = CommonPhoneUtils.getSimState(context);
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "ACTION_PHONE_STATE_CHANGE SimState is: " + simSaved);

                        SharedPreferences sp = getApplicationContext().getSharedPreferences("sim.file", Context.MODE_PRIVATE);
                        // The "already locked" flag stays set while the SIM reports PIN_REQUIRED
                        // or UNKNOWN. Only a settled SIM state consumes it and re-issues the lock.
                        boolean isDeviceAlreadyLockedDiffSIM = sp.getBoolean("already locked", false);
                        if (isDeviceAlreadyLockedDiffSIM && (simSaved != TelephonyManager.SIM_STATE_PIN_REQUIRED
                                && simSaved != TelephonyManager.SIM_STATE_UNKNOWN)) {
                            Logger.debug(logTag, "Device was locked earlier and state is not pin required " +
                                    "and thus are locking it once again");
                            // The flag is cleared and committed before the lock command is queued.
                            // Later state changes then fall through to normal SIM handling unless
                            // the flag is set again.
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putBoolean("already locked", false);
                            spe.commit();
                            try {
                                Logger.debug(logTag, "handleBootComplete - Device was locked before boot up");
                                Command cmd = CommandParser.parse(context, dataStorage.getLockCommand(), "");
                                if (cmd != null) {
                                    cmd.setDirection(Command.Direction.UNKNOWN);
                                }
                                WSCommandWorker.addCommandToExecute(cmd);
                                Class<WSCommandWorker> jobClass = WSCommandWorker.class;
                                // HANDLE_NEW_REQ is scheduled with no delay and a request count of
                                // 1, so WSCommandWorker picks up the command queued above.
                                Data inputData = new Data.Builder().putInt(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(),
                                                1).build();
                                JobScheduler2.schedule(context, jobClass, QuaveVexJob.HANDLE_NEW_REQ.getId(), 0L,
                                        false, false, inputData);
                                operationStart(logTag, "SIM STATE change");
                                // Returning here skips handleSimChange, so a pending lock takes
                                // the place of the usual SIM-change handling for this event.
                                return;
                            } catch (Exception e) {
                                // If parsing or scheduling the lock fails, execution falls through
                                // to the ordinary SIM-change handling below.
                                Logger.error(logTag, "Error in fetching locking command", e);
                            }
                        }
                        SIMManager simManager = new SIMManager();
                        simManager.handleSimChange(new WorkerCallback(SMSAndConnectionWorker.this, data),
                                false, false, true,
                                SIMManager.SIM_CHANGE_CALL_REASON.SIM_STATE_CHANGE);
                        operationEnded(logTag, "SIM STATE change", data);
                    }
                });
                break;
            default:
                break;
        }
        return Result.success();
    }

    /**
     * Nothing happens on devices that cannot handle SMS or when no addresses were passed. Each
     * sender's joined body is handled once: an activation-code check first, then command parsing
     * with a reply on failure.
     */
    private void processReceivedSms(Context context, Intent intent, String[] extraAddresses, String[] extraData) {
        if (!CommonPhoneUtils.isSmsCapable(context))
            return;
        DataStorage dataStorage = DataStorage.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
        if (extraAddresses != null) {
            Map<String, String> messages = concatenateMessages(extraAddresses, extraData,
                    context);
            for (Map.Entry<String, String> msgPart : messages.entrySet()) {
                String data = msgPart.getValue();
                String originatingAddress = msgPart.getKey();
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "Received SMS from:"
                            + originatingAddress + " Body:" + data);
                if (!dataStorage.isActivated()) {
                    ActivationManager activationManager = ActivationManager.getInstance(context);
                    // An activation code is only looked for while the device is not activated,
                    // loopback is enabled, and either activation mode is 3 or activation is
                    // pending.
                    if (configManager.getBoolConfig(ConfigManager.Configuration.LOOPBACK_ENABLED)) {
                        boolean isLoopBackActivationMode = (activationManager
                                .getActivationMode() == 3);
                        if (isLoopBackActivationMode || RegistrationStorage
                                .getInstance(context).isActivationPending()) {
                            String activationCode = activationManager
                                    .getActivationCode();
                            if (data.equals(activationCode)) {
                                Logger.debug(logTag,
                                        "Activation message received");
                                ActivationManager.getInstance(context).setActivationSender(originatingAddress);
                                // A matching activation message is still passed on to command
                                // parsing below. Deleting it does not end processing for this
                                // sender.
                                deleteIncomingSms(context, intent, 0, data, originatingAddress);
                            } else if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag,
                                        "Not an activation message:" + data);
                            }
                        }
                    }
                }
                boolean notifyBuddy = true;
                Command[] commands;
                String replyMessage;
                try {
                    String buildTag = ConfigManager.getInstance(getApplicationContext()).getStringConfig(ConfigManager.Configuration.BUILD_TAG);
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.debug(logTag, "buildTag :" + buildTag);
                    if (buildTag != null) {
                        // Only a lowercase occurrence of the tag matches, because the body itself
                        // is not lowercased.
                        buildTag = buildTag.toLowerCase();
                        if (data != null && data.contains(buildTag)) {
                            data = data.substring(data.indexOf(buildTag));
                            // Spaces are turned into '+' so they count as payload characters and
                            // do not end the payload early.
                            data = data.replace(" ", "+");
                            int base64Length = findEncodedEnd(buildTag.length(), data);
                            // When findEncodedEnd returns -1 the payload runs to the end, and the
                            // whole body from the tag onward is kept.
                            if (base64Length >= 1) {
                                data = data.substring(0, base64Length);
                            }
                            if (Logger.isLoggable(logTag, Log.DEBUG))
                                Logger.debug(logTag, "After parse Received SMS from:" + originatingAddress + " Body:" + data);
                        }
                    }
                    commands = WSCommandParser.parseCommands(context, data, originatingAddress, true);
                    replyMessage = "";
                } catch (SMSCommandException sce) {
                    String ownerNo = dataStorage.getOwnerNumber();
                    switch (sce.getExceptionType()) {
                        case 0:
                            replyMessage = context.getString(R.string.ws_not_activated_ack);
                            replyMessage = StringFormatter.format(replyMessage, new String[]{ownerNo});
                            break;
                        case 1:
                        case 2:
                            replyMessage = context.getString(R.string.ws_incorrect_pin_or_format_ack);
                            if (PinAttemptTracker.getInstance(context).isEnabled()) {
                                int pinAttemptsLeft = DataStorage.getInstance(context).getWrongPinAttempts();
                                int pinAttemptsAllowed = PinAttemptTracker.getInstance(context).getMaxAttempts();
                                // Worked example with a maximum of 5: 2 wrong attempts gives 2 <
                                // 4, so the reply appends the retry text with 5 - 2 = 3. Exactly 4
                                // appends the next-attempt warning. Anything higher appends the
                                // lockout notice using the lockout duration.
                                if (pinAttemptsLeft < pinAttemptsAllowed - 1) {
                                    String limitMessage = context.getResources()
                                            .getString(R.string.ws_limit_pt_retry_attempt_ack);
                                    limitMessage = String.format(limitMessage, pinAttemptsAllowed - pinAttemptsLeft);
                                    replyMessage = replyMessage + limitMessage;
                                } else if (pinAttemptsLeft == pinAttemptsAllowed - 1) {
                                    replyMessage = replyMessage + context.getResources()
                                            .getString(R.string.ws_next_pt_retry_attempt_ack);
                                } else {
                                    int lockoutDuration = PinAttemptTracker.getInstance(context).getLockoutDuration();
                                    String lockoutAlert = context.getResources()
                                            .getQuantityString(R.plurals.ws_pt_locked_out_ack, lockoutDuration, lockoutDuration);
                                    replyMessage = replyMessage + String.format(lockoutAlert);
                                }
                            }
                            break;
                        case 3:
                            replyMessage = context.getString(R.string.ws_unlock_sms_pin_not_accepted_ack);
                            replyMessage = StringFormatter.format(replyMessage, new String[]{ownerNo});
                            break;
                        // Case 7 logs and then falls through into case 4. Both suppress the reply
                        // and command execution.
                        case 7:
                            Logger.error(logTag, "PT command is disable " + "reached Max wrong attempt Limit");
                        case 4:
                            notifyBuddy = false;
                            replyMessage = "";
                            break;
                        case 5:
                            int feature = sce.getFeature();
                            // Feature 0 gets the license/upsell reply. Features 1 to 3 fill in a
                            // feature name, 4 has its own reply, and any other value formats the
                            // placeholder with an empty name.
                            if (feature == 0) {
                                replyMessage = context.getString(R.string.ws_payment_feature_unavailable);
                                String upsell = context.getString(R.string.ws_payment_license_free);
                                replyMessage = StringFormatter.format(replyMessage, new String[]{ownerNo, upsell});
                                break;
                            }
                            String featurePlaceholder = context.getString(R.string.ws_payment_ws_feature_unavailable);
                            String featureValue = "";

                            switch (feature) {
                                case 1:
                                    featureValue = context.getString(R.string.ws_lock);
                                    break;
                                case 2:
                                    featureValue = context.getString(R.string.ws_wipe);
                                    break;
                                case 3:
                                    featureValue = context.getString(R.string.ws_locate);
                                    break;
                            }
                            if (feature == 4) {
                                replyMessage = context.getString(R.string.ws_payment_ws_mug_shot_feature_unavailable);
                                break;
                            }
                            replyMessage = StringFormatter.format(featurePlaceholder, new String[]{featureValue});
                            break;
                        default:
                            replyMessage = "";
                            break;
                    }
                    commands = null;
                }

                // Commands run only when the first parsed entry is non-null. Otherwise a reply is
                // sent, but only if it is non-empty, and never when notifyBuddy was cleared.
                if (notifyBuddy) {
                    if (commands != null && commands.length > 0 && commands[0] != null) {
                        executeCommands(commands);
                    } else if (replyMessage.length() > 0) {
                        BuddyNotifier.sendSms(replyMessage, originatingAddress, context, false);
                    }
                }
            }
        }

    }

    // Returns the index after the build tag where the encoded payload ends, or -1 if it runs to the end.
    private int findEncodedEnd(int len, String data) {
        if (TextUtils.isEmpty(data)) {
            return -1;
        }

        boolean equalSignFound = false;
        for (int i = len; i < data.length(); ++i) {
            char c = data.charAt(i);
            boolean isBase64Char = isBase64Char(c);
            if (isBase64Char && !equalSignFound) {
                continue;
            } else if (c == '=' && ((i - len) % 4 != 0)) {
                equalSignFound = true;
                continue;
            }
            return i;
        }
        return -1;
    }

    private boolean isBase64Char(char c) {
        return ((c <= 'z' && c >= 'a') || (c <= 'Z' && c >= 'A') || (c <= '9' && c >= '0') || (c == '/' || c == '+'));
    }

    // Joins message parts by sender, adding the country code to local numbers.
    private Map<String, String> concatenateMessages(String[] addresses, String[] extraData, Context context) {
        int i = addresses.length;
        Map<String, String> messages = new HashMap(i);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "  getConcatenatedMessages start size :" + i);
        }
        int j = 0;
        while (j < i) {
            String originImsi = addresses[j];
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "  getConcatenatedMessages originatingAddress " + originImsi);
            }
            DataStorage dataStorage = DataStorage.getInstance(context);
            // An address counts as local when it has no leading '+' and its length equals the
            // stored phone number's. For example, a 10-digit address matching a 10-digit stored
            // number gets the stored country code prepended, so it groups with '+'-prefixed parts
            // from the same sender.
            if ((originImsi != null) && (!originImsi.startsWith("+")) && (originImsi.length() == dataStorage.getPhoneNumber().length())) {
                originImsi = dataStorage.getCountryCode() + originImsi;
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.debug(logTag, "  getConcatenatedMessages originatingAddress fixed to have country code: " + originImsi);
                }
            }
            if ((!messages.containsKey(originImsi)))
                messages.put(originImsi, extraData[j]);
            else {
                String msg = messages.get(originImsi) + extraData[j];
                messages.put(originImsi, msg);
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.debug(logTag, "  getConcatenatedMessages originatingAddress :" + originImsi + " data " + msg);
                }
            }
            ++j;
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "  getConcatenatedMessages return :" + messages);
        }
        return messages;
    }

    /**
     * One background task is posted per non-null command. Any exception stops the remaining
     * commands in that task and is only logged.
     */
    private void executeCommands(final Command[] commandArray) {
        for (final Command command : commandArray) {
            if (command != null) {
                BackgroundExecutor.execute(new TraceableRunnable("Command", "execute") {
                    @Override
                    public void run() {
                        try {
                            for (Command command : commandArray) {
                                command.execute();
                            }
                        } catch (Exception e) {
                            if (Logger.isLoggable(logTag, Log.ERROR))
                                Logger.error(logTag, "Exception - " + e.toString());
                        }
                    }
                });
            }
        }
    }


    private void deleteIncomingSms(Context context, Intent intent, int maskSMSIndex, String data, String originatingAddress) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Removing incoming SMS from "
                    + originatingAddress + " Body - " + data);
        }
        Intent entireMessageIntent = QuaveVexIntents.DEL_SMS
                .getIntentObj(context);
        String[] addresses = {originatingAddress};
        entireMessageIntent.putExtra("com.ixsarix.sms.address",
                addresses);
        entireMessageIntent.putExtra("com.ixsarix.sms.body",
                new String[]{data});
        entireMessageIntent
                .putExtra("com.ixsarix.sms.maskSMS", true);
        entireMessageIntent.putExtra(
                "com.ixsarix.sms.maskSMSIndex", maskSMSIndex);
        // The original SMS intent's extras are copied in last, so a key they share overwrites the
        // address, body or mask values set above.
        entireMessageIntent.putExtras(intent);
        getApplicationContext().sendBroadcast(entireMessageIntent);
    }
}
