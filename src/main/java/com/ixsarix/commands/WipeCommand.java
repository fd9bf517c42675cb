package com.ixsarix.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.managers.DeviceAdminManager;

import java.io.File;

/**
 * WIPE: erases the categories flagged "1" (c contacts, cl call logs, m messages, a calendar,
 * mc memory card, p photos, v videos, fr factory reset); a flag left out counts as set, so a
 * command without flags wipes everything but the factory reset. bu backs the data up first.
 */
public class WipeCommand extends WSBaseCommand {

	public static final FactoryAware FACTORY = new FactoryAware() {
		@Override
		public Command newInstance(Context context, String msg) {
			return new WipeCommand(msg, context);
		}
	};

	public enum Keys {
		c, cl, m, a, e, mc, p, v, bu, wbf, fr, frt
	}

	private static final String TAG = "WipeCommand";

	public static volatile boolean isWipeInProgress = false;

	private boolean lightWipe = false;
	protected boolean wipeCallHistory, wipeContacts, wipeTextMessages, wipeVoicemail, wipeCalendarEvents, wipeMms,
			wipePim, wipeDownloads, wipeMemoryCard, wipePhotos, wipeVideos, factoryReset;

	protected WipeCommand(String from, Context context) {
		super(from, context);
	}

	protected void setLightWipe(boolean lightWipe) {
		this.lightWipe = lightWipe;
	}

	public boolean isLightWipe() {
		return lightWipe;
	}

	@Override
	public boolean runsInBackground() {
		return true;
	}

	@Override
	public void execute() {
		isWipeInProgress = true;
		try {
			wipeContacts = isSet(Keys.c);
			wipeCallHistory = isSet(Keys.cl);
			wipeVoicemail = isSet(Keys.cl);
			wipeTextMessages = isSet(Keys.m);
			wipeMms = isSet(Keys.m);
			wipeCalendarEvents = isSet(Keys.a);
			wipeMemoryCard = isSet(Keys.mc);
			wipeDownloads = isSet(Keys.mc);
			wipePhotos = isSet(Keys.p);
			wipeVideos = isSet(Keys.v);
			factoryReset = "1".equals(getField(Keys.fr.toString()));
			if ("1".equals(getField(Keys.bu.toString()))) {
				synchronized (BackupCommand.LOCK) {
					BackupManager backup = BackupManager.getInstance(context, null);
					backup.startBackup(DataTypes.CONTACTS, true);
					backup.startBackup(DataTypes.SMS, true);
					backup.startBackup(DataTypes.CALL_LOGS, true);
				}
			}
			performWipe();
		} finally {
			isWipeInProgress = false;
		}
		switch (direction) {
		case INCOMING_FROM_SERVER:
			setSuccess(true);
			direction = Direction.OUTGOING_SERVER_ACK;
			CommandDispatcher dispatcher = new CommandDispatcher(context, true);
			dispatcher.addListener(this);
			dispatcher.addCommand(this);
			dispatcher.dispatch();
			break;
		case INCOMING_PLAIN_TEXT:
			BuddyNotifier.notifyBuddies(getAckText(), senderNumber, context, false);
			break;
		default:
			break;
		}
	}

	private boolean isSet(Keys key) {
		String value = getField(key.toString());
		return value == null || "1".equals(value);
	}

	@Override
	protected String getAckText() {
		return context.getString(R.string.ws_sms_plain_text_wipe_ack);
	}

	/** Erases what the wipe flags name. */
	protected void performWipe() {
		ContentResolver resolver = context.getContentResolver();
		if (wipeContacts || wipePim) {
			delete(resolver, ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null);
		}
		if (wipeCallHistory) {
			delete(resolver, CallLog.Calls.CONTENT_URI, null);
		} else if (wipeVoicemail) {
			delete(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + "=" + CallLog.Calls.VOICEMAIL_TYPE);
		}
		if (wipeTextMessages) {
			delete(resolver, Uri.parse("content://sms"), null);
		}
		if (wipeMms) {
			delete(resolver, Uri.parse("content://mms"), null);
		}
		if (wipeCalendarEvents || wipePim) {
			delete(resolver, CalendarContract.Events.CONTENT_URI, null);
		}
		if (wipePhotos) {
			delete(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		}
		if (wipeVideos) {
			delete(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		}
		if (wipeDownloads) {
			deleteContents(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
		}
		if (wipeMemoryCard) {
			deleteContents(Environment.getExternalStorageDirectory());
		}
		if (factoryReset) {
			DeviceAdminManager.getInstance(context).wipeDevice();
		}
	}

	private static void delete(ContentResolver resolver, Uri uri, String where) {
		try {
			int n = resolver.delete(uri, where, null);
			Logger.d(TAG, "Wiped " + n + " from " + uri);
		} catch (Exception e) {
			Logger.e(TAG, "Not wiped: " + uri, e);
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteContents(f);
			}
			if (!f.delete()) {
				Logger.d(TAG, "Not deleted: " + f);
			}
		}
	}
}
