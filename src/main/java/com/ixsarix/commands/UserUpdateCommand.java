package com.ixsarix.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.core.services.SchedulerWorker;
import com.ixsarix.taskScheduler.SchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceHelper;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.QuaveVexJob;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Handles the UU command: the response writes server-supplied user fields into settings, and the
 * request reports client state.
 */
public class UserUpdateCommand extends WSBaseCommand {

	public final static FactoryAware CREATOR = new FactoryAware() {
		@Override
		public Command newInstance(Context c, String data) {
			return new UserUpdateCommand(data, c);
		}
	};

	public enum UserUpdateError {
		None(0), DuplicateEmail(1), InvalidEmail(2), InvalidPin(3);
		int nErr = 0;

		UserUpdateError(int err) {
			nErr = err;
		}

		/**
		 * Codes outside 0..3 map to None, so an unknown code shows no toast and schedules no
		 * retry.
		 */
		public static UserUpdateError getError(int code) {
			UserUpdateError err = None;
			switch (code) {
			case 0:
				err = None;
				break;
			case 1:
				err = DuplicateEmail;
				break;
			case 2:
				err = InvalidEmail;
				break;
			case 3:
				err = InvalidPin;
				break;
			}
			return err;
		}
	}

	// Constant names are sent as the protocol keys
	public enum Keys {
		e, p, b, mc, lb, mp, ver, err, pkt64, ucs, nu, gcm, sb, vm, s, lc, ffc, pid, csp_id, smsc, isflx, afid, gaid, oae
	}

	/**
	 * Static, so it is shared by all instances; handleResponse refreshes the license once and
	 * clears it.
	 */
	public static boolean needsFlxRefresh = false;

	protected UserUpdateCommand(String cmdLine, Context context) {
		super(cmdLine, context);
	}

