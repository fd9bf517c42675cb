package com.zenrivio.command;

/**
 * How commands reach the server: each is sent with the listener that hears its outcome; the
 * lifecycle calls tell the interface when the app starts, stops and is reset.
 */
public interface NetworkInterface {
    void execute(Command command, CommandListener listener);

    void onStart();

    void onStop();

    void onReset();
}
