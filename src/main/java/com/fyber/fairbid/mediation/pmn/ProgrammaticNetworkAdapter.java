package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * A network that can bid in the exchange auction.
 */
public abstract class ProgrammaticNetworkAdapter extends NetworkAdapter {
}
