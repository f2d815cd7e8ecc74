/*
 * Combines an ad type and an instance id into one value key for hash-based maps and sets; equals
 * and hashCode use the same two fields.
 */
package app.mediation.fetch;

import com.fyber.fairbid.internal.Constants;

import java.util.Objects;

/**
 * An ad type and network instance id, equal by value.
 */
public class CacheKey {

    public final Constants.AdType adType;
    public final String instanceId;

    public CacheKey(Constants.AdType adType, String instanceId) {
        this.adType = adType;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so an instance of a subclass never equals a CacheKey.
        if (o == null || CacheKey.class != o.getClass()) return false;
        CacheKey that = (CacheKey) o;
        // Enum constants compare by identity, and Objects.equals lets two null instance ids match.
        return adType == that.adType && Objects.equals(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adType, instanceId);
    }
}
