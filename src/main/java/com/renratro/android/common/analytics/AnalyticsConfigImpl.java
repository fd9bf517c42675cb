/*
 * Supplies the analytics library with its endpoint and per-event context. init keeps the
 * analytics_url property, and createContext builds a new AnalyticsContext tagged with the account
 * id and app version.
 */
package com.renratro.android.common.analytics;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.analytics.AnalyticsConfigurationProvider;
import com.renratro.psscore.analytics.AnalyticsContext;

import java.util.Properties;

/**
 * The program's analytics settings: the URL events are sent to (from the raw config) and the
 * identities each event carries.
 */
public class AnalyticsConfigImpl implements AnalyticsConfigurationProvider
{
    private String analyticsUrl;

    @Override
    public void init(Context serviceContext, Properties settings)
    {
        // With null settings or no analytics_url key, the URL stays null, and getAnalyticsUrl then
        // returns null.
        analyticsUrl = settings == null ? null : settings.getProperty("analytics_url");
    }

    @Override
    public AnalyticsContext createContext(Context pageContext)
    {
        AnalyticsContext context = new AnalyticsContext();
        // AppSettings is read on every call, so each context carries the settings' current account
        // id and version.
        AppSettings settings = AppSettings.getInstance(pageContext);
        context.getIdentities().put("AccountId", settings.getAccountIdentifier());
        context.getMetaData().put("AppVersion", settings.getAppVersion());
        return context;
    }

    @Override
    public String getAnalyticsUrl()
    {
        return analyticsUrl;
    }
}
