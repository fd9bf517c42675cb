package com.elmetor.analytics.enrichment.datasets;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.Map;

/**
 * Data that enriches the hits that name this data set; prepared anew for each hit.
 */
public abstract class DataSet {
    protected final Context context;
    protected final IConfiguration configuration;

    public DataSet(Context context, IConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    protected abstract Map<String, String> prepareData();

    public Map<String, String> getData() {
        return prepareData();
    }
}
