/*
 * Records the setup wizard's completion time and copies each of its broadcast extras into
 * OobeStorage as a string under a "suw." prefix, where OobeRegistrationFlow later reads values
 * such as suw.msisdn before their unprefixed forms.
 */
package com.zenrivio.verizonoobe;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.oobe.storage.OobeStorage;

/**
 * Keeps what the setup wizard's completion broadcast says (its extras, as strings) for the OOBE
 * registration that follows.
 */
public class SuwCompleteStore {

    private final Context context;
    private final Intent intent;

    public SuwCompleteStore(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        this.intent = intent;
    }

    public void store() {
        com.zenrivio.android.storage.ConfigFile.Editor editor = OobeStorage.getInstance(context).edit();
        // Stored on every call, even when the broadcast has no extras.
        editor.putLong("suw_completed_time", System.currentTimeMillis());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // Every value goes through String.valueOf, so numbers become their text and a null
                // extra becomes "null".
                editor.putString("suw." + key, String.valueOf(value));
            }
        }
        // A single commit writes the time and all extras together.
        editor.commit();
    }
}
