package com.zenrivio.android.framework;

import android.content.Context;

/**
 * What the framework is built from: the XML list of its items (res/xml/framework.xml).
 */
public class FrameworkConfig {
    private final Context mContext;

    public FrameworkConfig(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The XML list of the framework's items. */
    public int getItemsResource() {
        return mContext.getResources().getIdentifier("framework", "xml", mContext.getPackageName());
    }
}
