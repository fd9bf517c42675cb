/*
 * Handles the upgrade command. populate() sends the operator name, camera flag, version, device
 * type and the light-command enum when enabled, plus eki=1. execute() applies the reply: the
 * subscription enums, key ID, account ID and flex flag. The static syncPending flag is shared by
 * every instance, and it triggers one license refresh at the end of the next execute().
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.api.Track;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class UpgradeCommand extends WSBaseCommand {
    public enum Keys {
        on, ucs, m, ki, eki, oldver, ver, lc, ffc, isflx, aid
    }

    protected UpgradeCommand(String cmd, Context context) {
        super(cmd, context);
    }

    /**
     * Factory object that is used to create the command from string. Requires
     * context and command string.
     */
    public static final FactoryAware FACTORY = new FactoryAware() {
        @Override
        public Command newInstance(Context context, String cmd) {
            return new UpgradeCommand(cmd, context);
        }
    };

    /**
     * This flag is static, so it is shared by all instances. When it is true at the end of
     * execute(), the license is refreshed once and the flag is cleared.
     */
    public static boolean syncPending = false;
    
	@Override
	public void execute() {
    	String strVal;
		ConfigManager cm = ConfigManager.getInstance(context);
		Logger.d("Upgrade", "In Upgrade Command ");

        // As in the state query, ucs holds free, trial, paid and display in that order. The
        // license is refreshed only when all four tokens parse. On a short or non-numeric list,
        // the tokens before the failure are still stored.
        strVal = getParameter(Keys.ucs.toString());
        if(strVal != null) {
            StringTokenizer tokenizer = new StringTokenizer(strVal, ",");
            Logger.d("Upgrade", "Updating UCS value on Upgrade command");
            try {
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_FREE_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_TRIAL_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_PAID_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                ConfigManager.getInstance(context)
                        .setConfig(ConfigManager.Configuration
                                .MSS_DISPLAY_ENUM, Integer
                                .parseInt((tokenizer.nextToken())));
                new LicenseManager(context).refresh();
            } catch (NumberFormatException e) {
                Logger.e("Upgrade","Error in parsing mss enums", e);
            } catch (NoSuchElementException nse) {
                Logger.e("Upgrade","Error in parsing mss enums", nse);
            }
        }
		//get the extend key id
	    strVal = getParameter(Keys.ki.toString());
	    try {
            cm.setConfig(ConfigManager.Configuration.ENC_KEY_ID, strVal);
            if(Logger.isLoggable("Upgrade", Log.DEBUG))
				Logger.d("Upgrade", "Get extend ki = " +  strVal);
        } catch (UseConfigSpecificMethod e) {
            Logger.e("Upgrade", "Error in parsing ki", e);
        }
	    
	    strVal = getParameter(Keys.aid.toString());
	    if (strVal != null) {
	    	settings.setAccountId(strVal);
	    }
	    // The account ID is recorded as an analytics user attribute on every execution, with ""
	    // when aid is missing.
	    Track.userAttribute()
				.dataSet("DefaultDataSet")
				.add("Product_AccountId",
						strVal == null ? "" : strVal).finish();

		try {
			// accept the info when the is_flx is set to true
			if (direction == Command.Direction.INCOMING_FROM_SERVER) {
				String isFlx = this.getParameter(Keys.isflx.toString());
				if ("1".equalsIgnoreCase(isFlx)) {
					settings.setFlxEnabled(true);
				} else if (!TextUtils.isEmpty(isFlx)) {
					settings.setFlxEnabled(false);
				}
			}
		} catch (Exception ee) {
			Logger.e("Upgrade", "executeCommand error with is flx: ", ee);
		}

		if(syncPending) {
            new LicenseManager(context).refresh();
	        syncPending = false;
		}
	}
	
	@Override
	public void populate() {
		String operatorName = CommonPhoneUtils.getOperatorName(context);
		// Names of two characters or fewer are replaced, so "AB" is sent as "invalid_operator".
		if(operatorName.length() > 2)
			putParameter(Keys.on.toString().toLowerCase(), operatorName);
		else
			putParameter(Keys.on.toString().toLowerCase(), "invalid_operator");
		
		SettingsStore store = SettingsStore.getInstance(context);
		// The front-camera flag comes from SettingsStore under "ffc" and defaults to "0" when it
		// is not stored.
		String ffc = store.getString(
				"ffc", "0");
		if (Logger.isLoggable("Upgrade", Log.DEBUG)) {
			Logger.d("Upgrade", "Front Facing Camera = " + ffc);
		}
		putParameter(Keys.ffc.toString(), ffc);
		
    	putParameter(Keys.ver.toString(), CommonPhoneUtils.getProductVersion(context));
    	putParameter(Keys.m.toString(), ConfigManager.getInstance(context).getDeviceTypeId());

		if(Logger.isLoggable("Upgrade", Log.DEBUG)) {
			Logger.d("Upgrade", "operatorName " + operatorName);
		}
		ConfigManager cm = ConfigManager.getInstance(context);
		// lc is included only when SMS fragments are enabled, and eki is always sent as "1".
		if (cm.isSmsFragmentEnabled()) {
			putParameter(Keys.lc.toString(), cm
			.getStringConfig(ConfigManager.Configuration.LIGHTCOMMAND_ENUM));
		}
		putParameter(Keys.eki.toString(), "1");
	}

	@Override
	protected String getExtraParams() {
		return null;
	}
}
