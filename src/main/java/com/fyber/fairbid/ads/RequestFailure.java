/*
 * Failure kinds carried by fetch results, display results and banner errors.
 */
package com.fyber.fairbid.ads;

/**
 * Why a request gave no ad.
 */
public enum RequestFailure {
    UNKNOWN,
    NO_FILL,
    CONFIGURATION_ERROR,
    TIMEOUT,
    NETWORK_ERROR
}
