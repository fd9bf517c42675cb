package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.commands.BuddyFlowHelper;
import com.ixsarix.dataStorage.BuddyFlowStorage;
import com.ixsarix.dataStorage.DataStorage;

/**
 * The buddy list screen's side of the buddy flow: the text that tells a buddy it was chosen, and
 * whether the buddies are asked about once the list is saved.
 */
public class BuddyFlowUtils {

	/** "Owner (number) chose you as a buddy…", with the owner's name and number. */
	public static String getNotifyMessage(Context context) {
		DataStorage ds = DataStorage.getInstance(context);
		return StringFormatter.format(context.getString(R.string.ws_buddy_notification),
				new String[] { ds.getUserName(), ds.getPhoneNumber() });
	}

	/** The user is asked to tell the buddies while there are buddies and the flow is not turned off. */
	public static boolean shouldNotifyBuddies(Context context) {
		return !BuddyFlowStorage.isBuddyFlowBlocked(context) && getBuddyCount(context) > 0;
	}

	/** The user chose not to tell the buddies: not asked again. */
	public static void skipNotification(Context context) {
		BuddyFlowHelper.updateBuddyFlow(context, true);
	}

	public static int getBuddyCount(Context context) {
		return DataStorage.getInstance(context).getBuddyCount();
	}

	public static void sendNotifications(Context context) {
		BuddyFlowHelper.sendBuddyNotification(context);
	}
}
