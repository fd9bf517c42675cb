/*
 * Exposes one OobeStorage item built on the application context kept at construction. Each
 * getStorageItems call returns a fresh one-element list and ignores its context argument.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class OOBEStorageAgent implements StorageAgent {
	private Context appContext = null;

	public OOBEStorageAgent(Context context, AttributeSet attributes) {
		// Application context, so a shorter-lived caller context is not retained.
		this.appContext = context.getApplicationContext();
	}

	@Override
	public Collection<StorageItem> getStorageItems(Context context) {
		List<StorageItem> items = new ArrayList<StorageItem>(1);
		items.add(new OobeStorage(this.appContext));
		return items;
	}
}
