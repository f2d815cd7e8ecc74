/*
 * Holds the three fields that identify the network instance in an event;
 * AnalyticsTracker.instanceParamsFor fills them from a NetworkModel. The copy constructor
 * duplicates another instance.
 */
package app.mediation.event.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The network instance an event refers to.
 */
public class InstanceParams {

    @Nullable
    public final String instanceId;
    @Nullable
    public final String networkName;
    /**
     * Boxed, so an instance without an ad unit id can hold null.
     */
    @Nullable
    public final Integer adUnitId;

    public InstanceParams(@Nullable String instanceId,
                          @Nullable String networkName,
                          @Nullable Integer adUnitId) {
        this.instanceId = instanceId;
        this.networkName = networkName;
        this.adUnitId = adUnitId;
    }

    public InstanceParams(@NonNull InstanceParams other) {
        this(other.instanceId, other.networkName, other.adUnitId);
    }
}
