/*
 * Holds a terms version, its url and its marketplace id, all fixed at construction; only the
 * version and marketplace id can be read back.
 */
package com.amazon.clouddrive.device.client;

/**
 * One version of the terms of use of a marketplace.
 */
public class TermsOfUse {
    private final String version;
    private final String url;
    private final String marketplaceId;

    /**
     * Arguments are stored unchecked, so null values pass through to the getters.
     */
    public TermsOfUse(String version, String url, String marketplaceId) {
        this.version = version;
        this.url = url;
        this.marketplaceId = marketplaceId;
    }

    public String getVersion() {
        return version;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }
}
