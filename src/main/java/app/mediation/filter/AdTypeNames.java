package app.mediation.filter;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Name sets grouped per ad type.
 */
public class AdTypeNames {
    public static final AdTypeNames EMPTY = new AdTypeNames();

    public Set<String> rewardedNames = new HashSet<>();
    public Set<String> interstitialNames = new HashSet<>();
    public Set<String> bannerNames = new HashSet<>();
    public Set<String> pendingNames = new HashSet<>();

    /**
     * True if any listed type has at least one name. No arguments gives false, and pendingNames is
     * never consulted.
     */
    public boolean hasAny(final Constants.AdType... adTypes) {
        for (final Constants.AdType type : adTypes) {
            if (!namesFor(type).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordinals 1, 2 and 3 map to interstitial, rewarded and banner; any other ordinal gets an
     * immutable empty set. Reordering the enum changes this mapping.
     */
    @NonNull
    public final Set<String> namesFor(@NonNull final Constants.AdType adType) {
        // selected by the ordinal of the ad type
        switch (adType.ordinal()) {
            case 1:
                return interstitialNames;
            case 2:
                return rewardedNames;
            case 3:
                return bannerNames;
            default:
                return Collections.emptySet();
        }
    }
}
