/*
 * Holds string-keyed settings in a public map and resolves lookups through a chain of fallback
 * configurations. getValue checks the own map first, then recurses into the fallback, so whoever
 * calls setFallback decides which keys are inherited. setFallback refuses any link that would
 * close a cycle, which keeps the recursion in getValue finite. Subclasses fill the map through
 * copyFrom.
 */
package mediation.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.fyber.fairbid.internal.Utils;

/**
 * Key/value settings with an optional fallback that answers the keys this one lacks.
 */
public class Configuration {

    public final Map<String, Object> values = new HashMap<>();

    @Nullable
    private Configuration fallback;

    /**
     * Answers the own value when it is not null, else the fallback's value, else the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull String key, T defaultValue) {
        // A key mapped to null and an absent key both give null here, so both defer to the
        // fallback.
        Object value = values.get(key);
        if (value != null) {
            // The cast is unchecked, so a stored value of another type fails only where the caller
            // uses it as T.
            return (T) value;
        }
        if (fallback != null) {
            return fallback.getValue(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * A null fallback, this configuration itself, or a chain of fallbacks that leads back to this
     * configuration cannot be set.
     */
    public void setFallback(@Nullable Configuration fallback) throws FallbackException {
        if (fallback == null) {
            throw new FallbackException("The fallback is null");
        }
        // Walks the candidate's own chain; for example, with A falling back to B, B.setFallback(A)
        // starts at A, steps to B and throws.
        for (Configuration configuration = fallback; configuration != null; configuration = configuration.fallback) {
            if (configuration == this) {
                throw new FallbackException("The fallback leads back to this configuration");
            }
        }
        this.fallback = fallback;
    }

    /**
     * Copies every key of the object into values; a null object copies nothing.
     */
    protected final void copyFrom(@Nullable JSONObject json) {
        // putAll overwrites keys already present and keeps all the others.
        values.putAll(Utils.createMapFromJsonObject(json));
    }

    public static class FallbackException extends Exception {
        public FallbackException(String message) {
            super(message);
        }
    }
}
