/*
 * Keeps one counter per ad type in a concurrent map: countImpression adds one, and resolve reads
 * the current value without adding an entry.
 */
package app.mediation;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the displayed impressions of each ad type. The count is the impression depth.
 */
public class ImpressionDepthResolver {

    private final Map<Constants.AdType, AtomicInteger> counts = new ConcurrentHashMap<>();

    /**
     * Counts one displayed impression of the ad type.
     */
    public void countImpression(@NonNull Constants.AdType adType) {
        // computeIfAbsent on the ConcurrentHashMap creates the counter atomically, so two first
        // impressions of a type on different threads share one counter and both are counted.
        counts.computeIfAbsent(adType, key -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * The impressions of the ad type displayed so far, 0 when none.
     */
    public int resolve(@NonNull Constants.AdType adType) {
        AtomicInteger count = counts.get(adType);
        return count != null ? count.get() : 0;
    }
}
