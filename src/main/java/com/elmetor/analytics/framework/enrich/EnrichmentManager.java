package com.elmetor.analytics.framework.enrich;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Built from the "enrichers" entries: each names an enrichment key ("name") and the attribute it
 * fills ("attributeKey", the name itself when absent). enrich writes the values an item gathered
 * under that key into its data, sorted and joined by commas.
 */
public class EnrichmentManager {

    private final List<IConfiguration> mEnrichers;

    public EnrichmentManager(Context context, List<IConfiguration> enrichers) {
        mEnrichers = enrichers;
    }

    public void enrich(IEnrichmentItem item) {
        for (IConfiguration enricher : mEnrichers) {
            String name = enricher.getValue("name");
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            Set<String> values = item.getEnrichmentData(name);
            if (values.isEmpty()) {
                continue;
            }
            String attributeKey = enricher.getValue("attributeKey");
            item.getData().put(TextUtils.isEmpty(attributeKey) ? name : attributeKey,
                    TextUtils.join(",", new TreeSet<String>(values)));
        }
    }
}
