/*
 * Holds the placement fields that events carry about a request. Every field is final, so a changed
 * value needs a new instance. The copy constructor builds one from another instance, field by
 * field.
 */
package app.mediation.event.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.PlacementType;

/**
 * The placement an event refers to. The two ids are only sent when set, unless alwaysIncludeIds
 * asks for them.
 */
public class AdRequestParams {

    public final int placementId;
    @Nullable
    public final String adRequestId;
    @Nullable
    public final String mediationSessionId;
    @NonNull
    public final PlacementType placementType;
    /**
     * Set by the caller; AnalyticsTracker always passes false.
     */
    public final boolean alwaysIncludeIds;

    public AdRequestParams(int placementId,
                           @Nullable String adRequestId,
                           @Nullable String mediationSessionId,
                           @NonNull PlacementType placementType,
                           boolean alwaysIncludeIds) {
        this.placementId = placementId;
        this.adRequestId = adRequestId;
        this.mediationSessionId = mediationSessionId;
        this.placementType = placementType;
        this.alwaysIncludeIds = alwaysIncludeIds;
    }

    /**
     * Copies field by field; the strings and the placement type are shared with the source, not
     * duplicated.
     */
    public AdRequestParams(@NonNull AdRequestParams other) {
        this(other.placementId,
                other.adRequestId,
                other.mediationSessionId,
                other.placementType,
                other.alwaysIncludeIds);
    }
}
