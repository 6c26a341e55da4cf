package com.safedk.android.analytics.brandsafety.creatives;

/**
 * Stand-in for what SafeDK discovered about an ad network (SafeDK is not served here): its
 * configuration.
 */
public class AdNetworkDiscovery {
    private final AdNetworkConfiguration configuration;

    public AdNetworkDiscovery(AdNetworkConfiguration configuration) {
        this.configuration = configuration;
    }

    public AdNetworkConfiguration d() {
        return configuration;
    }
}
