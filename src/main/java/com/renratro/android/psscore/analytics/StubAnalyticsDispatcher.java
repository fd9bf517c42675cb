/*
 * AnalyticsDispatcher that discards every dispatch, extra field and filter call, so callers can
 * keep using the dispatcher interface with no backend behind it. Because the class is
 * package-private, code outside this package gets instances through
 * AnalyticsHelper.createStubAnalyticsDispatcher.
 */
package com.renratro.android.psscore.analytics;

import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsContext;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.analytics.AnalyticsFilter;

import java.util.Map;

/**
 * An analytics dispatcher that ignores all calls.
 */
final class StubAnalyticsDispatcher implements AnalyticsDispatcher {
    
    public void dispatch(String tag, AnalyticsContext context) {
    }

    @Override
    public void dispatch(String key, Map<String, Object> dimensions) {
    }

    @Override
    public void dispatch(String pageTag) {
    }

    @Override
    public void dispatch(String key, AnalyticsParam... additionalData) {
    }
    
    @Override
    public void putExtraField(String field, Object value) {
    }
    
    @Override
    public void putFilter(String key, AnalyticsFilter filter) {
    }

    @Override
    public AnalyticsDispatcher createScopedDispatcher(String filterKey) {
        // Scoped dispatchers are new stubs as well, so anything derived from a stub also does
        // nothing.
        return AnalyticsHelper.createStubAnalyticsDispatcher();
    }
}
