/*
 * Per-network settings that fromJson builds by starting from an empty instance and copying the
 * JSON keys in through the inherited copyFrom; keys it lacks resolve through whatever setFallback
 * linked.
 */
package mediation.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The configuration of one network; it falls back to the SDK configuration.
 */
public class NetworkConfiguration extends Configuration {

    /**
     * A null object gives an empty configuration.
     */
    @NonNull
    public static NetworkConfiguration fromJson(@Nullable JSONObject json) {
        NetworkConfiguration configuration = new NetworkConfiguration();
        configuration.copyFrom(json);
        return configuration;
    }
}
