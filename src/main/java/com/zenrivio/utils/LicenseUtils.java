package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.license.LicenseManager;

/**
 * The licence as reports name it.
 */
public final class LicenseUtils {
    private LicenseUtils() {
    }

    /** "Free", "Trial", "Paid" (licence types 3 and 4) or the type's number. */
    public static String getProductLicense(Context context) {
        int type = new LicenseManager(context).getLicenseType();
        switch (type) {
            case 0:
                return "Free";
            case 2:
                return "Trial";
            case 3:
            case 4:
                return "Paid";
            default:
                return String.valueOf(type);
        }
    }
}
