package com.zenrivio.branding;

import android.content.Context;

import com.zenrivio.config.ProductConfig;

/**
 * The product's strings by name (e.g. "product_name"), as ProductConfig holds them.
 */
public final class ProductStrings {
    private ProductStrings() {
    }

    /** @return the string, or "" when the product has none of that name. */
    public static String getString(Context context, String name) {
        String value = ProductConfig.getString(context, name);
        return value != null ? value : "";
    }
}
