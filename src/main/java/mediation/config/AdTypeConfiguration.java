/*
 * Abstract base for one ad type's settings; the constructor copies every key of the given JSON
 * section into the inherited values map.
 */
package mediation.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The configuration of one ad type, holding every key of its JSON section.
 */
public abstract class AdTypeConfiguration extends Configuration {

    public AdTypeConfiguration(@Nullable JSONObject json) {
        copyFrom(json);
    }
}
