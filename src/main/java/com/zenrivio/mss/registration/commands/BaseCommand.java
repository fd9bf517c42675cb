package com.zenrivio.mss.registration.commands;

import android.content.Context;

import com.zenrivio.command.Command;

/**
 * A registration command: made with its context and token, its fields filled once when it is made.
 */
public abstract class BaseCommand extends Command {

    protected BaseCommand(Context context, String name) {
        super(name);
        this.context = context;
        populateFields();
    }

    /** Puts the command's own fields. */
    public void populateFields() {
    }
}
