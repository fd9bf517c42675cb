package com.zenrivio.vsm.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

/**
 * The storage agent of VSM config
 */
public final class VSMStorageAgent implements StorageAgent {

	/**
     * The constructor of VSMStorageAgent
     * @param context Context
     * @param attrs AttributeSet
     */
	public VSMStorageAgent(Context context, AttributeSet attrs) {

	}

	@Override
	public Collection<StorageItem> getStorageItems(Context context) {
		// A new collection holding one PrefsReader for the given context is returned on each call.
		Collection<StorageItem> items = new LinkedList<StorageItem>();
		items.add(new PrefsReader(context));
		return items;
	}

}
