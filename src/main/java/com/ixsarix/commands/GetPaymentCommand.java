package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;

public class GetPaymentCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			GetPaymentCommand cmd = new GetPaymentCommand(msg, context);
			return cmd;
		}
	};
	
	public GetPaymentCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public void execute() {
		Logger.debug("GetPaymentCommand", "internal Command Execution");
		
		String err = getField(Keys.err.toString());
		// Only err equal to 0 stores the payment data. A null or non-zero err clears the payment
		// plans.
		if(err != null && (Integer.valueOf(err)) == 0)
		{
			try {
				String method = getField(Keys.pm.toString());
				// Without pm nothing is stored. A missing url keeps the previously configured one.
				if (method != null) {
					ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.ODT_PAYMENT_METHOD, method);

					String url = getField(Keys.url.toString());
					if (url != null) {
						ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.ODT_PAYMENT_URL, url);
					}

					String jsonString = getField(Keys.pp.toString());
					// An empty pp, or the literal text "null", clears the stored plans instead of
					// keeping old ones.
					if (!(TextUtils.isEmpty(jsonString)) && !jsonString.equals("null")) {
						DataStorage.getInstance(context).setPaymentPlans(jsonString);
						if (Logger.isLoggable("GetPaymentCommand", Log.DEBUG)) {
							Logger.debug("GetPaymentCommand", "Json String = " + jsonString);
						}
					} else {
						DataStorage.getInstance(context).setPaymentPlans("");
					}
					
					String parentalProductKey = getField(Keys.epk.toString());
					// An empty epk, or "null", keeps the previously stored key.
					if(!(TextUtils.isEmpty(parentalProductKey)) && !parentalProductKey.equals("null")) {
						DataStorage.getInstance(context).setEncryptedProductKey(parentalProductKey);
					}
				}
			}
			catch (Exception ex) {
				Logger.error("GetPaymentCommand", "internalCommandExecution", ex);
			}
		} else {
			DataStorage.getInstance(context).setPaymentPlans("");
		}
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}
	
	public enum Keys {
		getp,err,pm,url,lo, pp,ins, epk,rpk
	}

	@Override
	public void populateDefaults() {
		// getp is always sent as 1. rpk mirrors the config flag, 1 or 0.
		setField(Keys.getp.name(), "1");
		if (ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.ENCRYPTED_PRODUCT_KEY_FROM_SERVER)) {
			setField(Keys.rpk.name(),"1");
		}
		else{
			setField(Keys.rpk.name(),"0");
		}
		
	}

}
