package com.renratro.android.wipe.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.PrefsHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * IntentService that clears the deleted flag on raw contacts of the device's accounts, then may
 * re-enable master sync.
 */
public class RestoreService extends IntentService {
		
	private static final Logger logger = LoggerFactory.getLogger(RestoreService.class);

	/**
	 * Application settings
	 */
	protected AppSettings settings;

	/**
	 * Constructs the service.
	 */
	public RestoreService() {
		// Name of the worker thread.
		super("RestoreCloudContactsThread");
	}

	/**
	 * Runs the service, but determines if backup/sync is supported.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		// Check settings and what device supports
		settings = AppSettings.getInstance(getApplicationContext());

		// When no service answers the contacts sync action, feature 16 is recorded as unsupported.
		Intent syncIntent = new Intent(Actions.CONTACTS_SYNC);
		List<ResolveInfo> services = getPackageManager().queryIntentServices(syncIntent, 0);
		
		if (null == services || services.size() == 0) {
			settings.addUnsupportedFeature(16);
		}

		// settings must be set before this call, because the queued intent reaches onHandleIntent,
		// which reads settings.
		super.onStart(intent, startId);
	}

	/**
	 * Calls code to restore the cloud contacts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			restoreDeletedContacts(intent);
			ActionCounter.clearRestoreWipeInfo(getApplicationContext());
		}
		finally {
			// In finally so the finished notification and stopSelf happen even if the restore
			// throws; onRestoreComplete runs only on success.
			ActionCounter.trigger(Actions.RESTORE_FINISHED);
			stopSelf();
		}
	}
	
	
	protected void restoreDeletedContacts(Intent intent) {
		String accountsString = null;
		try {

			@SuppressWarnings("rawtypes")
			Class accountManagerClass = Class.forName("android.accounts.AccountManager");
			@SuppressWarnings("rawtypes")
			Class accountsClass = Class.forName("android.accounts.Account");

			Method getAccountManagerMethod = accountManagerClass.getMethod("get", new Class[] { Context.class });
			Method getAccountsMethod = accountManagerClass.getMethod("getAccounts", new Class[] {});
			Object[] accounts = (Object[]) getAccountsMethod.invoke(getAccountManagerMethod.invoke(null, new Object[] { getApplicationContext() }), (Object[]) null);
			Field name = accountsClass.getField("name");
			// Builds " IN ('a', 'b')": each name is quoted and the trailing ", " is cut after the
			// last one. With zero accounts the loop never runs, accountsString stays null and no
			// update is made.
			for (int i = 0; i < accounts.length; i++) {
				if (i == 0)
					accountsString = " IN (";
				String accountName = (String) name.get(accounts[i]);
				// Escape single quotes so the account name stays inside its SQL literal
				accountsString += "'" + String.valueOf(accountName).replace("'", "''") + "'";
				accountsString += ", ";
				if (i == accounts.length - 1) {
					accountsString = accountsString.substring(0, accountsString.length() - 2);
					accountsString += ")";
				}
			}
		}
		catch (Exception e) {
			// Any failure while listing accounts also skips the update; master sync is still
			// handled below.
			logger.error("1. Having problem with reflection!", e);
			accountsString = null;
		}

		if (accountsString != null) {
			// Undeletes only rows whose account name is in the list.
			String where = "deleted = 1";
			if (null != accountsString) {
				where += " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + accountsString;
			}
			
			try {
				ContentValues values = new ContentValues();		
				values.put(ContactsContract.RawContacts.DELETED, 0);
				Class rawContractsClass = Class.forName("android.provider.ContactsContract$RawContacts");
				Field contentUri = rawContractsClass.getField("CONTENT_URI");
				Uri uri = ((Uri) contentUri.get(null)).buildUpon().build();
				getContentResolver()
					.update(uri, values, where, null);
			} catch (Exception e) {
				logger.error("2. Having problem with reflection!", e);
			}
		}

		// Runs whether or not the restore succeeded; errors are logged and not rethrown.
		if (settings.isMasterSyncRestoreNeeded()) {
			try {
				PrefsHelper.enableMasterSync(settings);
			}
			catch (Exception e) {
				logger.error("Error enabling master sync", e);
			}
		}
	}
}
