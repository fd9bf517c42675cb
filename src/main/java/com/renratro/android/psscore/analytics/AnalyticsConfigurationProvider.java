package com.renratro.android.psscore.analytics;

import android.content.Context;

import com.renratro.psscore.analytics.AnalyticsContext;

import java.util.Properties;

/**
 * A provider of the analytics context and configuration information 
 */
public interface AnalyticsConfigurationProvider {
    /**
     * Initializes global provider configuration, if applicable.
     * @param serviceContext The context of the services this provider may affect
     * @param settings The settings used to configure this provider
     */
    public void init(Context serviceContext, Properties settings);

    /**
     * Creates a context for analytic tracking. 
     * 
     * @param pageContext The context to be tracked by this analytics package.
     * @return A new context with which to track this instance of the application, activity, or fragment.
     */
    public AnalyticsContext createContext(Context pageContext);
    
    /**
     * Returns the analytics address for this provider. Nothing in this interface requires it to be
     * non-null or well formed.
     */
    public String getAnalyticsUrl();
}
