package com.amazon.clouddrive.device.client;

/**
 * Holds endpoint information for the account
 *
 */
public class EndpointInfo {
    /**
     * Both fields are final and set only in the constructor, so an instance never changes after it
     * is built.
     */
    private final boolean hasCloudDriveAccount;
    private final String marketplaceAsUrl;

    /**
     * Constructors
     * @param hasCloudDriveAccount
     * @param marketplaceAsUrl
     */
    public EndpointInfo(boolean hasCloudDriveAccount, String marketplaceAsUrl) {
        this.hasCloudDriveAccount = hasCloudDriveAccount;
        this.marketplaceAsUrl = marketplaceAsUrl;
    }

    /**
     * Returns true if account has a Cloud Drive account associated with it, false otherwise
     * @return hasCloudDriveAccount
     */
    public boolean hasCloudDriveAccount() {
        return hasCloudDriveAccount;
    }

    /**
     * Retrieves marketplaceas url for the given account
     * @return the marketplaceAsUrl
     */
    public String getMarketplaceAsUrl() {
        return marketplaceAsUrl;
    }

    /**
     * A null marketplaceAsUrl prints as "null" here, because StringBuilder.append turns a null
     * String into that text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EndpointInfo [hasCloudDriveAccount=");
        builder.append(hasCloudDriveAccount);
        builder.append(",marketplaceAsUrl=");
        builder.append(marketplaceAsUrl);
        builder.append("]");
        return builder.toString();
    }
}
