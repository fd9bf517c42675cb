/*
 * Holds a context and the configuration URIs for fetching and showing in-app notifications; the
 * shown code only stores them.
 */
package com.renratro.android.pss.notification;

import android.content.Context;

import com.renratro.android.util.uri.ConfigurationUris;

/**
 * Fetches and shows the support service's in-app notifications.
 */
public class NotificationHelper
{
    private final Context context;
    private final ConfigurationUris uris;

    public NotificationHelper(Context context, ConfigurationUris uris)
    {
        this.context = context;
        this.uris = uris;
    }
}
