package com.ixsarix.commands;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commands.Commands;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps case-insensitive command names to the creators that build them.
 */
public class WSCommandFactory implements CommandFactory {

	/**
	 * Keys are lowercased command names, and lookups must lowercase in the same way.
	 */
	protected final static HashMap<String, FactoryAware> commandCreators = new HashMap<String, FactoryAware>();
	static {
		commandCreators.put(Commands.AUTHSIM.toString().toLowerCase(Locale.US),
				AuthSimCommand.FACTORY);
		commandCreators.put(Commands.BACKUP.toString().toLowerCase(Locale.US),
 BackupCommand.FACTORY);
		commandCreators.put(Commands.BS.toString().toLowerCase(Locale.US),
				BuySubscriptionCommand.FACTORY);
		commandCreators.put(Commands.CLU.toString().toLowerCase(Locale.US),
				CluCommand.FACTORY);
		commandCreators.put(Commands.DATAPOST.toString().toLowerCase(Locale.US),
				DatapostCommand.FACTORY);
		commandCreators.put(Commands.DC.toString().toLowerCase(Locale.US),
				DisconnectCommand.FACTORY);
		commandCreators.put(Commands.GP.toString().toLowerCase(Locale.US),
				GetPaymentCommand.FACTORY);
		commandCreators.put(Commands.HB.toString().toLowerCase(Locale.US),
				HeartBeatCommand.FACTORY);
		commandCreators.put(Commands.L.toString().toLowerCase(Locale.US),
                LocationCommand.FACTORY);
		commandCreators.put(Commands.LK.toString().toLowerCase(Locale.US),
                LockCommand.FACTORY);
		commandCreators.put(Commands.RESTORE.toString().toLowerCase(Locale.US),
                RestoreCommand.FACTORY);
		commandCreators.put(Commands.RESTORECOUNT.toString().toLowerCase(Locale.US),
                RestoreCountCommand.FACTORY);
		commandCreators.put(Commands.RESTOREDATASENT.toString().toLowerCase(Locale.US),
                RestoreDataSent.FACTORY);
		commandCreators.put(Commands.SQ.toString().toLowerCase(Locale.US),
				StateQueryCommand.FACTORY);
		commandCreators.put(Commands.SUB.toString().toLowerCase(Locale.US),
                SubscriptionCommand.FACTORY);
		commandCreators.put(Commands.ULK.toString().toLowerCase(Locale.US),
                UnlockCommand.FACTORY);
		commandCreators.put(Commands.TUP.toString().toLowerCase(Locale.US),
                TupCommand.FACTORY);
		commandCreators.put(Commands.UU.toString().toLowerCase(Locale.US),
				UserUpdateCommand.CREATOR);
		commandCreators.put(Commands.WIPE.toString().toLowerCase(Locale.US),
                WipeCommand.FACTORY);
		commandCreators.put(Commands.UPGRADE.toString().toLowerCase(Locale.US),
				UpgradeCommand.FACTORY);
		commandCreators.put(Commands.LWIPE.toString().toLowerCase(Locale.US),
				LightWipeCommand.FACTORY);
		commandCreators.put(Commands.FB.toString().toLowerCase(Locale.US),
				UserFeedbackCommand.FACTORY);
		commandCreators.put(
            Commands.AL.toString().toLowerCase(Locale.US),AlarmCommand.FACTORY);
		commandCreators.put(Commands.SK.toString().toLowerCase(Locale.US),
                MugshotCommand.FACTORY);
		commandCreators.put(Commands.FD.toString().toLowerCase(Locale.US),
				FindDeviceCommand.FACTORY);
		commandCreators.put(Commands.UPGRADEACCOUNT.toString().toLowerCase(Locale.US),
				UpgradeAccountCommand.FACTORY);
	}
	Context context = null;

	public WSCommandFactory(Context applicationContext, AttributeSet attrs) {
		// Keeps only the application context, so created commands never hold an Activity.
		context = applicationContext.getApplicationContext();
	}

	@Override
	public Command createCommand(String commandName) {
		if (Logger.isLoggable("WSCommandFactory", Log.DEBUG)) {
			Logger.d("WsCommand Factory", "Token " + commandName);
		}

		// The lookup is trimmed and lowercased, so " UU " finds the UU creator. The data passed on
		// is lowercased but not trimmed. Unknown names return null, which callers must handle.
		FactoryAware fa = commandCreators.get(commandName
				.toLowerCase(Locale.US).trim());
		if (null != fa) {
			Logger.d("WsCommand Factory", "creator !null ");
			return fa.newInstance(context, commandName.toLowerCase(Locale.US));
		}
		return null;
	}
}
