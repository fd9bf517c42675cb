package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.command.Command;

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

    public abstract void onStop();
}
