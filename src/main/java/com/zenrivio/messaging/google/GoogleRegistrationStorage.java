package com.zenrivio.messaging.google;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * "msg.gcm": the push registration (token, app version, account).
 */
public class GoogleRegistrationStorage extends ContextPrefStorage {

    public GoogleRegistrationStorage(Context context) {
        super(context, "msg.gcm");
    }
}
