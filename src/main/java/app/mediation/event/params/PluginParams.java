/*
 * Describes a framework plugin: an optional SDK version, the framework, and an optional framework
 * version, all final. The copy constructor copies all three.
 */
package app.mediation.event.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app framework plugin that the library runs under, when there is one.
 */
public class PluginParams {

    @Nullable
    public final String sdkVersion;
    @NonNull
    public final Framework framework;
    @Nullable
    public final String frameworkVersion;

    public PluginParams(@Nullable String sdkVersion,
                        @NonNull Framework framework,
                        @Nullable String frameworkVersion) {
        this.sdkVersion = sdkVersion;
        this.framework = framework;
        this.frameworkVersion = frameworkVersion;
    }

    public PluginParams(@NonNull PluginParams other) {
        this(other.sdkVersion, other.framework, other.frameworkVersion);
    }

    /**
     * Each framework carries the name it is sent under.
     */
    public enum Framework {
        /**
         * The sent name is held apart from the constant name because the two differ in form.
         * REACT_NATIVE, for example, is sent as "react-native", so frameworkName, not name(),
         * gives the sent value.
         */
        UNITY("unity"),
        FLUTTER("flutter"),
        REACT_NATIVE("react-native");

        @NonNull
        public final String frameworkName;

        Framework(@NonNull String frameworkName) {
            this.frameworkName = frameworkName;
        }
    }
}
