/*
 * A set of public fields with no constructor of its own, so a new instance starts with lists and
 * strings null and every flag false until the caller sets them.
 */
package app.mediation.event.params;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * What the library found about one network's integration. A null type list is sent as empty.
 */
public class NetworkParams {

    @Nullable
    public List<String> traditionalTypes;
    @Nullable
    public List<String> programmaticTypes;
    public boolean sdkIntegrated;
    public boolean configured;
    public boolean credentialsReceived;
    @Nullable
    public String networkName;
    @Nullable
    public String networkVersion;
    public boolean activitiesFound;
    public boolean permissionsFound;
    public boolean securityConfigFound;
}
