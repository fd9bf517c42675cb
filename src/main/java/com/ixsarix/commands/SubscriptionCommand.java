package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * SUB: asks the server for the subscription; the answer (err 0) carries the licence type lt and
 * its expiry sl (seconds), which are stored as the licence.
 */
public class SubscriptionCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new SubscriptionCommand(msg, context);
		}
	};

	public enum Keys {
		err, lt, sl
	}

	protected SubscriptionCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	protected void handleResponse() {
		String err = getField(Keys.err.toString());
		String licenseType = getField(Keys.lt.toString());
		String validity = getField(Keys.sl.toString());
		if (!"0".equals(err) || TextUtils.isEmpty(licenseType) || TextUtils.isEmpty(validity)) {
			return;
		}
		ConfigManager.getInstance(context).setLicenseInfo(Integer.parseInt(licenseType), Long.parseLong(validity) * 1000L,
				dataStorage.getLicenseStartTime(), true);
		new LicenseManager(context).refresh();
	}
}
