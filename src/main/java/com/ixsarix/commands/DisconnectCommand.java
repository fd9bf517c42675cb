package com.ixsarix.commands;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activitystack.StackScope;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.utils.AppUtils;
import com.ixsarix.utils.CleanupUtils;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.File;

/**
 * Server-driven disconnect. It clears local data, revokes commands and either restarts after a
 * delay or exits the process.
 */
public class DisconnectCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			DisconnectCommand cmd = new DisconnectCommand(msg, context);
			return cmd;
		}
	};

	public enum Keys {
		err
	};

	protected DisconnectCommand(String from, Context context) {
		super(from, context);
	}

	@Override
	public void execute() {
		// Only err equal to "1" stops execution. A missing or empty err still disconnects.
		if (isExecutionOk() == false) {
			return;
		}
		// Display a disconnection message
		try {
			Resources resources = context.getResources();
			int noteId = resources.getInteger(R.integer.ws_ntf_disconnect_prior);
			String msg = context.getString(R.string.ws_device_disconnection_msg);
			NotificationCenter.getInstance(context).show(noteId, msg);
		} catch (Exception e) {
			Logger.error("DisconnectCommand", "Exception displaying disconnection message.", e);
		}

		Logger.debug("DisconnectCommand", "Executing disconnect commands");

		// Go-on with the actual cleanup...
		boolean registered = wsStorage.isRegistered();
		final boolean protectByDefault = AppUtils.isProtectByDefault(context);

		CleanupUtils.cleanup(context);

		// cleanup stored files
		try {
			Logger.debug("DisconnectCommand", "*****Start cleanup file*****");
			ConfigStorage storage = new ConfigStorage(context);
			ConfigFile file =  (ConfigFile) storage.getStorage("branding.referrer");
			file.edit().clear().commit();

			String bundleResourceDirPath = context.getFilesDir().getAbsolutePath() + "/res";
			final File bundleResourceDir = new File(bundleResourceDirPath);
			CommonPhoneUtils.deleteDir(bundleResourceDir);

			//clear OEM data
			BrandingManager.clearOemData(context);
			SettingsStore.getInstance(context).clear();
			SettingsStore.release(context);

		} catch (Exception e) {
			Logger.error("DisconnectCommand", "exception ", e);
		}

		wsStorage.clearData(true);
		// Revocation depends on the registration state captured before clearData.
		if (registered) {
			CommandExecutor.revokeAll(context);
		}
		AppFramework.getInstance(context).reset();
		NotificationCenter.getInstance(context).clearAll();
		DataStorage.getInstance(context).setActivated(false);
		LimitPINAttemptsUtils mLimitPinAttemptsUtils = LimitPINAttemptsUtils.getInstance(context);
		JobScheduler2.cancelAll(context);
		if(mLimitPinAttemptsUtils!=null)
			mLimitPinAttemptsUtils.reset();
		if (protectByDefault) {
			Logger.debug("DisconnectCommand", "restart application after 10 sec");
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits 10 s when the device was not registered and 2 s when it was,
						// before restarting.
						if (!registered) {
							Thread.sleep(10000);
						} else {
							Thread.sleep(2000);
						}
					} catch (InterruptedException e) { ; }
					restartApplication(context);
				}
			});
		}
		else {
			exitApp();
		}
	}

	private void restartApplication(Context context) {
	}

	/**
	 * Finishes all activities and ends the process with status 2.
	 */
	private void exitApp() {
		try {
			ActivityStackLauncher activityStackLauncher = new ActivityStackLauncher(context);
			activityStackLauncher.clear(StackScope.ALL);
			System.exit(2);
		} catch (Exception e) {
			Logger.error("DisconnectCommand", "Exception finishing all activities on disconnection.", e);
		}

		// Reached if the steps above throw, so the process still ends.
		Process.killProcess(Process.myPid());
	}

	@Override
	protected String getExtraArgs() {
		return null;
	}

	@Override
	public void populateDefaults() {

	}

	/**
	 * True only when err is exactly "0" (case ignored). Null, empty or any other value gives
	 * false.
	 */
	public boolean isSuccess() {

		String err = getField(Keys.err.toString());

		if (err != null && TextUtils.isEmpty(err) == false
				&& err.equalsIgnoreCase("0")) {
			return true;
		} else {
			return false;
		}
	}

	boolean isExecutionOk() {
		String err = getField(Keys.err.toString());
		boolean success = true;

		if (err != null && TextUtils.isEmpty(err) == false
				&& err.equalsIgnoreCase("1")) {
			success = false;
		} else {
			success = true;
		}
		if (Logger.isLoggable("DisconnectCommand", Log.DEBUG))
			Logger.debug("DisconnectCommand", "internalCommandExecution success :" + success);
		return success;
	}
}
