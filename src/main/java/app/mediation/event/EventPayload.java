/*
 * Analytics event made of required base params plus optional ad-request, instance, plugin and
 * network sections and free-form extras. toMap flattens these into a nested map with snake_case
 * keys and leaves out any section that is null. PayloadFactory fills the base params from the
 * clock, the SDK session values and the current connection type. Callers then set the optional
 * sections and extras before sending. The copy constructor rebuilds each non-null section from the
 * source payload.
 */
package app.mediation.event;

import app.common.util.DisplayCutoutChecker;
import app.mediation.event.params.AdRequestParams;
import app.mediation.event.params.BaseParams;
import app.mediation.event.params.InstanceParams;
import app.mediation.event.params.NetworkParams;
import app.mediation.event.params.PluginParams;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventPayload {

    public final BaseParams baseParams;
    /**
     * When null, toMap writes no "networks" key.
     */
    public @Nullable List<NetworkParams> networkParams;
    public AdRequestParams adRequestParams;
    public InstanceParams instanceParams;
    public PluginParams pluginParams = null;
    /**
     * Merged into the top level of toMap after base_params but before the other sections. An extra
     * named base_params replaces the base section, while one that shares a later section's name is
     * overwritten by that section.
     */
    public final Map<String, Object> extraParams;

    public EventPayload(BaseParams baseParams) {
        this.extraParams = new HashMap<>();
        this.baseParams = baseParams;
    }

    /**
     * Each non-null section is rebuilt through its own copy constructor, and null sections stay
     * null.
     */
    public EventPayload(@NonNull EventPayload other) {
        baseParams = new BaseParams(other.baseParams);

        if (other.adRequestParams != null) {
            adRequestParams = new AdRequestParams(other.adRequestParams);
        } else {
            adRequestParams = null;
        }

        if (other.instanceParams != null) {
            instanceParams = new InstanceParams(other.instanceParams);
        } else {
            instanceParams = null;
        }

        if (other.pluginParams != null) {
            pluginParams = new PluginParams(other.pluginParams);
        } else {
            pluginParams = null;
        }

        if (other.networkParams != null) {
            // A new list that holds the same NetworkParams objects as the source.
            networkParams = new ArrayList<>(other.networkParams);
        } else {
            networkParams = null;
        }

        extraParams = new HashMap<>();
        // A new map, but its values are the same objects the source holds.
        extraParams.putAll(other.extraParams);
    }

    /**
     * Builds a fresh map on each call, so changes to the returned map do not touch the payload.
     */
    public @NonNull Map<String, ?> toMap() {
        final Map<String, Object> map = new HashMap<>();
        final Map<String, Object> baseMap = new HashMap<>();
        baseMap.put("connection_type", baseParams.connectionType);
        baseMap.put("sdk_session_id", baseParams.sdkSessionId);
        baseMap.put("sdk_init_timestamp", baseParams.sdkInitTimestamp);
        baseMap.put("event_version", baseParams.eventVersion);
        baseMap.put("event_creation_timestamp", baseParams.eventCreationTimestamp);
        baseMap.put("event_id", baseParams.eventId);
        map.put("base_params", baseMap);
        map.putAll(extraParams);
        if (pluginParams != null) {
            final Map<String, Object> pluginMap = new HashMap<>();
            pluginMap.put("plugin_sdk_version", pluginParams.sdkVersion);
            pluginMap.put("plugin_framework", pluginParams.framework.frameworkName);
            pluginMap.put("plugin_framework_version", pluginParams.frameworkVersion);
            map.put("plugin_params", pluginMap);
        }
        if (adRequestParams != null) {
            final Map<String, Object> adRequestMap = new HashMap<>();
            adRequestMap.put("placement_id", adRequestParams.placementId);
            // null ids are only sent when the params ask for them
            if (adRequestParams.adRequestId != null || adRequestParams.alwaysIncludeIds) {
                adRequestMap.put("ad_request_id", adRequestParams.adRequestId);
            }
            if (adRequestParams.mediationSessionId != null || adRequestParams.alwaysIncludeIds) {
                adRequestMap.put("mediation_session_id", adRequestParams.mediationSessionId);
            }
            // placementType is dereferenced without a check, so any ad-request params must carry
            // one.
            adRequestMap.put("placement_type", adRequestParams.placementType.typeName);
            map.put("ad_request_params", adRequestMap);
        }
        if (instanceParams != null) {
            final Map<String, Object> instanceMap = new HashMap<>();
            // instance_id and network_name are left out when null, while ad_unit_id is always
            // written, even when it is null.
            if (instanceParams.instanceId != null) {
                instanceMap.put("instance_id", instanceParams.instanceId);
            }
            if (instanceParams.networkName != null) {
                instanceMap.put("network_name", instanceParams.networkName);
            }
            instanceMap.put("ad_unit_id", instanceParams.adUnitId);
            map.put("instance_params", instanceMap);
        }

        if (networkParams != null) {
            final List<Map<String, ?>> networkParamsMap = new ArrayList<>(networkParams.size());
            for (NetworkParams network : networkParams) {
                final Map<String, Object> networkMap = new HashMap<>();
                List<String> traditionalTypes = network.traditionalTypes;
                // Null type lists are written as empty lists, so both adapter type keys always
                // hold a list.
                if (traditionalTypes == null) {
                    traditionalTypes = Collections.emptyList();
                }
                networkMap.put("adapter_traditional_types", traditionalTypes);
                List<String> programmaticTypes = network.programmaticTypes;
                if (programmaticTypes == null) {
                    programmaticTypes = Collections.emptyList();
                }
                networkMap.put("adapter_programmatic_types", programmaticTypes);
                networkMap.put("network_sdk_integrated", network.sdkIntegrated);
                networkMap.put("network_configured", network.configured);
                networkMap.put("network_credentials_received", network.credentialsReceived);
                networkMap.put("network_name", network.networkName);
                networkMap.put("network_version", network.networkVersion);
                networkMap.put("network_activities_found", network.activitiesFound);
                networkMap.put("network_permissions_found", network.permissionsFound);
                networkMap.put("network_security_config_found", network.securityConfigFound);
                networkParamsMap.add(networkMap);
            }
            map.put("networks", networkParamsMap);
        }

        return map;
    }


    /**
     * Builds payloads whose base params are captured at creation time.
     */
    public static final class PayloadFactory {

        public final Context context;
        public final Utils.Clock clock;

        public PayloadFactory(@NonNull final Context context,
                              final Utils.Clock clock) {
            // Stores the application context rather than the context that was passed in.
            this.context = context.getApplicationContext();
            this.clock = clock;
        }

        @NonNull
        public EventPayload create(
                final int eventId,
                final int eventVersion) {
            // Each call reads the clock, the session start, the session id and the connection type
            // afresh. For example, create(2301, 1) yields base params with eventId 2301,
            // eventVersion 1 and the current time.
            long eventCreationTimestamp = clock.currentTimeMillis();
            long sdkInitTimestamp = Constants.getSdkSessionStartTimestamp();
            String sdkSessionId = Constants.getSdkSessionId();
            String connectionType = DisplayCutoutChecker.currentConnectionType(context);

            return new EventPayload(new BaseParams(
                    eventId,
                    eventCreationTimestamp,
                    eventVersion,
                    sdkInitTimestamp,
                    sdkSessionId,
                    connectionType
            ));
        }
    }
}
