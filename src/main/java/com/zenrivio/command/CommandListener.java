package com.zenrivio.command;

/**
 * Hears how sending commands to the server ended.
 */
public interface CommandListener {
    void onSuccess(Command[] commands, String response);

    void onError(Command[] commands, int error);
}
