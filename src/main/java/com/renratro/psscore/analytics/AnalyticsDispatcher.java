package com.renratro.psscore.analytics;

import com.renratro.android.util.analytics.AnalyticsParam;

import java.util.Map;

/**
 * Sends the analytics events of one scope (a screen, a service).
 */
public interface AnalyticsDispatcher
{
    void dispatch(String key, Map<String, Object> dimensions);

    void dispatch(String pageTag);

    void dispatch(String key, AnalyticsParam... additionalData);

    void putExtraField(String field, Object value);

    void putFilter(String key, AnalyticsFilter filter);

    AnalyticsDispatcher createScopedDispatcher(String filterKey);
}
