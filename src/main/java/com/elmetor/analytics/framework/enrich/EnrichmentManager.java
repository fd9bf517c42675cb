/*
 * Built at initialisation from the "datasets" list. Each entry's class is instantiated
 * reflectively and filed under its name. enrich then takes the names an item lists under the
 * "DataSet" provider and merges each matching data set's freshly prepared data into the item's
 * fields.
 */
package com.elmetor.analytics.framework.enrich;

import android.content.Context;

import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds to a hit the data of each data set that it names. The configuration lists the data sets:
 * each has a "name" and the "class" that prepares its data; several may share a name.
 */
public class EnrichmentManager {
    /**
     * Maps each name to its data sets in configuration order; one name can map to several.
     */
    private final Map<String, List<DataSet>> dataSets = new HashMap<>();

    public EnrichmentManager(Context context, List<IConfiguration> configurations) throws InitializationException {
        for (IConfiguration configuration : configurations) {
            String name = configuration.getValue("name");
            String type = configuration.getValue("class");
            try {
                // A missing "class" makes Class.forName throw NullPointerException, which is
                // caught below together with the reflective errors.
                DataSet dataSet = (DataSet) Class.forName(type).getConstructor(Context.class, IConfiguration.class)
                        .newInstance(context, configuration);
                List<DataSet> named = dataSets.get(name);
                if (named == null) {
                    named = new ArrayList<>();
                    dataSets.put(name, named);
                }
                named.add(dataSet);
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                // Any bad entry aborts construction, so the whole initialisation fails rather than
                // running with only some of the data sets.
                throw new InitializationException("Invalid configuration - data set " + name, e);
            }
        }
    }

    public void enrich(IEnrichmentItem item) {
        for (String name : item.getEnrichmentData("DataSet")) {
            List<DataSet> named = dataSets.get(name);
            // Names with no configured data set are skipped without error.
            if (named == null) {
                continue;
            }
            for (DataSet dataSet : named) {
                // Later data sets overwrite earlier keys and the hit's own fields. If sets A and
                // then B both give "x", B's value wins.
                item.getData().putAll(dataSet.getData());
            }
        }
    }
}
