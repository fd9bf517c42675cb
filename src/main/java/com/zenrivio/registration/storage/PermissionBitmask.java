package com.zenrivio.registration.storage;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The "registration.permissions" storage: which PermissionConfig bits registration requires and
 * which it asks for optionally. By default the phone state is required and the rest optional.
 */
public class PermissionBitmask extends ContextPrefStorage {
    public static final String NAME = "registration.permissions";
    private static final long DEFAULT_REQUIRED = 0x01L;
    private static final long DEFAULT_OPTIONAL = 0x3EL;

    public PermissionBitmask(Context context) {
        super(context, NAME);
    }

    private static ConfigFile get(Context context) {
        return (ConfigFile) new ConfigStorage(context).getStorage(NAME);
    }

    public static long getRequiredMask(Context context) {
        return get(context).getLong("required", DEFAULT_REQUIRED);
    }

    public static long getOptionalMask(Context context) {
        return get(context).getLong("optional", DEFAULT_OPTIONAL);
    }
}
