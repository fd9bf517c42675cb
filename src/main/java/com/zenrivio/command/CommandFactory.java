package com.zenrivio.command;

/**
 * Creates the commands of one part by token; created from the framework's XML list.
 */
public interface CommandFactory {
    Command createCommand(String token);
}
