/*
 * Adapts MediateEndpointRequester to Callable, so that RetryingTask can repeat the mediate request
 * until it succeeds.
 */
package app.mediation.endpoint;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.config.MediateEndpointRequester;

import java.util.concurrent.Callable;

import mediation.response.MediateResponseParser;

/**
 * One attempt of a RetryingTask: one request of the mediate endpoint.
 */
public class EndpointRequestSource implements Callable<MediateResponseParser> {

    private final MediateEndpointRequester requester;

    public EndpointRequestSource(@NonNull MediateEndpointRequester requester) {
        this.requester = requester;
    }

    @Override
    public MediateResponseParser call() throws Exception {
        // Whatever request throws passes straight out; RetryingTask treats that as a failed
        // attempt and retries after its delay.
        return requester.request();
    }
}
