/*
 * Publishes lifecycle events of every placement on one EventStream owned by the instance. An event
 * comes in one of three forms. A failure carries a DisplayResult. A shown winner carries the
 * waterfall result, the display and the request. An AutoRequestEvent carries only the ad type and
 * placement id.
 */
package app.mediation.lifecycle;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * What happens to requests of every placement, for whoever subscribes to eventStream.
 */
public class AdLifecycleEvents {

    public final EventStream<AdLifecycleEvent> eventStream = new EventStream<>();

    /**
     * A failed request (displayResult), or a winner being shown (waterfallResult, adDisplay,
     * request).
     */
    public static class AdLifecycleEvent {
        public final Constants.AdType adType;
        public final int placementId;
        @Nullable
        public final DisplayResult displayResult;
        @Nullable
        public final WaterfallAuditResult waterfallResult;
        @Nullable
        public final AdDisplay adDisplay;
        @Nullable
        public final MediationRequest request;

        /**
         * Failure form: the three winner fields are null.
         */
        public AdLifecycleEvent(Constants.AdType adType, int placementId, @Nullable DisplayResult displayResult) {
            this.adType = adType;
            this.placementId = placementId;
            this.displayResult = displayResult;
            this.waterfallResult = null;
            this.adDisplay = null;
            this.request = null;
        }

        /**
         * The ad type and placement id come from the request, so request must not be null here;
         * the display result stays null.
         */
        public AdLifecycleEvent(WaterfallAuditResult waterfallResult, AdDisplay adDisplay, MediationRequest request) {
            this.adType = request.getAdType();
            this.placementId = request.getPlacementId();
            this.displayResult = null;
            this.waterfallResult = waterfallResult;
            this.adDisplay = adDisplay;
            this.request = request;
        }
    }

    /**
     * A placement requested again by the library itself.
     */
    public static class AutoRequestEvent extends AdLifecycleEvent {
        public AutoRequestEvent(Constants.AdType adType, int placementId) {
            // Passes a null display result, so every nullable field is null and subscribers can
            // tell this event only by its class.
            super(adType, placementId, null);
        }
    }
}
