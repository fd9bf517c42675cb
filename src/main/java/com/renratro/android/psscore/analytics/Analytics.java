/*
 * A single-instance enum holds the analytics context and writer set by init. createDispatcher
 * checks the writer at call time, so a dispatcher made before init stays a stub even after init.
 * Each EntityDispatcher keeps its scope, extra fields and named filters. dispatch layers the
 * context's identities and metadata, then the dispatcher's extra fields, then the event's
 * dimensions. It runs every filter and writes the entity only if AnalyticsHelper reports it
 * enabled. Scoped dispatchers join scope names with an underscore and start with no fields or
 * filters.
 */
package com.renratro.android.psscore.analytics;

import android.content.Context;

import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsContext;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.analytics.AnalyticsEventWriter;
import com.renratro.psscore.analytics.AnalyticsFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's analytics: until init, every dispatcher is a stub; after it, each event becomes
 * an AnalyticsEventEntity (scope, name, the context's identities and metadata, the event's data,
 * what the dispatcher's filters add) handed to the writer, which sends it or keeps it as the
 * event's flag says.
 */
public enum Analytics
{
    Instance;

    /**
     * Both stay null until init. EntityDispatcher reads them at dispatch time, so calling init
     * again switches existing entity dispatchers to the new context and writer.
     */
    private AnalyticsContext analyticsContext;
    private AnalyticsEventWriter writer;

    public void init(Context context, AnalyticsContext analyticsContext, AnalyticsEventWriter writer)
    {
        this.analyticsContext = analyticsContext;
        this.writer = writer;
    }

    public AnalyticsDispatcher createDispatcher(String scope)
    {
        // Only the writer decides between a stub and a real dispatcher; analyticsContext is not
        // checked.
        if (writer == null)
        {
            return AnalyticsHelper.createStubAnalyticsDispatcher();
        }
        return new EntityDispatcher(scope);
    }

    public AnalyticsDispatcher getMainDispatcher()
    {
        // Returns a new dispatcher on each call, so extra fields or filters put on one result are
        // not seen by the next.
        return createDispatcher(null);
    }

    private final class EntityDispatcher implements AnalyticsDispatcher
    {
        private final String scope;
        private final Map<String, Object> extraFields = new HashMap<String, Object>();
        private final Map<String, AnalyticsFilter> filters = new HashMap<String, AnalyticsFilter>();

        EntityDispatcher(String scope)
        {
            this.scope = scope;
        }

        @Override
        public void dispatch(String key, Map<String, Object> dimensions)
        {
            AnalyticsEventEntity entity = new AnalyticsEventEntity();
            entity.Scope = scope;
            entity.Name = key;
            entity.Identities.putAll(analyticsContext.getIdentities());
            entity.MetaData.putAll(analyticsContext.getMetaData());
            // Dimensions are added after the extra fields, so a shared key takes the event's
            // value. For example, extra field "screen"="home" plus dimension "screen"="settings"
            // gives "settings".
            entity.ExtraData.putAll(extraFields);
            if (dimensions != null)
            {
                entity.ExtraData.putAll(dimensions);
            }
            // Filters run in HashMap order, which is unspecified, so two filters changing the same
            // field have no fixed precedence.
            for (AnalyticsFilter filter : filters.values())
            {
                filter.apply(entity);
            }
            // Checked after the filters, so a filter can change what decides whether the event is
            // written.
            if (AnalyticsHelper.isEventEnabled(entity))
            {
                writer.Write(entity);
            }
        }

        @Override
        public void dispatch(String pageTag)
        {
            // The cast picks the Map overload; a bare null would be ambiguous with the
            // AnalyticsParam varargs overload.
            dispatch(pageTag, (Map<String, Object>) null);
        }

        @Override
        public void dispatch(String key, AnalyticsParam... additionalData)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            // When two params share a name, the later one's value is kept.
            for (AnalyticsParam param : additionalData)
            {
                data.put(param.getName(), param.getValue());
            }
            dispatch(key, data);
        }

        @Override
        public void putExtraField(String field, Object value)
        {
            extraFields.put(field, value);
        }

        @Override
        public void putFilter(String key, AnalyticsFilter filter)
        {
            // Putting a filter under an existing key replaces the earlier one.
            filters.put(key, filter);
        }

        @Override
        public AnalyticsDispatcher createScopedDispatcher(String filterKey)
        {
            // For example, scope "settings" and key "wifi" give "settings_wifi", while a null
            // scope gives just "wifi". The child does not inherit this dispatcher's extra fields
            // or filters.
            return createDispatcher(scope == null ? filterKey : scope + "_" + filterKey);
        }
    }
}
