package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.CommandManager;

/**
 * A scan feature's command to the server: its token and fields (e.g. a status report).
 */
public abstract class VsmBaseCommand extends Command {

    public VsmBaseCommand(Context context, String aProtocolCmdName) {
        super(aProtocolCmdName);
        this.context = context;
    }

    protected void setField(Enum<?> key, int value) {
        putField(key.name(), Integer.toString(value));
    }

    protected void addValue(Enum<?> key, long value) {
        putField(key.name(), Long.toString(value));
    }

    /** The report is the command's fields; the command manager sends it, nothing runs here. */
    @Override
    public void execute() {
    }

    /**
     * Sends the report to the command server through the command manager; the callback (if any)
     * hears the outcome: 0 when the server took it, else the dispatcher's error.
     */
    public void execute(final CommandCallback callback) {
        CommandManager.getInstance(context).sendCommand(this, new CommandListener() {
            @Override
            public void onSuccess(Command[] commands, String response) {
                if (callback != null) {
                    callback.onResult(0L);
                }
            }

            @Override
            public void onError(Command[] commands, int error) {
                if (callback != null) {
                    callback.onResult((long) error);
                }
            }
        });
    }

    public abstract void onStop();
}
