/*
 * Builds and reads the upgrade-account request. populate() sends the device language together with
 * the promotional SKU, branding id and campaign id taken from ConfigManager. execute() only reads
 * a numeric err code from the reply and logs it, storing nothing.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class UpgradeAccountCommand extends WSBaseCommand {
	
	private static final String LOG_TAG = UpgradeAccountCommand.class.getSimpleName();

	/**
	 * Factory object that is used to create the command from string. Requires
	 * context and command string.
	 */
	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String cmd) {
			return new UpgradeAccountCommand(context, cmd);
		}
	};

	public enum Keys {
		/*
			Language code for MLS;
			SKU ID
			Branding ID
			campaign Id
			error
		 */
	     lo,
	     /**
	      * asp, bid and cid carry the stored promotional SKU, branding id and campaign id, and lo
	      * carries the language code.
	      */
	     asp,
	     bid,
	     cid,
	     err
	}
	public UpgradeAccountCommand(Context context, String cmd) {
		super(cmd, context);
    }
	@Override
	public void execute() {
    	int MLSCommandServerResponce;
    	
		// An empty or missing err leaves nothing to do. Otherwise the value is parsed as an
		// integer and used only for debug logging.
		String strVal = getField(Keys.err.toString());
	    if (!TextUtils.isEmpty(strVal)) {
	    	MLSCommandServerResponce = Integer.parseInt(strVal);
	    	if(Logger.isLoggable(LOG_TAG, Log.DEBUG))
	    		Logger.d(LOG_TAG, "InternalcommandExecution, MLSCommandServerResponce: "
	    			+ MLSCommandServerResponce);
	    }
	}
	@Override
	public void populate() {
		String phoneLocale;
		String brandingName;
		String skuId;
		String campaignId;
		ConfigManager cm = ConfigManager.getInstance(context);
		
		skuId = cm.getStringConfig(ConfigManager.Configuration.MLS_PROMO_SKU);
		brandingName = cm
			.getStringConfig(ConfigManager.Configuration.MLS_PROMO_BRANDING_ID);
		// This is the language code of the default locale, such as "en", not a full locale tag.
		phoneLocale = Locale.getDefault().getLanguage();
		campaignId = cm.getStringConfig(ConfigManager.Configuration.MLS_PROMO_CAMPAIGN_ID);
		
		putParameter(Keys.lo.toString(), phoneLocale);
		putParameter(Keys.asp.toString(), skuId);
		putParameter(Keys.bid.toString(), brandingName);
		putParameter(Keys.cid.toString(), campaignId);
		if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
    		Logger.d(LOG_TAG, "Populate method called, Values:  SKUID"
    			+ skuId +  "branding name: " + brandingName
    			+ "phone Locale: "+ phoneLocale);

	}
	@Override
	protected String getExtraParams() {
		return null;
	}            
}
