/*
 * Fetches the mediation configuration over HTTP, parses it, publishes it through MediationConfig
 * and starts every adapter it names. The order matters. The parser is published before the
 * adapters are started, because the pool reads configurations from the published parser. The
 * first-response future is completed last, so anyone waiting on it finds the adapters already
 * started.
 */
package com.fyber.fairbid.mediation.config;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.json.JSONObject;

import java.util.concurrent.ScheduledExecutorService;

import mediation.response.MediateResponseParser;
import mediation.response.request.RequestFactory;

/**
 * Requests the configuration from the mediate endpoint and makes it the current one.
 */
public class MediateEndpointRequester {

    public final String mediateUrl;
    public final MediationConfig mediationConfig;
    public final AdapterPool adapterPool;
    public final ScheduledExecutorService executorService;
    public final ContextReference contextReference;
    public final ImpressionsStore impressionsStore = new ImpressionsStore();
    public final RequestFactory requestFactory = new RequestFactory();

    public MediateEndpointRequester(@NonNull String mediateUrl,
                                    @NonNull MediationConfig mediationConfig,
                                    @NonNull AdapterPool adapterPool,
                                    @NonNull ScheduledExecutorService executorService,
                                    @NonNull ContextReference contextReference) {
        this.mediateUrl = mediateUrl;
        this.mediationConfig = mediationConfig;
        this.adapterPool = adapterPool;
        this.executorService = executorService;
        this.contextReference = contextReference;
    }

    /**
     * One GET of the endpoint. The adapters the new configuration names are started with it.
     */
    public MediateResponseParser request() throws Exception {
        // The last argument fills the slot where AuctionAgent passes its timeout in milliseconds.
        // A failure here or in parsing throws before the current configuration is replaced.
        String body = Utils.http("GET", mediateUrl, null, 10000);
        MediateResponseParser parser = new MediateResponseParser(new JSONObject(body), adapterPool,
                requestFactory, executorService, contextReference, new Utils.Clock());
        // This must come before the loop: getAdapter takes its configurations from this parser,
        // and would otherwise use the previous one or none.
        mediationConfig.setMediateResponseParser(parser);
        for (AdapterConfiguration adapterConfiguration : parser.getAdapterConfigurations()) {
            // The returned adapter is not used; the call is made for its side effect of starting
            // adapters that are not yet available. Adapters already started keep their earlier
            // configuration.
            adapterPool.getAdapter(adapterConfiguration.network, true);
        }
        // Completed only after the adapters are started.
        mediationConfig.firstResponse.set(parser);
        Logger.debug("MediateEndpointRequester - configuration received: " + parser);
        return parser;
    }
}
