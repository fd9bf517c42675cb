package com.zenrivio.messaging.google;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <code>GoogleMessagingStorageAgent</code> is the storage agent for the GP messaging service.
 * It provides the registration storage.
 */
public class GoogleMessagingStorageAgent implements StorageAgent {
    
    /**
     * Hands the storage framework the single registration storable.
     */
    @Override
    public Collection getStorageItems(Context context) {
        return(createStorables(context));
    }
    
    public GoogleMessagingStorageAgent(Context context, AttributeSet attrs) {
        // Do nothing
    }
    
    public List<StorageItem> createStorables(Context context) {
    	// Create the storable list.
    	List<StorageItem> storableList = new ArrayList<StorageItem>(1);
    	
    	// Create the registration storable.
        GoogleRegistrationStorage msgRegStorable = new GoogleRegistrationStorage(context);
        // Add the registration storable.
        storableList.add(msgRegStorable);
        
        return(storableList);
    }
}
