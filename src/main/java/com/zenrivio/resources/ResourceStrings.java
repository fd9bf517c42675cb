package com.zenrivio.resources;

import android.content.Context;

/**
 * The app's strings looked up by their resource names.
 */
public class ResourceStrings {

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
