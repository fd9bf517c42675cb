/*
 * Supplies three storage items to the storage framework. "global.network" and "global.misc" share
 * one private "pref.global" SharedPreferences file, and "schedule.settings" uses
 * ContextPrefStorage's constructor without a preferences argument.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GlobalStorageAgent implements StorageAgent {

	public GlobalStorageAgent(Context context, AttributeSet atts) {
    }

    @Override
	public Collection<StorageItem> getStorageItems(Context context) {
        // A single preferences instance is shared by the first two items, so their keys live in
        // the same file.
        SharedPreferences globalPref = context.getSharedPreferences(
                "pref.global", Context.MODE_PRIVATE);
		List<StorageItem> items = new ArrayList<StorageItem>(3);
        items.add(new ContextPrefStorage(context, "global.network", globalPref));
        items.add(new ContextPrefStorage(context, "global.misc", globalPref));
        items.add(new ContextPrefStorage(context, "schedule.settings"));
        return items;
	}

}
