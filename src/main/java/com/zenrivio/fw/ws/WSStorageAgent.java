/*
 * Tells the storage framework which storage items to handle. Each call builds a new list of six
 * items, each created with the context it is given.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;

public class WSStorageAgent implements StorageAgent{

    public WSStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        Collection<StorageItem> items = new ArrayList<>(5);
        items.add(new SettingsStorage(context));
        items.add(new ContactsStorage(context));
        items.add(new CallLogStorage(context));
        items.add(new MessageStorage(context));
        items.add(new LocationStorage(context));
        items.add(new ProvisioningStorage(context));
        // The order is settings, contacts, call log, messages, location and provisioning, and a
        // fresh collection is returned on every call.
        return items;
    }
}
