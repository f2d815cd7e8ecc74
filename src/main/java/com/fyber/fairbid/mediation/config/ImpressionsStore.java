/*
 * Keeps impression counters in a concurrent map, keyed by placement, ad unit and instance.
 */
package com.fyber.fairbid.mediation.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts displayed impressions per placement, ad unit and network instance.
 */
public class ImpressionsStore {

    private final Map<List<Object>, Long> counts = new ConcurrentHashMap<>();

    /**
     * Counts one impression and answers the new count.
     */
    public long countImpression(int placementId, int adUnitId, String instanceId) {
        // The list key compares by its elements, so equal triples share one counter, and merge is
        // atomic. Example: two calls for (1, 2, "a") answer 1, then 2.
        return counts.merge(Arrays.asList(placementId, adUnitId, instanceId), 1L, Long::sum);
    }
}
