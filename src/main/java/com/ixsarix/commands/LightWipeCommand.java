package com.ixsarix.commands;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.util.WakeLockHelper;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.utils.NumberUtils;
import com.ixsarix.exceptions.OverflowException;

/**
 * Wipe limited to the categories flagged in field f.
 */
public class LightWipeCommand extends WipeCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			LightWipeCommand cmd = new LightWipeCommand(msg, context);
			return cmd;
		}
	};

	protected LightWipeCommand(String from, Context context) {
		super(from, context);
		setLightWipe(true);
	}

	@Override
	public void execute() {
		// Set before waiting on the lock, so the wipe shows as in progress while it waits for a
		// running backup.
		isWipeInProgress = true;
		// Shares BackupCommand.LOCK, so a light wipe and a backup never run at the same time.
		synchronized (BackupCommand.LOCK) {
			WakeLockHelper plock = new WakeLockHelper(context, 1,
					"WS", "LightWipeCommand");
			plock.acquire();
			long flist = this.getWipeFeatures(Keys.f.toString());
			// -1 means f was missing or could not be parsed, and then nothing is wiped.
			if (-1L != flist) {
				// Wipe the flagged items.
				wipeCallHistory = 0 != (0x1L & flist);
				wipeContacts = 0 != (0x80L & flist);
				wipeTextMessages = 0 != (0x40L & flist);
				wipeVoicemail = 0 != (0x20L & flist);
				wipeCalendarEvents = 0 != (0x10L & flist);
				wipeMms = 0 != (0x8L & flist);
				wipePim = 0 != (0x4L & flist);
				wipeDownloads = 0 != (0x100L & flist);
				performWipe();
			}
			isWipeInProgress = false;
			if (plock.isHeld()) {
				plock.release();
			}
		}
	}

	public long getWipeFeatures(String key) {
		String f = super.getField(key);
		if (Logger.isLoggable("LightWipeCommand", Log.DEBUG)) {
			Logger.debug("LightWipeCommand", "getWipeFeatureList : Feature set :" + f);
		}
		// Returns -1 when the field is absent or the number overflows. An f of "-1" gives the same
		// result.
		long result = -1L;
		if (f != null) {
			try {
				result = NumberUtils.parseLong(f);
			} catch (OverflowException e) {
				Logger.debug("LightWipeCommand", "getWipeFeatureList()", e);
			}
		}
		return result;
	}

	public enum Keys {
		f
	};
}
