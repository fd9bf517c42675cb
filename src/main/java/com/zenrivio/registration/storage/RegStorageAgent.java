/*
 * Offers the storage framework a single storage item, the permission bitmask, built on the
 * application context.
 */
package com.zenrivio.registration.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RegStorageAgent implements StorageAgent {

    private Context appContext = null;
    
    public RegStorageAgent(Context Context, AttributeSet attr) {
        // Keeping the application context rather than the given one avoids holding on to a
        // shorter-lived context such as an activity.
        appContext = Context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        List<StorageItem> list = new ArrayList<>(1);
        list.add(new PermissionBitmask(appContext));
        return list;
    }
}
