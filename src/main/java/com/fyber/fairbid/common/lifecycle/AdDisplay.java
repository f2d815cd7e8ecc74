/*
 * Bundles the futures and event streams of one display. Each is created empty along with the
 * object, so listeners can attach before the network sends anything.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * One display of an ad, as a network's show answers it. The network sends the display events and
 * clicks; the request settles adDisplayedListener once the ad is (or is not) on screen.
 */
public class AdDisplay {

    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    public final EventStream<DisplayResult> displayEventStream = new EventStream<>();
    public final EventStream<Boolean> clickEventStream = new EventStream<>();
    /**
     * Settled separately from adDisplayedListener, once for the display.
     */
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
}
