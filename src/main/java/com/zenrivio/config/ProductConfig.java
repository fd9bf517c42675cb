/*
 * Reads product values by name. The two version names come from the installed package, and every
 * other name comes from a string resource of that name; the typed getters parse that string.
 */
package com.zenrivio.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The product's own values by name (product_name, product_sku, ...): a string resource of that
 * name; the version name and code come from the installed package.
 */
public final class ProductConfig {

    private ProductConfig() {
    }

    public static String getString(Context context, String name) {
        if ("product_verName".equals(name) || "product_verCode".equals(name)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return "product_verName".equals(name) ? info.versionName : String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        // getIdentifier returns 0 when no string resource has this name, and that 0 is mapped to
        // null.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static String getValue(Context context, String name) {
        return getString(context, name);
    }

    /**
     * A missing or non-numeric value gives 0, because parseInt throws NumberFormatException on
     * null as well as on text like "abc". "12" gives 12.
     */
    public static int getInt(Context context, String name) {
        try {
            return Integer.parseInt(getString(context, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * parseBoolean ignores case and treats null as false, so "TRUE" gives true and a missing name
     * gives false.
     */
    public static boolean getBoolean(Context context, String name) {
        return Boolean.parseBoolean(getString(context, name));
    }
}
