package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.android.framework.FrameworkConfig;

/**
 * The application's framework configuration: its items are listed in res/xml/framework.xml.
 */
public class AppFrameworkConfig extends FrameworkConfig {
    public AppFrameworkConfig(Context context) {
        super(context);
    }
}
