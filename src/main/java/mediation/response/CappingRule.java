/*
 * Immutable pair read from one "frequency_limits" entry; both numbers are kept as given, so zero
 * or negative values from missing or odd keys pass through unchecked.
 */
package mediation.response;

/**
 * A frequency limit: at most this many impressions per interval.
 */
public class CappingRule {

    public final int impressions;
    public final int intervalSeconds;

    public CappingRule(int impressions, int intervalSeconds) {
        this.impressions = impressions;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public String toString() {
        return "CappingRule{" +
                "impressions=" + impressions +
                ", intervalSeconds=" + intervalSeconds +
                '}';
    }
}
