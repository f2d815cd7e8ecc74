/*
 * Holds the data for one ad impression behind the ImpressionData interface. fromNetworkResult
 * reads a NetworkResult, its NetworkModel and its adapter, derives price accuracy, network
 * instance id, country code and impression depth, and passes everything to the constructor. Each
 * getter then returns its final field unchanged, and the currency is fixed to USD.
 */
package app.impression;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;

import app.mediation.ImpressionDepthResolver;

public class NetworkImpressionData implements ImpressionData {

    /**
     * Fixed for every instance; fromNetworkResult passes a USD eCPM as netPayout to match it.
     */
    @NonNull
    public final String currency = "USD";

    /**
     * Boxed from the primitive constructor argument, so it is never null and getNetPayout can
     * safely unbox it.
     */
    @NonNull
    public final Double netPayout;

    @NonNull
    public final PriceAccuracy priceAccuracy;

    @Nullable
    public final String countryCode;

    @NonNull
    public final String demandSource;

    @Nullable
    public final String networkInstanceId;

    @Nullable
    public final String impressionId;

    @Nullable
    public final String advertiserDomain;

    @Nullable
    public final String creativeId;

    @Nullable
    public final String campaignId;

    @Nullable
    public final String renderingSdk;

    @Nullable
    public final String renderingSdkVersion;

    @NonNull
    public final PlacementType placementType;

    public final int impressionDepth;

    /**
     * Stores every argument unchanged without checks. Normalisation, such as the upper-case
     * country code and the null instance id, happens in fromNetworkResult.
     */
    public NetworkImpressionData(
            double netPayout,
            @NonNull PriceAccuracy priceAccuracy,
            @NonNull String demandSource,
            @NonNull String renderingSdk,
            @NonNull String renderingSdkVersion,
            @Nullable String networkInstanceId,
            @NonNull PlacementType placementType,
            @Nullable String countryCode,
            @Nullable String impressionId,
            @Nullable String advertiserDomain,
            @Nullable String creativeId,
            @Nullable String campaignId,
            int impressionDepth) {
        this.netPayout = netPayout;
        this.priceAccuracy = priceAccuracy;
        this.demandSource = demandSource;
        this.renderingSdk = renderingSdk;
        this.renderingSdkVersion = renderingSdkVersion;
        this.networkInstanceId = networkInstanceId;
        this.placementType = placementType;
        this.countryCode = countryCode;
        this.impressionId = impressionId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.impressionDepth = impressionDepth;
    }

    /**
     * Maps a network result and its USD eCPM to an impression record. For example, usdEcpm 1.25
     * from a PROGRAMMATIC_MEDIATION model gives PROGRAMMATIC accuracy, the model's placement id as
     * the instance id, and the adapter's marketing name and version as the rendering SDK.
     */
    @NonNull
    public static ImpressionData fromNetworkResult(@NonNull NetworkResult result, double usdEcpm, @NonNull ImpressionDepthResolver impressionDepthResolver) {

        NetworkModel networkModel = result.getNetworkModel();

        // An eCPM of exactly 0.0 gives UNDISCLOSED. Any other value, negative included, gives
        // PREDICTED for traditional mediation and PROGRAMMATIC for every other kind.
        PriceAccuracy priceAccuracy = PriceAccuracy.UNDISCLOSED;
        if (usdEcpm != 0.0) {
            priceAccuracy = networkModel.kind == NetworkModel.Kind.TRADITIONAL_MEDIATION ? PriceAccuracy.PREDICTED : PriceAccuracy.PROGRAMMATIC;
        }

        String demandSource = result.getDemandSource();

        String renderingSdk = result.getNetworkAdapter().getMarketingName();

        // only the first two mediation kinds expose a network instance id
        String networkInstanceId = null;
        // The exchange leaves networkInstanceId null.
        if (networkModel.kind == NetworkModel.Kind.TRADITIONAL_MEDIATION
                || networkModel.kind == NetworkModel.Kind.PROGRAMMATIC_MEDIATION) {
            networkInstanceId = networkModel.getPlacementId();
        }

        String renderingSdkVersion = result.getNetworkAdapter().getMarketingVersion();

        Constants.AdType adType = networkModel.adType;
        PlacementType placementType = adType.getPlacementType();

        // The country is read through the app context held by the MediationManager singleton.
        // Upper-casing with Locale.US keeps the result independent of the device locale, so "de"
        // becomes "DE"; a null or empty value is stored as null.
        String countryCode = Utils.getCountryIso(MediationManager.getInstance().contextRef.getApp());
        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase(Locale.US);
        } else {
            countryCode = null;
        }

        String impressionId = result.getImpressionId();

        String advertiserDomain = result.getAdvertiserDomain();

        String creativeId = result.getCreativeId();

        String campaignId = result.getCampaignId();

        // Uses the same ad type that supplied placementType above.
        int impressionDepth = impressionDepthResolver.resolve(adType);

        return new NetworkImpressionData(
                usdEcpm,
                priceAccuracy,
                demandSource,
                renderingSdk,
                renderingSdkVersion,
                networkInstanceId,
                placementType,
                countryCode,
                impressionId,
                advertiserDomain,
                creativeId,
                campaignId,
                impressionDepth);
    }

    @Nullable
    @Override
    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        // When built by fromNetworkResult this is an upper-case code or null, never an empty
        // string.
        return countryCode;
    }

    @Nullable
    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @NonNull
    @Override
    public String getCurrency() {
        return currency;
    }

    @Nullable
    @Override
    public String getDemandSource() {
        return demandSource;
    }


    @NonNull
    @Override
    public int getImpressionDepth() {
        return impressionDepth;
    }

    @Nullable
    @Override
    public String getImpressionId() {
        return impressionId;
    }

    @Override
    public double getNetPayout() {
        return netPayout;
    }

    @Nullable
    @Override
    public String getNetworkInstanceId() {
        // Null unless the model kind was traditional or programmatic mediation.
        return networkInstanceId;
    }

    @NonNull
    @Override
    public PlacementType getPlacementType() {
        return placementType;
    }

    @NonNull
    @Override
    public PriceAccuracy getPriceAccuracy() {
        // UNDISCLOSED exactly when the eCPM passed to fromNetworkResult was 0.0.
        return priceAccuracy;
    }

    @Nullable
    @Override
    public String getRenderingSdk() {
        return renderingSdk;
    }

    @Override
    public String getRenderingSdkVersion() {
        return renderingSdkVersion;
    }
}
