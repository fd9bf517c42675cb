package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.cloudscan.mc20.ReputationStoreFactory;
import com.zenrivio.cloudscan.mc20.ReputationStoreImpl;

/** Keeps the cached cloud ratings in the device's language while app privacy runs. */
public class LongListToken {
    private static LongListToken instance;
    private final Context context;

    private LongListToken(Context context) {
        this.context = context;
    }

    public static synchronized LongListToken getInstance(Context context) {
        if (instance == null) {
            instance = new LongListToken(context.getApplicationContext());
        }
        return instance;
    }

    /** Ratings cached in another language are dropped. */
    public void start() {
        ((ReputationStoreImpl) ReputationStoreFactory.getInstance(context)).initialize();
    }

    public void stop() {
    }
}
