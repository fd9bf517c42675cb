package com.zenrivio.branding;

import android.content.Context;

/**
 * The product's strings, looked up by resource name (e.g. "product_name").
 */
public final class ProductStrings {
    private ProductStrings() {
    }

    /** @return the string, or "" when the app has none of that name. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
