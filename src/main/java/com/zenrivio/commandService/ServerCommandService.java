package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.ixsarix.core.CommandListener;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.NoSuchElementException;

public class ServerCommandService extends BaseWSService implements CommandListener {

    @Override
    protected void handleRequest(final Intent intent) {
        QuaveVexIntents wsIntent = QuaveVexIntents.getIntent(intent.getAction());
        switch (wsIntent) {
            case SEND_CMDS_TO_SERVER:
                final Context context = this.getApplicationContext();
                final ServerCommandService service = this;
                // The queue is drained on a background thread, so handleRequest returns without
                // waiting for the sends.
                BackgroundExecutor.execute(new TraceableRunnable("Command",
                        "launch send") {

                    @Override
                    public void run() {
                        // isEmpty and remove are separate steps, so another drainer can empty the
                        // queue between them. NoSuchElementException ends the loop, and any other
                        // exception moves on to the next dispatcher.
                        while (!mSendCommandToServerSIQueue.isEmpty()) {
                            try {
                                operationStart("ServerCommandService", "send cmds to server");

                                new SendCommandToServerTask(mSendCommandToServerSIQueue.remove(), context, (CommandListener) service).send();

                            } catch (Exception exception) {
                                Logger.error("ServerCommandService",
                                        "Exception thrown in creating SendCommandToServerThread",exception);
                                if (exception instanceof NoSuchElementException) {
                                    break;
                                }
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
