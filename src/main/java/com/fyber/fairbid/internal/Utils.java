/*
 * Stateless helpers: an overridable clock, JSON-to-map conversion, pixel and screen sizes, the
 * device country, and one blocking HTTP call. Each method stands alone.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Utils {

    private Utils() {
    }

    /**
     * Handed through the parser, the auction and the analytics factory; the factory reads event
     * times from it.
     */
    public static class Clock {
        public long currentTimeMillis() {
            // Wall-clock time, so it can jump when the device clock changes.
            return System.currentTimeMillis();
        }
    }

    /**
     * A null object gives an empty map.
     */
    public static Map<String, Object> createMapFromJsonObject(@Nullable JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt() passes values on as they are: nested objects and arrays stay JSONObject
                // and JSONArray, and a JSON null stays JSONObject.NULL rather than Java null.
                map.put(key, jsonObject.opt(key));
            }
        }
        return map;
    }

    /**
     * True for the ad types that request again by themselves after a display.
     */
    public static boolean shouldAutofetch(Set<Constants.AdType> adsConfig, Constants.AdType adType) {
        // Only membership is tested; with the manager's set, BANNER gives false.
        return adsConfig.contains(adType);
    }

    public static int dpToPx(@Nullable Context context, int dp) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        // Multiplies dp by the display density and rounds, so 3 dp at density 1.5 is 4.5, which
        // rounds to 5. A null context uses the system resources.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    // A null activity falls back to the system display metrics.
    public static int getScreenWidth(@Nullable Activity activity) {
        return displayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(@Nullable Activity activity) {
        return displayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics displayMetrics(@Nullable Activity activity) {
        return activity != null ? activity.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    /**
     * The SIM's country, else the network's, else the locale's.
     */
    public static String getCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                return telephonyManager.getSimCountryIso();
            }
            if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                return telephonyManager.getNetworkCountryIso();
            }
        }
        // The locale's country can be empty when the default locale has none.
        return Locale.getDefault().getCountry();
    }

    /**
     * One HTTP request; a JSON body is sent when given. Answers the response body, or throws when
     * the status is not 200.
     */
    public static String http(String method, String url, @Nullable String jsonBody, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request, including any body written above, and waits for
            // the status. Both time-outs apply to each connect or read, not to the whole call.
            int status = connection.getResponseCode();
            // Any other status throws, even another 2xx such as 204.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception alike.
            connection.disconnect();
        }
    }
}
