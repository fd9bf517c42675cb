package com.renratro.android.common.config;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.rest.Gateway;
import com.renratro.android.util.rest.RestManager;

/**
 * Gateway URLs: the one the settings hold (the server may move the program), else the
 * configuration's.
 */
public class RestManagerImpl implements RestManager
{
    private final AppSettings settings;
    private final AppConfiguration config;

    public RestManagerImpl(AppSettings settings, AppConfiguration config)
    {
        this.settings = settings;
        this.config = config;
    }

    @Override
    public String getUrl(Gateway gateway)
    {
        String url = settings.getPersistentServerUrl();
        return url != null ? url : config.getProperty("persistent_server_url");
    }
}
