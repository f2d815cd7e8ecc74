package com.fyber.fairbid.ads.rewarded;

/**
 * Options of a rewarded request, handed on to the network that shows it.
 */
public class RewardedOptions {
}
