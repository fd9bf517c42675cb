/*
 * Holds the context and the configuration URIs it is constructed with; both fields are final and
 * set once.
 */
package com.renratro.android.servicecommon.ama.service;

import android.content.Context;

import com.renratro.android.util.uri.ConfigurationUris;

/**
 * Account calls to the support data service.
 */
public class AccountService
{
    private final Context context;
    private final ConfigurationUris uris;

    public AccountService(Context context, ConfigurationUris uris)
    {
        this.context = context;
        this.uris = uris;
    }
}
