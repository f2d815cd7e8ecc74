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
    public Set<String> programmaticNames = new HashSet<>();

    /**
     * True if any listed type has at least one name. No arguments gives false, and
     * programmaticNames is never consulted.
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
     * Interstitial, rewarded and banner have their own sets; any other ad type gets an immutable
     * empty set.
     */
    @NonNull
    public final Set<String> namesFor(@NonNull final Constants.AdType adType) {
        switch (adType) {
            case INTERSTITIAL:
                return interstitialNames;
            case REWARDED:
                return rewardedNames;
            case BANNER:
                return bannerNames;
            default:
                return Collections.emptySet();
        }
    }
}
