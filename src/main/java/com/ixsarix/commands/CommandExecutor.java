package com.ixsarix.commands;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Runs the device side of the anti-theft commands: locks and unlocks through the lock screen
 * service (the lock command is stored, so that a restart or a SIM change locks again), sends the
 * location and the SIM authentication, and revokes what the commands started.
 */
public final class CommandExecutor {
	private static final String TAG = "CommandExecutor";

	private CommandExecutor() {
	}

	/** At start: a lock that was in force locks the screen again. */
	public static void initialize(Context context) {
		if (DataStorage.getInstance(context).isDeviceLocked()) {
			lockPhone(context, false);
		}
	}

	/** Locks from the device itself (the user, device admin disabled, an uninstall). */
	public static void lockDevice(Context context, boolean userInitiated) {
		lockDevice(context, userInitiated, 0);
	}

	public static void lockDevice(Context context, boolean userInitiated, int reason) {
		LockCommand lock = (LockCommand) CommandManager.getInstance(context).createCommand(Commands.LK.toString());
		if (lock == null) {
			return;
		}
		lock.putField(LockCommand.Keys.lr.toString(), Integer.toString(reason));
		lockDevice(context, lock);
	}

	/** Stores the lock command and shows the lock screen for it. */
	static void lockDevice(Context context, LockCommand lock) {
		DataStorage storage = DataStorage.getInstance(context);
		if (lock.getField(LockCommand.Keys.m.toString()) == null && storage.isLockMessageEnabled()) {
			lock.putField(LockCommand.Keys.m.toString(), storage.getLockMessage());
		}
		storage.setLockCommand(lock.toCommandString(false));
		storage.setLockFlags(true, true);
		lockPhone(context, true);
	}

	/** Shows the lock screen for the stored lock command. */
	public static void lockPhone(Context context, boolean alarmAllowed) {
		DataStorage storage = DataStorage.getInstance(context);
		String stored = storage.getLockCommand();
		Intent intent = QuaveVexIntents.LOCK.getIntentObj(context).setPackage(context.getPackageName());
		Command lock = null;
		try {
			lock = TextUtils.isEmpty(stored) ? null : CommandParser.parse(context, stored, "");
		} catch (Exception e) {
			Logger.e(TAG, "Stored lock command not parsed", e);
		}
		intent.putExtra(LockCommand.Keys.m.toString(), field(lock, LockCommand.Keys.m, ""));
		intent.putExtra(LockCommand.Keys.a.toString(), alarmAllowed ? field(lock, LockCommand.Keys.a, "0") : "0");
		intent.putExtra(LockCommand.Keys.st.toString(), field(lock, LockCommand.Keys.st, "1"));
		intent.putExtra(LockCommand.Keys.lr.toString(), field(lock, LockCommand.Keys.lr, "0"));
		intent.putExtra(LockCommand.Keys.fac.toString(),
				field(lock, LockCommand.Keys.fac, storage.isCaptureCamEnabled() ? "1" : "0"));
		context.startService(intent);
	}

	private static String field(Command command, LockCommand.Keys key, String defaultValue) {
		String value = command == null ? null : command.getField(key.toString());
		return value == null ? defaultValue : value;
	}

	public static void unlockDevice(Context context) {
		DataStorage.getInstance(context).setLockFlags(false, false);
		context.startService(QuaveVexIntents.UNLOCK.getIntentObj(context).setPackage(context.getPackageName()));
	}

	/** Runs what was left pending at boot: the lock, then the stored location request. */
	public static void execute(Context context) {
		DataStorage storage = DataStorage.getInstance(context);
		if (storage.isLockPending()) {
			lockPhone(context, false);
		}
		if (!TextUtils.isEmpty(storage.getLocationCommand())) {
			context.startService(QuaveVexIntents.GET_LOCATION.getIntentObj(context).setPackage(context.getPackageName()));
		}
	}

	public static void execute(Context context, boolean lock, int reason) {
		if (lock && WSFeatureConfig.ELock_Device.isEnabled(context)) {
			lockDevice(context, false, reason);
		}
	}

	/** After an unlock: the SIM authentication that waited for it. */
	public static void executePending(Context context) {
		DataStorage storage = DataStorage.getInstance(context);
		if (storage.isPendingAuthSim()) {
			storage.setPendingAuthSim(false);
			sendAuthSim(context, false, storage.canSendSms(), storage.isPendingFaParams(), null);
		}
	}

	/** Takes back what the commands started: the lock screen and the stored commands. */
	public static void revokeAll(Context context) {
		DataStorage storage = DataStorage.getInstance(context);
		storage.setLockCommand("");
		storage.setLocationCommand("");
		if (storage.isDeviceLocked()) {
			unlockDevice(context);
		}
	}

	/** Sends the location to the server (also when the battery runs low). */
	public static void sendLocation(Context context, boolean toServer, boolean toBuddies) {
		LocationCommand location = (LocationCommand) CommandManager.getInstance(context).createCommand(Commands.L.toString());
		if (location == null) {
			return;
		}
		location.setDirection(toServer ? Command.Direction.OUTGOING_SERVER_CMD : Command.Direction.LOCAL);
		location.execute();
		if (toBuddies) {
			com.ixsarix.buddy.BuddyNotifier.notifyBuddies(location.getAckText(), null, context, true);
		}
	}

	public static void sendAuthSim(Context context, boolean forced, boolean canSendSms, boolean simReady,
			String simSerial) {
		AuthSimCommand authSim = (AuthSimCommand) CommandManager.getInstance(context).createCommand(Commands.AUTHSIM.toString());
		if (authSim == null) {
			return;
		}
		authSim.putField(AuthSimCommand.Keys.f.toString(), forced ? "1" : "0");
		authSim.putField(AuthSimCommand.Keys.fa.toString(), simReady ? "1" : "0");
		authSim.addAckParams();
		if (!TextUtils.isEmpty(simSerial)) {
			authSim.putField(AuthSimCommand.Keys.s.toString(), simSerial);
		}
		authSim.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
		CommandDispatcher dispatcher = new CommandDispatcher(context, false);
		dispatcher.addCommand(authSim);
		dispatcher.dispatch();
	}
}
