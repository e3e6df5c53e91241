/*
 * Holds one account's details in final fields, set once by the constructor, which stores each
 * argument as given without checks or copies.
 */
package com.amazon.clouddrive.device.client;

import java.util.Date;
import java.util.List;

/**
 * Details of an account: status, storage and object counts, plan and accepted terms of use.
 */
public class AccountDetails {
    private final String customerId;
    /**
     * AccountStatus.fromString and AccountStatusReason.fromString return null for null text, and
     * the constructor does not reject null, so these two can be null.
     */
    private final AccountStatus status;
    private final AccountStatusReason statusReason;
    /**
     * The Dates and the two lists are kept by reference, so later changes the caller makes to them
     * show through here.
     */
    private final Date creationDate;
    private final Date lastUpdatedDate;
    private final long capacity;
    private final long usage;
    private final long freeSpace;
    private final long overage;
    private final long objectCountAvailable;
    private final long objectCountCapacity;
    private final long objectCountOverage;
    private final long objectCountUsage;
    private final List<AccountStatusChangeLog> statusChangeLog;
    private final List<StorageDetails> storageDetails;
    private final String subscriptionId;
    private final String termsOfUseVersion;
    private final boolean unlimitedMusicFlag;

    /**
     * Eight long parameters follow one another, so swapping two of them, such as usage and
     * freeSpace, still compiles; callers must keep this exact order.
     */
    public AccountDetails(String customerId, AccountStatus status, AccountStatusReason statusReason,
            Date creationDate, Date lastUpdatedDate, long capacity, long usage, long freeSpace, long overage,
            long objectCountAvailable, long objectCountCapacity, long objectCountOverage, long objectCountUsage,
            List<AccountStatusChangeLog> statusChangeLog, List<StorageDetails> storageDetails,
            String subscriptionId, String termsOfUseVersion, boolean unlimitedMusicFlag) {
        this.customerId = customerId;
        this.status = status;
        this.statusReason = statusReason;
        this.creationDate = creationDate;
        this.lastUpdatedDate = lastUpdatedDate;
        this.capacity = capacity;
        this.usage = usage;
        this.freeSpace = freeSpace;
        this.overage = overage;
        this.objectCountAvailable = objectCountAvailable;
        this.objectCountCapacity = objectCountCapacity;
        this.objectCountOverage = objectCountOverage;
        this.objectCountUsage = objectCountUsage;
        this.statusChangeLog = statusChangeLog;
        this.storageDetails = storageDetails;
        this.subscriptionId = subscriptionId;
        this.termsOfUseVersion = termsOfUseVersion;
        this.unlimitedMusicFlag = unlimitedMusicFlag;
    }
}
