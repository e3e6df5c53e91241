/*
 * Contract for a sync backend: applyChange sends an item's before and after state (optionally with
 * a storage key) and returns the resulting item, and getDifference fetches changes after a
 * position, optionally capped.
 */
package com.amazon.clouddrive.device.sync;

import com.amazon.clouddrive.device.exception.CloudDriveException;

public interface CloudDriveSyncClient {
    ADriveSyncableItem applyChange(String customerId, ADriveSyncableItem before, 
            ADriveSyncableItem after) throws CloudDriveException;
    
    ADriveSyncableItem applyChange(String customerId, ADriveSyncableItem before, 
            ADriveSyncableItem after, String storageKey) throws CloudDriveException;
    
    GetDifferenceResponse getDifference(String customerId, long after, Integer maxItems) throws CloudDriveException;
}
