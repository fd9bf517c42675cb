package com.zenrivio.verizon.license;

import android.content.Context;

import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;

import java.util.Observable;

/**
 * Tells its observers each time the licence changes.
 */
public final class LicenseChangeNotifier extends Observable implements LicenseListener {
    private static LicenseChangeNotifier sInstance;
    private final Context context;

    private LicenseChangeNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LicenseChangeNotifier getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new LicenseChangeNotifier(context);
            LicenseManager.getInstance(context).addListener(sInstance);
        }
        return sInstance;
    }

    @Override
    public void onLicenseChanged() {
        setChanged();
        notifyObservers();
    }
}
