package com.ixsarix.dataStorage;

import android.content.Context;

/**
 * Whether the buddies may be told of changes (the buddy flow).
 */
public class BuddyFlowStorage {

	public static boolean isBuddyFlowBlocked(Context context) {
		return DataStorage.getInstance(context).getBoolean("buddy_flow_blocked", false);
	}

	public static void setBuddyFlowBlocked(Context context, boolean blocked) {
		DataStorage.getInstance(context).putBoolean("buddy_flow_blocked", blocked);
	}
}
