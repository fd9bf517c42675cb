package com.ixsarix.commands;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.HeartBeatTask;

/**
 * Sends a single heartbeat and reports the result to the HeartBeatTask set through setListener.
 */
public class HeartBeatCommand extends WSBaseCommand implements CommandListener  {
	
	private static String TAG = "HeartBeat";
	
	public enum Keys {
		k
	}

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			HeartBeatCommand cmd = new HeartBeatCommand(msg, context);
			return cmd;
		}
	};
	private HeartBeatTask listener;


	/**
	 * Must be called before execute. Both callbacks use the listener without a null check.
	 */
	public void setListener(HeartBeatTask listener) {
		this.listener = listener;
	}


	public HeartBeatCommand(String from, Context context) {
		super(from, context);
		setEnabled(false);
	}

	
	@Override
	public void execute() {
		CommandDispatcher cp = new CommandDispatcher(context, false);
		// No automatic retry. A failed send reaches onError once.
		cp.autoRetry = false;
		
		direction = Direction.OUTGOING_SERVER_CMD;

		cp.addCommand((Command) this);
		cp.setListener((CommandListener) this);
		cp.dispatch();
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}
	
	@Override
	public void populateDefaults() {
		
		try {
			// If the config throws UseConfigSpecificMethod, k is left unset and the heartbeat is
			// still sent.
			String aString = ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.ENC_KEY).toString();
			setField(Keys.k.toString(), aString);
		} catch (UseConfigSpecificMethod e) {
			Logger.debug(TAG, "populateKeysWithDefaultValues()", e);
		}
	}

	@Override
	public void onSuccess(Command[] commands, String response) {
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Direction = "+direction);
		
		listener.onResponse(context, commands, response, NetworkError.NO_ERROR);
		
	}

	@Override
	public void onError(Command[] commands, int error) {
		// The error code is not passed on. Every failure is reported as NOT_AVAILABLE with an
		// empty response.
		listener.onResponse(context, commands, "", NetworkError.NOT_AVAILABLE);
	}
}
