/*
 * SDK-wide settings whose getters read the "banner" and "interstitial" keys as typed sections;
 * each gives null when neither this configuration nor a fallback holds the key.
 */
package mediation.config;

/**
 * The SDK-wide configuration: one configuration per ad type and the events configuration.
 */
public class SdkConfiguration extends Configuration {

    public BannerConfiguration getBannerConfiguration() {
        return getValue("banner", null);
    }

    public FullscreenAdConfiguration getInterstitialConfiguration() {
        return getValue("interstitial", null);
    }
}
