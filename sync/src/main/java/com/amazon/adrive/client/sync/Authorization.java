/*
 * Groups a root object id, a data path and accessors for the cloud drive client and the sync
 * client behind one interface.
 */
package com.amazon.adrive.client.sync;

import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;

public interface Authorization {
    String getRootObjectId();
    String getDataPath();
    CloudDriveClient getCloudDriveClient();
    CloudDriveSyncClient getCloudDriveSyncClient();
}
