/*
 * Turns a JSON array of limit objects into CappingRule values in array order, starting at an index
 * the caller chooses.
 */
package mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a placement's "frequency_limits": objects with "impressions" and "interval" in seconds.
 */
public class CappingRuleParser {

    /**
     * Reads the entries from startIndex on. A null array gives an empty immutable list, and
     * entries that are not objects are skipped.
     */
    @NonNull
    public static List<CappingRule> parse(@Nullable JSONArray frequencyLimits, int startIndex) {
        if (frequencyLimits == null) {
            return Collections.emptyList();
        }
        List<CappingRule> rules = new ArrayList<>();
        // A startIndex at or past the length gives an empty mutable list, and a negative one makes
        // optJSONObject return null, so those indexes are skipped.
        for (int index = startIndex; index < frequencyLimits.length(); index++) {
            JSONObject limit = frequencyLimits.optJSONObject(index);
            if (limit != null) {
                // Missing keys read as 0, so {"impressions": 3} gives 3 impressions per 0 seconds.
                rules.add(new CappingRule(limit.optInt("impressions"), limit.optInt("interval")));
            }
        }
        return rules;
    }
}
