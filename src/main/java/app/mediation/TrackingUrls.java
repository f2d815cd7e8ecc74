/*
 * Immutable holder for the impression, click and completion tracking URLs of an ad, built directly
 * or read from JSON.
 */
package app.mediation;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class TrackingUrls {
    /**
     * Shared instance whose three URLs are all empty strings.
     */
    public static final TrackingUrls EMPTY = new TrackingUrls("", "", "");

    @NonNull
    public final String impressionUrl;

    @NonNull
    public final String clickUrl;

    @NonNull
    public final String completionUrl;

    public TrackingUrls(@NonNull String impressionUrl,
                        @NonNull String clickUrl,
                        @NonNull String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    @NonNull
    public static TrackingUrls fromJson(@NonNull JSONObject jsonObject) {
        // optString yields an empty string for a missing key, so each field gets a non-null value,
        // as the annotations require.
        return new TrackingUrls(
                jsonObject.optString("impression"),
                jsonObject.optString("click"),
                jsonObject.optString("completion")
        );
    }
}
