/*
 * Holds one process-wide instance with the payload factory and sender used for analytics. init
 * sets both fields. attachWaterfallResult and the two params helpers fill a payload from a
 * waterfall result. trackWaterfall builds a waterfall event and passes it to EventSender, which
 * may drop it by configuration. Both fields stay null until init, so an event made before it
 * fails.
 */
package app.mediation.event;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.ScheduledExecutorService;

import app.mediation.event.params.AdRequestParams;
import app.mediation.event.params.InstanceParams;

/**
 * Builds analytics events and hands them to the sender. init must run before any event is made.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    /**
     * Public and reassignable; each init replaces both, so a second init drops the earlier factory
     * and sender.
     */
    public EventPayload.PayloadFactory payloadFactory;
    public EventSender eventSender;

    private AnalyticsTracker() {
    }

    @NonNull
    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Events are posted to eventsUrl on the executor; the config decides which of them are sent.
     */
    public void init(@NonNull Context context,
                     @NonNull String eventsUrl,
                     @NonNull MediationConfig config,
                     @NonNull ScheduledExecutorService executor) {
        payloadFactory = new EventPayload.PayloadFactory(context, new Utils.Clock());
        eventSender = new EventSender(eventsUrl, config, executor);
    }

    /**
     * Adds the result's request and, when there is a selected winner, its instance to the payload.
     * Returns the same payload.
     */
    @NonNull
    public EventPayload attachWaterfallResult(@NonNull EventPayload payload,
                                              @NonNull WaterfallAuditResult result) {
        // Any adRequestParams already on the payload is replaced. instanceParams is set only when
        // a winner was selected, so otherwise an existing value stays.
        payload.adRequestParams = adRequestParamsFor(result.request);
        if (result.selectedWinner != null) {
            payload.instanceParams = instanceParamsFor(result.selectedWinner.getNetworkModel());
        }
        return payload;
    }

    @NonNull
    public AdRequestParams adRequestParamsFor(@NonNull MediationRequest request) {
        // Only the placement id and the ad type's placement type come from the request; both ids
        // are null and alwaysIncludeIds is false.
        return new AdRequestParams(request.getPlacementId(), null, null,
                request.getAdType().getPlacementType(), false);
    }

    @NonNull
    public InstanceParams instanceParamsFor(@NonNull NetworkModel model) {
        return new InstanceParams(model.instanceId, model.networkName, model.adUnitId);
    }

    /**
     * Sends the waterfall result event of the placement. A null result (the waterfall failed)
     * counts as no fill.
     */
    public void trackWaterfall(@NonNull Constants.AdType adType,
                               int placementId,
                               @Nullable WaterfallAuditResult result) {
        EventPayload payload = payloadFactory.create(2200, 1);
        // Built from placementId and adType directly, because result may be null and its request
        // is then unavailable.
        payload.adRequestParams = new AdRequestParams(placementId, null, null,
                adType.getPlacementType(), false);
        if (result != null && result.selectedWinner != null) {
            payload.instanceParams = instanceParamsFor(result.selectedWinner.getNetworkModel());
        }
        // fill is true only for a non-null result whose hasWinner says so. The instance params
        // above depend on selectedWinner, which is a separate check.
        payload.extraParams.put("fill", result != null && result.hasWinner());
        eventSender.send(payload);
    }
}
