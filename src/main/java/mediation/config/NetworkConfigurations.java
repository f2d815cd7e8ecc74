/*
 * Groups per-network configurations in a mutable public map beside the one SdkConfiguration given
 * at construction; the map starts empty and nothing here links its entries to that configuration.
 */
package mediation.config;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of each network, keyed by network name.
 */
public class NetworkConfigurations {

    public final Map<String, NetworkConfiguration> values = new HashMap<>();

    /**
     * The configuration that each network configuration falls back to.
     */
    @NonNull
    public final SdkConfiguration sdkConfiguration;

    public NetworkConfigurations(@NonNull SdkConfiguration sdkConfiguration) {
        this.sdkConfiguration = sdkConfiguration;
    }
}
