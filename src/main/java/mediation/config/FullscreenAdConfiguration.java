/*
 * Interstitial or rewarded ad settings, built from their JSON section through AdTypeConfiguration.
 */
package mediation.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The configuration of interstitial or rewarded ads.
 */
public class FullscreenAdConfiguration extends AdTypeConfiguration {

    public FullscreenAdConfiguration(@Nullable JSONObject json) {
        super(json);
    }
}