	@Override
	protected void handleResponse() {
		Logger.d("UserUpdateCommand",
				"Received UU command response.");

		final String nuValue = getValue(Keys.nu.toString());

		// An empty nu keeps the stored number. vm below is applied later, so when both are present
		// vm wins.
		if (!TextUtils.isEmpty(nuValue)) {
			settings.setNumber(nuValue);
		}

		if (CommonPhoneUtils.isDeviceLanguageSupported(context) && 
				!ConfigManager.getInstance(context).getBoolConfig(Configuration.FORCE_LANG_AND_BRANDING)) {
			settings.setLanguage(CommonPhoneUtils.getDeviceLanguage(context));
		}

		final String emailValue = getValue(Keys.e.toString());
		// With OAE support, the email is used only when both e and oae are non-empty. "1" commits
		// it, and any other value stores it as pending. Without OAE support, any non-null email is
		// stored, even an empty one.
		if (SettingsStore.getInstance(context).isOaeSupported()) {
			final String OAEVal = getValue(Keys.oae.toString());
			if (!TextUtils.isEmpty(emailValue) && !TextUtils.isEmpty(OAEVal)) {
				if (OAEVal.equals("1")) {
					settings.setEmail(emailValue);
					if (settings.isActivated() && ConfigManager.getInstance(context).isEmailSyncEnabled()) {
						settings.setAccountEmail(emailValue);
					}
				} else {
					settings.setPendingEmail(emailValue);
				}
			}
		} else {
			if (emailValue != null) {
				settings.setEmail(emailValue);
				if (settings.isActivated() && ConfigManager.getInstance(context).isEmailSyncEnabled()) {
					settings.setAccountEmail(emailValue);
				}
			}
		}
		final String pValue = getValue(Keys.p.toString());
		if (!TextUtils.isEmpty(pValue)) {
			settings.setPin(pValue);
		}
		final String buddyList = getValue(Keys.b.toString());
		if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG)) {
			Logger.d("UserUpdateCommand", "Buddy list:" + buddyList);
		}
		// ":" stands for an empty list. Entries look like "Ann:555,Bob:777" and are split at the
		// first colon, so "Ann:5:5" gives name Ann and value "5:5". An entry with no colon throws
		// and is skipped alone.
		if (buddyList != null && !buddyList.equals(":")) {
			StringTokenizer st = new StringTokenizer(buddyList, ",");
			while (st.hasMoreTokens()) {
				final String buddy = st.nextToken();
				try {
					if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG)) {
						Logger.d("UserUpdateCommand", "buddy = "
								+ buddy);
					}
					final String name = buddy
							.substring(0, buddy.indexOf(':'));
					final String val = buddy.substring(buddy.indexOf(':') + 1);
					settings.addBuddy(name, val, false);
				} catch (RuntimeException e) {
					Logger.e("UserUpdateCommand",
							"Invalid buddy format from server.. ignored");
				}
			}
		}

		final String vmValue = getValue(Keys.vm.toString());
		if (vmValue != null) {
			settings.setNumber(vmValue);
		}

		String lbVal = getValue(Keys.lb.toString());

		// Opens the detect-mobile URL with the device id appended, each '-' replaced by '~'.
		if (lbVal != null && lbVal.equals("1")) {
			try {
				String url = ConfigManager.getInstance(context)
						.getConfig(
								Configuration.SERVER_DETECT_MOBILE_URL).getValue()
						+ NetworkUtils.encode(DeviceHelper.getDeviceId(context).replace(
								'-', '~'));
				if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG)) {
					Logger.d("UserUpdateCommand",
							"Hitting URL in the browser - " + url);
				}
				final Intent mIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// NEW_TASK lets startActivity work from a non-Activity context.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			} catch (Exception e) {
				Logger.e("UserUpdateCommand",
						"Error in creating the BS command", e);
			}
		}

		final String mss = getValue(Keys.ucs.toString());

		// ucs holds four integers in the order free, trial, paid, display, e.g. "1,2,3,4". Extra
		// tokens are ignored. With fewer tokens, the values already parsed stay saved and the
		// license refresh is skipped.
		if (mss != null) {
			StringTokenizer mssTokens = new StringTokenizer(mss, ",");
			try {
				ConfigManager mgr = ConfigManager.getInstance(context);
				mgr.setConfig(Configuration.MSS_FREE_ENUM,
						Integer.parseInt(mssTokens.nextToken()));
				mgr.setConfig(Configuration.MSS_TRIAL_ENUM,
						Integer.parseInt(mssTokens.nextToken()));
				mgr.setConfig(Configuration.MSS_PAID_ENUM,
						Integer.parseInt(mssTokens.nextToken()));
				mgr.setConfig(Configuration.MSS_DISPLAY_ENUM,
						Integer.parseInt(mssTokens.nextToken()));
				LicenseManager licManager = new LicenseManager(context);
				licManager.refresh();
			} catch (NumberFormatException ne) {

				Logger.e("UserUpdateCommand",
						"Error in parsing mss enums", ne);
			} catch (NoSuchElementException nse) {
				Logger.e("UserUpdateCommand",
						"Error in parsing mss enums", nse);
			}
		}

		// -- Provisioning ID --
		try {
			final String pid_value = getValue(Keys.pid.toString());

			// The literal text "null" is treated as absent.
			if (!TextUtils.isEmpty(pid_value)
					&& !pid_value.equalsIgnoreCase("null")) {
				if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG)) {
					Logger.d("UserUpdateCommand",
							"Provisioning ID - " + pid_value);
				}
				settings.setProvisioningId(pid_value);
			}
		} catch (Exception e) {
			Logger.e("UserUpdateCommand", "setProvisioningId", e);
		}

		if (UserUpdateCommand.needsFlxRefresh) {
			LicenseManager licManager = new LicenseManager(context);
			licManager.refresh();
			UserUpdateCommand.needsFlxRefresh = false;
		}

		try {
			// A missing smsc, or any value other than "1", means disabled. The changed flag is
			// raised only when the state actually flips.
			if (direction == Command.Direction.INCOMING_FROM_SERVER) {
				boolean smscFeaturEnabled = false;
				final String isSmscFlx = getValue(Keys.smsc.toString());
				if (isSmscFlx != null && "1".equals(isSmscFlx)) {
					smscFeaturEnabled = true;
				}

				if (smscFeaturEnabled != settings.isSmscEnabled()) {
					settings.setSmscChanged(true);
					settings.setSmscEnabled(smscFeaturEnabled);
				}
			}
		} catch (Exception e) {
			Logger.e("UserUpdateCommand",
					"executeCommand error with smsc: ", e);
		}

		try {
			// Enable or disable flx according to the isflx flag
			if (direction == Command.Direction.INCOMING_FROM_SERVER) {
				String isIg = getValue(Keys.isflx.toString());

				// "1" enables, any other non-empty value disables, and a missing key leaves the
				// setting unchanged.
				if ("1".equalsIgnoreCase(isIg)) {
					settings.setFlxEnabled(true);
				} else if (!TextUtils.isEmpty(isIg)) {
					settings.setFlxEnabled(false);
				}
			}
		} catch (Exception e) {
			Logger.e("UserUpdateCommand",
					"executeCommand error with is flx: ", e);
		}

		try {
			if (direction == Command.Direction.INCOMING_FROM_SERVER) {
				final String err_txt = getValue(Keys.err.toString());
				// A missing or non-numeric err throws here and is caught, so no error is recorded
				// and no retry is scheduled.
				UserUpdateError err = UserUpdateError.getError(Integer
						.parseInt(err_txt));
				if (err == UserUpdateError.DuplicateEmail) {
					DialogUtils.showToast(context, Constants.ToastID.EMAIL_DUPLICATE);
					settings.setUserUpdateError(UserUpdateError.DuplicateEmail);
				} else if (err == UserUpdateError.InvalidEmail) {
					DialogUtils.showToast(context, Constants.ToastID.EMAIL_INVALID);
					settings.setUserUpdateError(UserUpdateError.InvalidEmail);
				}

				// This also covers InvalidPin, which gets a retry but no toast. REPLACE keeps a
				// single pending retry, run after 30L.
				if (err != UserUpdateError.None) {
					SchedulerTask
							.schedule(context, SchedulerWorker.class,
									QuaveVexJob.USER_UPDATE_TASK
											.getId(), 30L, false,
									false, ExistingWorkPolicy.REPLACE);
				}
			}

		} catch (Exception e) {
			Logger.e("UserUpdateCommand",
					"executeCommand", e);

		}

		switch (this.direction) {

		case INCOMING_FROM_SERVER:

			// This is checked before the received flag is set, so the first response only marks
			// receipt and the ack goes out on a later one. The same command is re-sent with its
			// direction switched to ACK.
			if (!settings.isUserUpdateAcked() && settings.isUserUpdateReceived()) {
				setAck(true);
				direction = Command.Direction.OUTGOING_SERVER_ACK;
				CommandDispatcher cmdDisp = new CommandDispatcher(
						context, true);
				cmdDisp.setListener((CommandListener) this);
				cmdDisp.addCommand(this);
				cmdDisp.dispatch();
			}

			if (!settings.isUserUpdateReceived()) {
				settings.setUserUpdateReceived(true);

			}

			settings.isUserUpdateAcked();
			break;
		default:
			break;
		}

	}

	@Override
	public void fillRequestParams() {
		// The request always reports err 0, and ffc defaults to "0".
		setValue(Keys.err.toString(), "0");
		setValue(Keys.ver.toString(),
				CommonPhoneUtils.getProductVersion(context));
		String ffc = SettingsStore.getInstance(context).getString("ffc", "0");
		if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG)) {
			Logger.d("UserUpdateCommand", "Front Facing Camera = "
					+ ffc);
		}
		setValue(Keys.ffc.toString(), ffc);
		// sb=1 asks the server for the buddy list when it is unsynced and the local list is empty
		// or ":".
		if (!settings.isBuddyListSynced()) {
			final String buddyList = settings.getBuddyList();
			if (TextUtils.isEmpty(buddyList)
					|| buddyList.equalsIgnoreCase(":")) {
				setValue(Keys.sb.toString(), "1");
			}

		}
		
		String gaid = PreferenceReader
				.getString(context, "afid");
		if (!TextUtils.isEmpty(gaid)) {
			setValue(Keys.afid.toString(), gaid);
		}
		final boolean smscSupport = settings.isSmscEnabled();
		setValue(Keys.smsc.toString(), smscSupport ? "1" : "0");
	}

	@Override
	protected String getDefaultArgs() {
		return "";
	}

}
