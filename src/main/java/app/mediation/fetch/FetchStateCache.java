/*
 * Keeps one FetchState per pair of ad type and network instance id in a concurrent map.
 * getOrCreate returns the cached state, or replaces it with a new one built from the given options
 * when the cached state is stale.
 */
package app.mediation.fetch;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetchStateCache {

    @NonNull
    public final Map<CacheKey, FetchState> entries;

    public FetchStateCache() {
        entries = new ConcurrentHashMap<>();
    }

    /**
     * Replaces the entry when none exists, when the new options or the cached options ask to
     * discard the cache, or when the cached state is ready but its adapter reports it is
     * unavailable. A ready state with an available adapter and no discard flag is reused.
     */
    public FetchState getOrCreate(@NonNull FetchOptions fetchOptions) {

        CacheKey cacheKey =
                new CacheKey(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId());
        FetchState fetchState = entries.get(cacheKey);
        boolean shouldCreate = fetchState == null
                || fetchOptions.shouldDiscardCache()
                || fetchState.fetchOptions.shouldDiscardCache()
                || (fetchState.getState() == NetworkAdapter.FetchStatus.ready
                && !fetchState.getAdapter().isAvailable());

        if (shouldCreate) {
            fetchState = new FetchState(fetchOptions);
            entries.put(cacheKey, fetchState);
        }

        return fetchState;

    }
}
