/*
 * Decides, for one SIM or airplane-mode event, whether to lock the device and whether to text the
 * buddies. Nothing runs on a device that is not activated or is already locked. Airplane events
 * read the global setting and stop there. Other reasons, boot included, read the SIM state, which
 * may also be stored, and act on an unsafe SIM or on no SIM. Every lock also needs the device-lock
 * feature enabled.
 */
package com.ixsarix.managers;

import android.content.Context;
import android.provider.Settings;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

/**
 * Reacts to a SIM change or airplane mode on an activated device: an unknown SIM locks the
 * device (reason 4) and is told to the buddies; a device without SIM, or put in airplane mode,
 * locks (reason 5) when the user chose so.
 */
public class SIMManager {
	private static final String TAG = "SIMManager";
	public static final int LOCK_REASON_UNSAFE_SIM = 4;
	public static final int LOCK_REASON_NO_SIM = 5;

	public enum SIM_CHANGE_CALL_REASON {
		SIM_STATE_CHANGE, AIRPLANE_MODE, BOOT
	}

	public void handleSimChange(WorkerCallback callback, boolean storeSim, boolean bootCheck, boolean notifyBuddies,
			SIM_CHANGE_CALL_REASON reason) {
		Context context = callback.getContext();
		DataStorage storage = DataStorage.getInstance(context);
		if (!storage.isActivated() || storage.isDeviceLocked()) {
			return;
		}
		boolean lockAllowed = WSFeatureConfig.ELock_Device.isEnabled(context);
		if (reason == SIM_CHANGE_CALL_REASON.AIRPLANE_MODE) {
			// A missing setting reads as 0, which is off, so turning airplane mode off never
			// locks.
			boolean airplaneOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			if (airplaneOn && lockAllowed && storage.isAirplaneLock()) {
				// Airplane mode uses the no-SIM reason, 5.
				CommandExecutor.lockDevice(context, false, LOCK_REASON_NO_SIM);
			}
			return;
		}
		CommonPhoneUtils.SimState simState = CommonPhoneUtils.getCurrentIMSIStateOnBoot(context, storeSim, bootCheck);
		Logger.d(TAG, "SIM state " + simState);
		switch (simState) {
		case UNSAFE_DIF:
			if (lockAllowed && storage.isLockEnabled() && WSFeatureConfig.ELock_Sim.isEnabled(context)) {
				CommandExecutor.lockDevice(context, false, LOCK_REASON_UNSAFE_SIM);
			}
			if (notifyBuddies && WSFeatureConfig.ETrack_SIM.isEnabled(context)
					&& ConfigManager.getInstance(context).isUnsafeSimSmsEnabled()) {
				String number = storage.getSimNotifyNumber();
				// An empty notify number falls back to the default number, which is then put into
				// the message body.
				if (number.length() == 0) {
					number = storage.getDefaultNumber();
				}
				String msg = StringFormatter.format(context.getString(R.string.ws_unsafe_sim_sms_body), new String[] { number });
				BuddyNotifier.notifyBuddies(msg, null, context, true);
			}
			break;
		case NO_SIM:
			if (lockAllowed && storage.isNoSimLock()) {
				CommandExecutor.lockDevice(context, false, LOCK_REASON_NO_SIM);
			}
			break;
		// Any other SIM state neither locks nor notifies.
		default:
			break;
		}
	}
}
