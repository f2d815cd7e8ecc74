/*
 * Keeps the latest fetch future for one set of FetchOptions and derives a status from it. start
 * and getState both lock the instance, so they see the same future. The fetch itself is the Mapper
 * passed to start.
 */
package app.mediation.fetch;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import app.core.transform.Mapper;

/**
 * One fetch of an ad type and instance; its state follows the network's answer.
 */
public class FetchState {

    @NonNull
    public final FetchOptions fetchOptions;
    private SettableFuture<FetchResult> result;

    public FetchState(@NonNull FetchOptions fetchOptions) {
        this.fetchOptions = fetchOptions;
    }

    /**
     * Runs the fetch the first time, and again once the last one failed or its fill is no longer
     * ready; otherwise answers the same future.
     */
    public synchronized SettableFuture<FetchResult> start(Mapper<FetchOptions, SettableFuture<FetchResult>> fetch, boolean fillReady) {
        // Example: with no future yet the fetch runs. While that future is pending, the same one
        // is returned whatever fillReady says. Once it is done, fillReady false starts a new fetch
        // and true keeps returning the finished one.
        if (result == null || (result.isDone() && !fillReady)) {
            result = fetch.apply(fetchOptions);
        }
        return result;
    }

    public synchronized NetworkAdapter.FetchStatus getState() {
        if (result == null) {
            return NetworkAdapter.FetchStatus.idle;
        } else if (!result.isDone()) {
            return NetworkAdapter.FetchStatus.fetching;
        }
        try {
            // The future is done here, so get returns at once. A failed future throws and is
            // reported as failed, like a result that is not a success.
            return result.get().isSuccess() ? NetworkAdapter.FetchStatus.ready : NetworkAdapter.FetchStatus.failed;
        } catch (Exception e) {
            return NetworkAdapter.FetchStatus.failed;
        }
    }

    public NetworkAdapter getAdapter() {
        return fetchOptions.getNetworkAdapter();
    }
}
