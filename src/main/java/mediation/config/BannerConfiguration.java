/*
 * Banner ad settings, built from their JSON section through the key copy in AdTypeConfiguration.
 */
package mediation.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The configuration of banner ads.
 */
public class BannerConfiguration extends AdTypeConfiguration {

    public BannerConfiguration(@Nullable JSONObject json) {
        super(json);
    }
}
