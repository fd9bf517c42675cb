package com.zenrivio.product;

import android.content.Context;

/**
 * The product's settings, each an app resource of that name (string or integer); a missing one
 * reads as "" or 0.
 */
public final class ProductSettings {

    private ProductSettings() {
    }

    public static String getString(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static int getInt(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }
}
