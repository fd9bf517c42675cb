package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.android.logging.BaseLogSink;

/**
 * The application's log sink, installed by MMSApplication before the framework starts.
 */
public class AppLogSink extends BaseLogSink {
    public AppLogSink(Context context) {
    }
}
