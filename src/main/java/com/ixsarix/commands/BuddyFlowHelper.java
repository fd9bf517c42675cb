package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.dataStorage.BuddyFlowStorage;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

/**
 * The buddy flow: whether buddies are told of changes, and telling them.
 */
public class BuddyFlowHelper {

	public static void updateBuddyFlow(Context context, boolean blocked) {
		BuddyFlowStorage.setBuddyFlowBlocked(context, blocked);
	}

	/** Tells the buddies that they watch this phone for its owner. */
	public static void sendBuddyNotification(Context context) {
		DataStorage ds = DataStorage.getInstance(context);
		String msg = StringFormatter.format(context.getString(R.string.ws_buddy_notification),
				new String[] { ds.getUserName(), ds.getPhoneNumber() });
		CommonPhoneUtils.sendMessageToBuddies(context, msg);
	}
}
