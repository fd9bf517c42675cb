/*
 * Receives push messages and push-registration tokens for the app. onMessage reads the "Command"
 * string from the message bundle and turns each of its lines into a Command through CommandParser.
 * It runs the parsed commands in order on a background thread, then schedules an immediate
 * heart-beat job in every case, even when nothing was parsed. onRegistered wraps the new token in
 * an outgoing "UU" command and sends it through CommandManager.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.messaging.MessageObserver;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.WSCommandWorker;
import com.ixsarix.utils.QuaveVexJob;

public class CommandMessagingObserver implements MessageObserver
{
    /**
     * Application context, kept so the observer does not hold on to a shorter-lived context.
     */
    private final Context appContext;

    public CommandMessagingObserver(Context context, AttributeSet attributes)
    {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onMessage(String id, Bundle data)
    {
        if(Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "onMessage(" + id + ", " + data + ")");
        }

        if(TextUtils.isEmpty(data.getString("Command"))){
            Tracer.d(TAG, "Empty command from server.");
        }else{
            Tracer.d(TAG, "Command from server: " + data.getString("Command"));
        }

        // A null result (empty, non-command or unparsable payload) and an empty array both skip
        // execution, and the heart beat below still runs either way.
        Command[] commands = parseCommands(data.getString("Command"));
        if((commands != null) && commands.length > 0){
            executeCommands(commands);
        }
        forceHeartBeat();
    }

    @Override
    public void onRegistered(String service, String token)
    {
        Command command = CommandManager.getInstance(appContext).createCommand("UU");
        command.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
        // NO_WRAP keeps the Base64 form of the token on a single line.
        command.putField("pkt64", Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
        // Each known push service name maps to its own "gcm" code; any other name sends the
        // command without that field.
        if("GCM".equals(service)){
            command.putField("gcm", "1");
        }else if("ADM".equals(service)){
            command.putField("gcm", "2");
        }else if("BPM".equals(service)){
            command.putField("gcm", "3");
        }else if("FCM".equals(service)){
            command.putField("gcm", "6");
        }

        Tracer.d(TAG, "token_register: " + command);
        CommandManager.getInstance(appContext).sendCommand(command, null);
    }

    private Command[] parseCommands(String xmlLikePayload){
        // Returning null here, as the catch below also does, tells onMessage there is nothing to
        // run.
        if(TextUtils.isEmpty(xmlLikePayload) || !CommandParser.isCommandMessage(appContext, xmlLikePayload)){
            return null;
        }

        try {
            java.util.List<Command> commands = new java.util.ArrayList<Command>();
            // One command per line. Lines the parser turns into null are dropped, but an exception
            // on any line discards the whole batch. For example, "A\nB\nC" where B parses to null
            // yields two commands.
            for (String line : xmlLikePayload.split("\n")) {
                Command command = CommandParser.parse(appContext, line, "");
                if (command != null) {
                    commands.add(command);
                }
            }
            return commands.toArray(new Command[0]);
        } catch (Exception e) {
            Tracer.d(TAG, "parserMessage()", e);
            return null;
        }
    }

    private void executeCommands(final Command[] commands){
        BackgroundExecutor.execute(new TraceableRunnable("Command", "execute"){
            @Override
            public void run() {
                // Commands run one after another in payload order; an exception from one ends the
                // loop, and the commands after it do not run.
                for(Command command : commands){
                    if(Tracer.isLoggable(TAG, Log.DEBUG)){
                        Tracer.d(TAG, "Executing: " + command.toString());
                    }
                    command.execute();
                }
            }
        });
    }

    private static final String TAG = "CommandMessagingObserver";

    private void forceHeartBeat() {
        Tracer.d(TAG, "force HeartBeat");
        Data heartBeatData = new Data.Builder().putBoolean(
                "Force Heart Beat", true).build();
        // A zero delay with REPLACE swaps any pending work of this job id for a new run that
        // carries the force flag.
        JobScheduler2.schedule(appContext, WSCommandWorker.class, QuaveVexJob.START_HEART_BEAT.getId(), 0L,
                false,true, ExistingWorkPolicy.REPLACE, heartBeatData);
    }


}
