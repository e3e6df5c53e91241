/*
 * Keeps one process-wide holder for the cloud drive client, the sync client and the cached root
 * object id, so unrelated classes share the same instances. Accessors lock on the single instance.
 * Replacing the client clears the cached root id, so the next getRootObjectId asks the new client.
 * getDataPath returns the path that startup stored through OS.
 */
package com.amazon.adrive.client.auth;

import com.amazon.adrive.client.common.Constants;
import com.amazon.adrive.client.platform.OS;
import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to hold auth related items (e.g, clients, binding info) such
 * that they can be accessed across unrelated classes.
 */
public final class AuthorizationManager implements Authorization {
    private static Logger logger = LoggerFactory
            .getLogger(AuthorizationManager.class);

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * JVM class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        protected static AuthorizationManager instance = new AuthorizationManager();
    }

    public static AuthorizationManager getInstance() {
        return InstanceHolder.instance;
    }

    private AuthorizationManager() {
    }

    private CloudDriveClient cloudDriveClient = null;
    private CloudDriveSyncClient cloudDriveSyncClient = null;
    private String rootObjectId = null; // this should be reset if the
                                        // cloudDriveClient is updated.

    public synchronized CloudDriveClient getCloudDriveClient() {
        return cloudDriveClient;
    }

    public synchronized void setCloudDriveClient(CloudDriveClient client) {
        cloudDriveClient = client;
        rootObjectId = null;
    }

    public synchronized CloudDriveSyncClient getCloudDriveSyncClient() {
        return cloudDriveSyncClient;
    }

    public synchronized void setCloudDriveSyncClient(
            CloudDriveSyncClient cloudDriveSyncClient) {
        this.cloudDriveSyncClient = cloudDriveSyncClient;
    }

    public synchronized String getRootObjectId() {
        // The lookup runs only while nothing is cached and a client is set; with no client the
        // result is null. The remote call runs while the lock is held, so the other accessors wait
        // until it finishes.
        if (rootObjectId == null && cloudDriveClient != null) {
            try {
                ObjectInfo objectInfo = cloudDriveClient.getInfoByPath("", "/", Constants.ACD_DOMAINS, new SimpleMonitor());
                rootObjectId = objectInfo.getObjectId();
            } catch (InterruptedException e) {
                logger.error("Interruption", e);
                // Restores the interrupt flag for the caller; rootObjectId stays null, so null is
                // returned and the next call retries.
                Thread.currentThread().interrupt();
            } catch (CloudDriveException e) {
                logger.error("{} when getRootObjectID", e);
                throw new SyncFatalException("Error getting cloud drive root", e);
            } 
        }
        return rootObjectId;
    }

    @Override
    public String getDataPath() {
        return OS.getDataPath();
    }

}
