/*
 * Supplies the storage framework with a single storage item that wraps an encrypted preferences
 * file. getStorageItems opens the file through openEncryptedPreferences. That method builds an
 * AES-256-GCM master key and opens "dws.cfg" with keys encrypted by AES-256-SIV and values by
 * AES-256-GCM. If any step throws, the message is logged and null is returned, so the collection
 * comes back empty instead of failing.
 */
package com.zenrivio.identity.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;
import com.zenrivio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DWMConfigStorageAgent implements StorageAgent  {
    private static final String TAG = DWMConfigStorageAgent.class.getSimpleName();

    /**
     * Both arguments are ignored; the agent keeps no state of its own.
     */
    public DWMConfigStorageAgent(Context context, AttributeSet attrs) {
    }


    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        List<StorageItem> list = new ArrayList<StorageItem>(1);

        SharedPreferences prefs = openEncryptedPreferences(context);
        // No item is added when the file could not be opened.
        if (prefs != null) {
            list.add(new IdentityPreferences(context, prefs));
        }

        return list;
    }

    private SharedPreferences openEncryptedPreferences(Context context) {
        SharedPreferences prefs = null;
        try {
            MasterKey masterKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                                          .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            prefs = EncryptedSharedPreferences.create(context,"dws.cfg",masterKey,
                              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }catch (Exception e) {
            Logger.log(TAG, e.getMessage());
        }

        return prefs;
    }
}
