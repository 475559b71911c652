package com.elmetor.analytics.framework.enrich;

import java.util.Map;
import java.util.Set;

/**
 * An item that can be enriched: its data, and the set of values gathered under each enrichment key.
 */
public interface IEnrichmentItem {

    Map<String, String> getData();

    Set<String> getEnrichmentData(String key);
}
