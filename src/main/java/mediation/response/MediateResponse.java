/*
 * Immutable pairing of a MediationRequest with the list of programmatic NetworkModel values. Both
 * are kept as the references passed in, so later changes to the list show through.
 */
package mediation.response;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;

/**
 * What a waterfall runs for: the request, and the placement's programmatic network models that
 * take part in the exchange auction.
 */
public class MediateResponse {

    @NonNull
    public final MediationRequest mediationRequest;
    @NonNull
    public final List<NetworkModel> programmaticNetworks;

    public MediateResponse(@NonNull MediationRequest mediationRequest, @NonNull List<NetworkModel> programmaticNetworks) {
        this.mediationRequest = mediationRequest;
        this.programmaticNetworks = programmaticNetworks;
    }

    @Override
    public String toString() {
        return "MediateResponse{" +
                "mediationRequest=" + mediationRequest +
                ", programmaticNetworks=" + programmaticNetworks +
                '}';
    }
}
