package com.zenrivio.vsm.mss.commands;

import com.zenrivio.command.Command;

/**
 * A command listener for status commands whose outcome the sender does not need: both outcomes
 * are ignored unless a listener overrides them.
 */
public interface CommandListener extends com.zenrivio.command.CommandListener {
    @Override
    default void onSuccess(Command[] commands, String response) {
    }

    @Override
    default void onError(Command[] commands, int error) {
    }
}
