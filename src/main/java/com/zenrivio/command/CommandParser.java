package com.zenrivio.command;

import android.content.Context;
import android.text.TextUtils;

/**
 * Reads a command from its text form, "token -key value -key value" (dashes in values sent as ~).
 */
public class CommandParser {
    /**
     * @param sender the number a text command came from; empty for the server
     * @return the command, or null when the text names no known command
     */
    public static Command parse(Context context, String text, String sender) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts = text.trim().split("\\s+-(?=\\S)");
        Command command = CommandManager.getInstance(context).createCommand(parts[0].trim());
        if (null == command) {
            return null;
        }
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int space = part.indexOf(' ');
            String key = space < 0 ? part : part.substring(0, space);
            String value = space < 0 ? "" : part.substring(space + 1).trim().replace('~', '-');
            command.putField(key, value);
        }
        command.setDirection(TextUtils.isEmpty(sender) ? Command.Direction.INCOMING_FROM_SERVER
                : Command.Direction.INCOMING_PLAIN_TEXT);
        return command;
    }

    public static boolean isCommandMessage(Context context, String text) {
        return null != parse(context, text, "");
    }
}
