package com.ixsarix.activities;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The rows of a backup or restore menu, in the order they were added.
 */
public class MenuEntryManager {
	private final LinkedHashMap<Integer, MenuEntry> entries = new LinkedHashMap<Integer, MenuEntry>();

	public MenuEntryManager(ConfigManager configManager) {
	}

	public void addEntry(MenuEntry entry) {
		entries.put(entry.id, entry);
	}

	public MenuEntry getEntry(int id) {
		return entries.get(id);
	}

	/** The ids of the rows whose feature is shown on this device. */
	public int[] getEntryIds(Context context) {
		ArrayList<Integer> shown = new ArrayList<Integer>();
		for (MenuEntry entry : entries.values()) {
			if (entry.isDisplayed(context)) {
				shown.add(entry.id);
			}
		}
		int[] ids = new int[shown.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = shown.get(i);
		}
		return ids;
	}

	public void setEntryState(int id, int state) {
		MenuEntry entry = getEntry(id);
		if (entry != null) {
			entry.setState(state);
		}
	}
}
