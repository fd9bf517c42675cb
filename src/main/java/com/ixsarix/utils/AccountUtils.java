package com.ixsarix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The device's own accounts.
 */
public class AccountUtils {

	/** The name of the device's first account ("" when it has none). */
	public static String getAccountName(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		return accounts.length > 0 ? accounts[0].name : "";
	}

	/** The first account named by an e-mail address ("" when none is). */
	public static String getAccountEmail(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}
}
