package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the commands that arrive by SMS. A message that carries the build tag is a server
 * command: the base64 of command lines for the CommandParser. Any other command is plain text, "word PIN [message]"
 * (lock, unlock, locate, alarm, wipe), and is checked for activation, PIN, PIN attempts and the
 * feature that it needs before it is made; a failed check throws SMSCommandException with the
 * type that the reply is chosen by (0 not activated, 1 wrong PIN, 2 wrong format, 4 ignored,
 * 3 unlock by a temporary PIN, 5 feature unavailable, 7 PIN attempts locked out).
 */
public final class WSCommandParser {
	private static final String TAG = "WSCommandParser";

	/** Plain-text words, their command tokens and the feature each needs. */
	private static final String[][] PLAIN_TEXT_COMMANDS = {
		{ "lock", "lk" }, { "unlock", "ulk" }, { "locate", "l" }, { "alarm", "al" }, { "wipe", "wipe" } };

	private WSCommandParser() {
	}

	public static boolean isCommand(Context context, String body) {
		if (TextUtils.isEmpty(body)) {
			return false;
		}
		if (isServerCommand(context, body)) {
			return true;
		}
		String[] words = body.trim().split("\\s+", 3);
		return words.length >= 2 && plainTextToken(words[0]) != null;
	}

	public static Command[] parseCommands(Context context, String body, String sender, boolean checkPin)
			throws SMSCommandException {
		if (!isCommand(context, body)) {
			throw new SMSCommandException(4);
		}
		DataStorage storage = DataStorage.getInstance(context);
		if (!storage.isActivated()) {
			throw new SMSCommandException(0);
		}
		if (isServerCommand(context, body)) {
			return parseServerCommands(context, body.trim());
		}
		if (!WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(context)) {
			throw new SMSCommandException(5, 0);
		}
		String[] words = body.trim().split("\\s+", 3);
		String token = plainTextToken(words[0]);
		PinAttemptTracker tracker = PinAttemptTracker.getInstance(context);
		if (checkPin) {
			if (tracker.isLockedOut()) {
				throw new SMSCommandException(7);
			}
			PINUtils.PIN_CHECK check = PINUtils.verifyPin(words[1]);
			if (check == PINUtils.PIN_CHECK.FORMAT_ERROR) {
				throw new SMSCommandException(2);
			}
			if (check != PINUtils.PIN_CHECK.CORRECT_PIN && check != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
				tracker.onWrongPin();
				throw new SMSCommandException(1);
			}
			tracker.reset();
			if ("ulk".equals(token) && check == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
				throw new SMSCommandException(3);
			}
		}
		int feature = missingFeature(context, token);
		if (feature != 0) {
			throw new SMSCommandException(5, feature);
		}
		Command command = CommandManager.getInstance(context).createCommand(token);
		if (!(command instanceof WSBaseCommand)) {
			throw new SMSCommandException(2);
		}
		WSBaseCommand wsCommand = (WSBaseCommand) command;
		wsCommand.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);
		wsCommand.setSenderNumber(sender);
		if (words.length > 2 && wsCommand instanceof LockCommand) {
			wsCommand.putField(LockCommand.Keys.m.toString(), words[2]);
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "Plain text command " + token + " from " + sender);
		}
		return new Command[] { wsCommand };
	}

	/** The build tag, then the base64 of the command lines. */
	private static Command[] parseServerCommands(Context context, String body) throws SMSCommandException {
		String buildTag = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.BUILD_TAG);
		List<Command> commands = new ArrayList<Command>();
		try {
			String text = new String(Base64.decode(body.substring(buildTag.length()), Base64.DEFAULT), "UTF-8");
			for (String line : text.split("\n")) {
				Command command = CommandParser.parse(context, line, "");
				if (command != null) {
					commands.add(command);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Server command not parsed", e);
		}
		if (commands.isEmpty()) {
			throw new SMSCommandException(2);
		}
		return commands.toArray(new Command[0]);
	}

	private static boolean isServerCommand(Context context, String body) {
		String buildTag = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.BUILD_TAG);
		return !TextUtils.isEmpty(buildTag) && body.trim().toLowerCase(Locale.US).startsWith(buildTag.toLowerCase(Locale.US));
	}

	private static String plainTextToken(String word) {
		for (String[] command : PLAIN_TEXT_COMMANDS) {
			if (command[0].equalsIgnoreCase(word)) {
				return command[1];
			}
		}
		return null;
	}

	/** The SMSCommandException.Feature flag of a feature that the command needs and is off, or 0. */
	private static int missingFeature(Context context, String token) {
		if (("lk".equals(token) || "al".equals(token)) && !WSFeatureConfig.ELock_Device.isEnabled(context)) {
			return SMSCommandException.Feature.FEATURE_LOCK.getFlag();
		}
		if ("wipe".equals(token) && !WSFeatureConfig.EWipe_PIM.isEnabled(context)) {
			return SMSCommandException.Feature.FEATURE_WIPE.getFlag();
		}
		if ("l".equals(token) && !WSFeatureConfig.ETrack_Location.isEnabled(context)) {
			return SMSCommandException.Feature.FEATURE_LOCATE.getFlag();
		}
		return 0;
	}
}
