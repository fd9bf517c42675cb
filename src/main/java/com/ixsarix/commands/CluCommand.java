package com.ixsarix.commands;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Command for the "clu" server exchange. It is always sent outgoing, and execute() handles the
 * server's reply fields.
 */
public class CluCommand extends WSBaseCommand {
	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			CluCommand cmd = new CluCommand(msg, context);
			return cmd;
		}
	};

	public enum Keys {
		ver,
		sz,  //size
		sv,
		url,
		asp, //affiliate id and sku
		m
	};
	
	public CluCommand(String from, Context context) {
		super(from, context);
		direction = Direction.OUTGOING_SERVER_CMD;
	}

	@Override
	public void execute() {
		Logger.debug("CluCommand", "Dispaly updated verions message...");
		int length = 0;
		// If sz is missing or not a number, the reply is dropped without touching the stored
		// update URL.
		try {
			length = Integer.parseInt(getField(Keys.sz.toString()));
		} catch (Exception ex) {
			Logger.error("CluCommand", "Exception catched while parsing packet size integer", ex);
			return;
		}
		// A size of 0 means there is no update, so the stored URL and the update flag are left as
		// they are.
		if (length == 0) {
			Logger.debug("CluCommand", "No update. Quiting...");
			return;
		}
		ConfigManager conf = ConfigManager.getInstance(context);
		String url;
		// Amazon devices, and installs from the Amazon store, use their own configured URL. The
		// server's url field is used only when that config is empty.
		if (Build.MANUFACTURER.equals("Amazon") || 
			    CommonPhoneUtils.isInstalledFromAmazon(context)) {
			url = conf.getStringConfig(ConfigManager.Configuration.CLU_URL_AMAZON);
			if (url.equals(""))
				url = getField(Keys.url.toString());

		} else {
			url = conf.getStringConfig(ConfigManager.Configuration.CLU_URL);
			// The server's url field replaces the configured URL when the config is empty, or when
			// it names a "play"/"market" store but com.android.vending is not installed.
			if (url.equals("") || ((url.toLowerCase().contains("play") || url.toLowerCase().contains("market"))
					&& CommonPhoneUtils.isPackageInstalled(context, "com.android.vending") == false))
				url = getField(Keys.url.toString());
		}
		if (Logger.isLoggable("CluCommand", Log.DEBUG))
			Logger.debug("CluCommand","url " + url);
		
		wsStorage.setUpdateUrl(url);
		// The flag is cleared before notifying, so one flag set gives one notification. The
		// notification runs off the calling thread.
		if (wsStorage.isAppUpdateRequired()) {
			wsStorage.setAppUpdateRequired(false);
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					Logger.debug("CluCommand", "Informing other components about App Update Needs to Happen: ");
					LicenseManager m = new LicenseManager(context);
					m.notifyAppUpdate();
				}
			});
		}
		
		return;
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}

	@Override
	public void populateDefaults() {
		// The tab-offer pair replaces the normal pair only when storage reports a tab offer.
		boolean hasTabOffer = wsStorage.hasTabOffer();
		// populate ASP variable
		ConfigManager configManager = ConfigManager.getInstance(context);
		// check for tab offer
		if (hasTabOffer) {
			setField(Keys.asp.toString(), configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));
		} else {
			setField(Keys.asp.toString(), configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
		}
	}
}
