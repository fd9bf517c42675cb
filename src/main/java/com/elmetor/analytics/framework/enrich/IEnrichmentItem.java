package com.elmetor.analytics.framework.enrich;

import java.util.Map;
import java.util.Set;

/**
 * A hit that names the data sets to enrich it with.
 */
public interface IEnrichmentItem {
    Set<String> getEnrichmentData(String enrichmentProvider);

    Map<String, String> getData();
}
