package com.ixsarix.commands;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * Handles the find-device state from the server and acknowledges it with the device state and
 * permission flags.
 */
public class FindDeviceCommand extends WSBaseCommand {
	
	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context c, String msg) {
			return new FindDeviceCommand(c, msg);
		}
	};
	
	public enum Keys {
		ds,  //device state
		per  //permission flag
	};

	private final static String TAG = FindDeviceCommand.class.getSimpleName();
	
	protected FindDeviceCommand(Context context, String from) {
		super(from, context);
	}

	@Override
	public void execute() {
		// Both the component and the feature must be enabled. Otherwise the command is ignored and
		// no acknowledgement is sent.
		if (!MSSComponentConfig.EWS.isEnabled(context) || !WSFeatureConfig.EFound_Device.isEnabled(context))  {
			Logger.debug(TAG, "Find Device feature not enabled");
			return;
		}
		
		String deviceState =  getField(Keys.ds.toString());
		// An empty ds, or the literal text "null", leaves the stored state unchanged. Any other
		// value is stored.
		if(!TextUtils.isEmpty(deviceState) && !deviceState.equals("null")) {
			DataStorage.getInstance(context).setDeviceState(deviceState);
			if(deviceState.equalsIgnoreCase("1")){
				enableWifi();
			}
			else
				resetDeviceState();
		}

		// Only an incoming command is answered. This same object is reused as a signed
		// acknowledgement.
		switch (direction) {
		case INCOMING_FROM_SERVER:
			// Incoming command: reply with an acknowledgement
			setSigned(true);

			setField(Keys.per.toString(), Integer.toString(getPermissionFlags()));
			direction = Direction.OUTGOING_SERVER_ACK;

			CommandDispatcher cp = new CommandDispatcher(context, true);
			cp.setListener((CommandListener) this);
			cp.addCommand(this);
			cp.dispatch();

			break;
		}
	}
	
	private void enableWifi() {
		// Wi-Fi is left alone while airplane mode is on.
		if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			return;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if (! wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}
	
	/**
	 * Leaving the "1" state revokes commands, but only for a registered device.
	 */
	private void resetDeviceState() {
		DataStorage dataStorage = DataStorage.getInstance(context);
		boolean registered = dataStorage.isRegistered();
		if (registered) {
			CommandExecutor.revokeAll(context);
		}
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}
	
	@Override
	protected String buildCommandString(boolean isIpc) {
		String s = super.buildCommandString(isIpc);
		String permissionFlags = Integer.toString(getPermissionFlags());
		
		StringBuilder sb = new StringBuilder(s);
		
		// A missing stored state is sent as "0", so the ds argument is always present.
		String deviceState = DataStorage.getInstance(context).getDeviceState();
		if(deviceState == null || TextUtils.isEmpty(deviceState))
		{
			deviceState = "0";
		}
		
		// Appends " -ds <state> -per <flags>", e.g. " -ds 1 -per 13".
		sb.append(" -").append(Keys.ds.toString().toLowerCase());
		sb.append(" ").append(deviceState);
		
		sb.append(" -").append(Keys.per.toString().toLowerCase());
		sb.append(" ").append(permissionFlags);
		
		return sb.toString();
	}
	
	/**
	 * Bit sum of granted permissions: camera 1, write contacts 2, fine location 4, phone state 8,
	 * send SMS 16, external storage 32. For example, camera, location and phone state give 13.
	 */
	private int getPermissionFlags() {
		int permission = 0;
		int flag = 0;
		
		flag += PermissionUtils.hasPermission(context, Manifest.permission.CAMERA) ? 1 : 0; 
		flag += PermissionUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS) ? 2 : 0;
		flag += PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ? 4 : 0;
		flag += PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ? 8 : 0;
		flag += PermissionUtils.hasPermission(context, Manifest.permission.SEND_SMS) ? 16 : 0;
		flag += PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 32 : 0;
		permission = flag;
		
		return permission;
	}

	@Override
	public void populateDefaults() {
		//DO nothing

	}
}
