package com.renratro.android.servicecommon.ama.service;

import com.renratro.android.app.settings.AppSettings;

import java.util.Properties;

/**
 * The account server's client flow: the client properties it exchanges and the application
 * flows it downloads.
 */
public class AmaFlowService
{
    private final AppSettings settings;
    private final Properties config;
    private final int reportingFlags;

    public AmaFlowService(AppSettings settings, Properties config, int reportingFlags)
    {
        this.settings = settings;
        this.config = config;
        this.reportingFlags = reportingFlags;
    }

    /** The client name the account server knows this program by (from the configuration). */
    public String getClientName()
    {
        return config == null ? null : config.getProperty("client_name");
    }
}
