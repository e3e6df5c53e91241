package com.amazon.clouddrive.device.client;

import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CloudDriveClient {
    /**
     * Unlike the remote operations below, this declares no checked exceptions.
     */
    public DeviceId getDeviceId();

    /***************************************/
    /***** Query Operations ******/
    /***************************************/

    /**
     * Selects a list of metadata based on a selector. The syntax of the
     * selector expression corresponds to SQL select statement.
     * 
     * @param accountId the clouddrive account Id.
     * @param selector the selector
     * @return The metadata that matches the filters
     */
    public List<String> selectMetadata(String accountId, String selector, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Selects a list of ObjectInfo based on a selector. The syntax of the
     * selector expression corresponds to SQL select statement.
     * 
     * @param accountId the clouddrive account Id.
     * @param selector the selector
     * @return The metadata that matches the filters
     */
    public List<ObjectInfo> selectObjectInfo(String accountId, String selector, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Returns the metadata for the object with the specified
     * <code>objectId</code>.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId the object id
     * @param expansions
     * @param filters concatenate names of the desired metadata
     * @return the metadata map
     */
    public MetadataMap getMetadata(String accountId, String objectId,
            Set<String> expansions, String filters, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Returns the user storage information.
     * 
     * @param accountId the clouddrive account Id.
     * @param monitor used for monitor and cancel the action
     * @return The user storage info
     */
    public CustomerInformation getUserStorage(String accountId, OperationMonitor monitor)
        throws CloudDriveException, InterruptedException;

    /**
     * Retrieves the current accepted terms of use.
     */
    public String getAcceptedTermsOfUse(String accountId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Checks CloudDrive for a subscription problem.
     * @param accountId the clouddrive account Id.
     * @param monitor used for monitoring and cancelling the request.
     * @return {@code null} if no problem, otherwise the {@link SubscriptionProblem} enum.
     */
    public SubscriptionProblem getSubscriptionProblem(String accountId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Sets current accepted terms of use.
     */
    public void acceptTermsOfUse(String accountId, String termsOfUseVersion) throws CloudDriveException,
            InterruptedException;

    /**
     * Retrieves the list of available terms of use.
     */
    public List<TermsOfUse> getTermsOfUse(String accountId)
            throws CloudDriveException, InterruptedException;

    /**
     * Downloads the file from the given URL.
     * 
     * @param outputStream the OutputStream to write into
     * @param contentUrl the URL of the file to download
     */
    public void downloadFileFromUrl(OutputStream outputStream, URL contentUrl) throws CloudDriveException,
            InterruptedException, IOException;

    /**
     * Retrieves the URL of the file according to the given <code>objectId</code>
     * 
     * @param accountId the clouddrive account Id.
     */
    public URL getDownloadUrlById(String accountId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Retrieves the URL of the file according to the given <code>path</code>
     * 
     * @param accountId the clouddrive account ID
     */
    public URL getDownloadUrlByPath(String accountId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Downloads the entire file according to the given <code>objectId</code>
     * 
     * @param outputStream the OutputStream to be writed
     */
    public void downloadFileById(String accountId, String objectId, OutputStream outputStream,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException, IOException;

    /**
     * Downloads the entire file according to the given <code>path</code>
     * 
     * @param accountId the clouddrive accountId
     */
    public void downloadFileByPath(String accountId, String path, OutputStream outputStream,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException, IOException;

    /**
     * Gets the URL to which to upload content.
     * 
     * @param accountId the clouddrive account Id.
     * @param parentId the parent ID of the new file
     * @param fileSize the file size of the new file
     * @param monitor the operation monitor
     */
    public UploadUrlResponse getUploadUrlById(String accountId, String parentId,
            long fileSize, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Gets the URL to which to upload content.
     * 
     * @param accountId the clouddrive account ID
     * @param parentPath the parent path of the new file
     * @param fileSize the file size of the new file
     * @param monitor the operation monitor
     */
    public UploadUrlResponse getUploadUrlByPath(String accountId, String parentPath,
            long fileSize, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Uploads a new file.
     * 
     * @param accountId the clouddrive account Id.
     * @param parentId The <code>objectId</code> of the parent folder
     * @param name The name of the file
     * @param file The file to be uploaded
     */
    public void uploadFileById(String accountId, String parentId, String name, File file,
            ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Uploads a new file.
     * 
     * @param accountId the clouddrive account Id.
     * @param parentPath The <code>path</code> of the parent folder
     * @param name the name of the file
     * @param file The file to be uploaded
     */
    public void uploadFileByPath(String accountId, String parentPath, String name, File file,
            ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Uploads or Re-uploads a file to the specific object id.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId the object id to upload
     * @param name The name of the file
     * @param file The file to be uploaded
     */
    public void uploadFileByObjectId(String accountId, String objectId, String name, File file,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;
    
    /**
     * Upload a file.
     * @param accountId the clouddrive account Id.
     * @param parentId The parent object id of where to upload a file. The parent must be a folder.
     * @param name The name of the file
     * @param fileSize The size of the file to upload
     * @param inputStream The input stream to the file.
     * @param conflictResolution The conflict resolution if the parent folder has a file with same name.
     */
    public void uploadFileById(String accountId, String parentId, String name, long fileSize,
            InputStream inputStream, ConflictResolution conflictResolution,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;
    
    /**
     * Upload a file
     * @param accountId the clouddrive account Id.
     * @param parentPath The full path of a parent folder. The parent must be a folder.
     * @param name The name of the file
     * @param fileSize The size of the file to upload
     * @param inputStream The input stream to the file.
     * @param conflictResolution The conflict resolution if the parent folder has a file with same name.
     */
    public void uploadFileByPath(String accountId, String parentPath, String name, long fileSize,
            InputStream inputStream, ConflictResolution conflictResolution,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Completes the file upload.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId
     * @param uploadId
     */
    public void completeFileUploadById(String accountId, String objectId, String uploadId)
            throws CloudDriveException, InterruptedException;

    /**
     * Completes the file upload.
     * 
     * @param accountId the clouddrive account ID.
     * @param path
     * @param uploadId
     */
    public void completeFileUploadByPath(String accountId, String path, String uploadId)
            throws CloudDriveException, InterruptedException;

    /**
     * Creates a new object under the specified <code>parent</code>.
     * 
     * @param accountId the clouddrive account ID.
     * @param type The type of object to create
     * @param parentPath The path to the parent path
     * @param name The name of the object
     * @param overwrite
     * @param conflictResolution
     * @param monitor
     */
    public ObjectInfo createByPath(String accountId, ObjectType type, String parentPath, String name,
            boolean overwrite, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Creates a new object under the specified <code>parent</code>.
     * 
     * @param accountId the clouddrive account ID.
     * @param type The type of object to create
     * @param parentId The identifier for the parent object
     * @param name The name of the object
     * @param overwrite
     * @param conflictResolution
     * @param monitor
     */
    public ObjectInfo createById(String accountId, ObjectType type, String parentId, String name,
            boolean overwrite, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Creates a new folder inside the specified <code>parentId</code>.
     * 
     * @param accountId the clouddrive account ID.
     * @param parentId parent object identifier. The parent must be a folder.
     * @param name The name of the new folder
     */
    public void createFolderById(String accountId, String parentId, String name,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Creates a new folder inside the specified <code>path</code>.
     * 
     * @param accountId the clouddrive account ID.
     * @param parentPath The parent object full path. The parent must be a
     *            folder.
     * @param name The name of the new folder
     */
    public void createFolderByPath(String accountId, String parentPath, String name,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Retrieves information about the object with the specified
     * <code>objectId</code>.
     * 
     * @param accountId the clouddrive account ID.
     * @param objectId The identifier for the object
     * @param expansions the expansions
     */
    public ObjectInfo getInfoById(String accountId, String objectId,
            Set<String> expansions, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Retrieves information about the object with the specified <code>path</code>
     * @param accountId the clouddrive account ID.
     * @param path The full path for the object
     * @param expansions the expansions
     */
    public ObjectInfo getInfoByPath(String accountId, String path, Set<String> expansions,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Lists all objects under the specified object (if it's a collection).
     * 
     * @param accountId the clouddrive account ID.
     * @param parentId The identifier of the parent object
     * @param typeFilter
     * @param sort
     * @param startToken
     * @param limit
     * @param expansions
     * @param includeDeleted
     */
    public List<ObjectInfo> listById(String accountId, String parentId, String typeFilter,
            String sort, Long limit, Set<String> expansions, boolean includeDeleted, String startToken,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Lists all sub-folders under the specified object (if it's a collection).
     * 
     * @param accountId the clouddrive account ID.
     * @param parentPath The path of the parent sub-folder
     * @param typeFilter
     * @param sort
     * @param startToken
     * @param limit
     * @param expansions
     * @param includeDeleted
     */
    public List<ObjectInfo> listByPath(String accountId, String parentPath, String typeFilter,
            String sort, Long limit, Set<String> expansions, boolean includeDeleted, String startToken,
            OperationMonitor monitor) throws CloudDriveException, InterruptedException;

    /**
     * Move an object to a new parent and/or a new name.
     * 
     * @param accountId the clouddrive account ID.
     * @param objectId
     * @param newParentId the object to be moved new parent id
     * @param newName
     * @param conflictResolution
     * @param monitor
     */
    public void moveById(String accountId, String objectId, String newParentId,
            String newName, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Moves an object to a new path.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId the object to be moved
     * @param newParentPath the new path
     * @param newName the name of the destination file.
     */
    public void moveByIdToPath(String accountId, String objectId, String newParentPath,
            String newName, boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Moves an object to a new parent, identified by <code>path</code>.
     * 
     * @param accountId the clouddrive account Id.
     * @param path
     * @param newParentPath the new parent path
     * @param newName the name of the destination file.
     */
    public void moveByPath(String accountId, String path, String newParentPath, String newName,
            boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Copies an object into a new parent, identified by <code>id</code>. A
     * folder can be copied but not any of its children.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId The identifier of the object to copy
     * @param newParentId The identifier of the new parent object
     * @param newName the name of the destination file.
     */
    public void copyById(String accountId, String objectId, String newParentId, String newName,
            ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Copies an object into a new parent, identified by <code>fullPath</code>.
     * 
     * @param accountId the clouddrive account Id.
     * @param path the object to copy
     * @param newParentPath the new full path
     * @param newName the name of the destination file.
     */
    public void copyByPath(String accountId, String path, String newParentPath, String newName,
            boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Removes an object (which cannot be a root folder or the trash container).
     * This operation is destructive and permanent. The object will be lost
     * forever.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId The identifier for the object
     */
    public void removeById(String accountId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Removes an object
     * 
     * @param accountId the clouddrive account Id.
     * @param path the full path to the object
     */
    public void removeByPath(String accountId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Sends an object (and its sub-tree) to the trash bin.
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId The identifier for the object
     */
    public void recycleById(String accountId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Sends an object (and its sub-tree) to the trash bin.
     * 
     * @param path the full path to the object
     */
    public void recycleByPath(String accountId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Restore an object from the trash bin (and the rest of its tree, if it had
     * descendants).
     * 
     * @param accountId the clouddrive account Id.
     * @param objectId The identifier for the object
     */
    public void restoreById(String accountId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Restore an object from the trash bin (and the rest of its tree, if it had
     * descendants).
     * 
     * @param path the full path to the object
     */
    public void restoreByPath(String accountId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Empty recycle bin.
     * 
     * @param accountId the clouddrive account Id.
     */
    public EmptyRecycleBinResponse emptyRecycleBin(String accountId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Check the device download feature.
     */
    public boolean canDeviceDownload(String accountId)
            throws CloudDriveException, InterruptedException;
    
    /***************************************/
    /***** BULK Operations ******/
    /**************************************/

    /**
     * Move multiple objects to a new parent folder and/or a new name.
     * @param accountId the clouddrive account ID
     * @param newParentId the object to be moved new parent id
     * @param objectIds the object id for the item to move
     * @param names The names of the collision case
     * @param conflictResolution
     */
    public void moveBulkById(String accountId, String newParentId, List<String> objectIds, List<String> names, 
            String currentParentId, ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Copy multiple objects to a new parent folder and/or a new name.
     * @param accountId the clouddrive account ID
     * @param newParentId the object to be moved new parent id
     * @param objectIds the object id for the item to move
     * @param names The names of the collision case
     * @param conflictResolution
     */
    public void copyBulkById(String accountId, String newParentId, List<String> objectIds, List<String> names, 
            String currentParentId, ConflictResolution conflictResolution, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Remove multiple objects from the parent folder.
     * This operation is destructive and permanent. The object will be lost
     * forever.
     * @param accountId the clouddrive account ID
     * @param objectIds the object id for the item to move
     * @param names The names of the collision case
     * @param parentId parent id of the object(s)
     */
    public void removeBulkById(String accountId, String parentId, List<String> objectIds, List<String> names, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Recycle multiple objects (send to trash bin) from the parent folder.
     * @param accountId the clouddrive account ID
     * @param parentId parent id of the object(s)
     * @param objectIds the object id for the item to move
     * @param names The names of the collision case
     */
    public void recycleBulkById(String accountId, String parentId, List<String> objectIds, List<String> names, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;

    /**
     * Restore multiple objects from the trash bin.
     * @param accountId the clouddrive account ID
     * @param parentId parent id of the object(s)
     * @param objectIds the object id for the item to move
     * @param names The names of the collision case
     */
    public void restoreBulkById(String accountId, String parentId, List<String> objectIds, List<String> names, OperationMonitor monitor) throws CloudDriveException,
            InterruptedException;
    
    /**
     * List all assets for the give object ID
     * @param accountId the clouddrive account ID
     * @param objectId
     */
    public List<Asset> listAssets(String accountId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * List all assets for the given objects
     * @param accountId the clouddrive account ID
     * @param parentId
     * @param objectIds
     * @param filterOutAssetKinds
     */
    public Map<String, List<Asset>> listAssetsBulk(String accountId, String parentId, Set<String> objectIds, Set<String> filterOutAssetKinds, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Retrieve the minimum supported version.
     */
    public long getMinimumSupportedVersion() throws CloudDriveException,
            InterruptedException;

    /**
     * Check the device version is supported or not
     */
    public boolean isVersionSupported(long deviceVersion)
            throws CloudDriveException, InterruptedException;

    /**
     * Check the account information for the user
     * @return AccountDetails for user
     */
    public AccountDetails getAccountDetails(String accountId)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Create a Cloud Drive account for the given user.
     */
    public void createAccount(String accountId, String termsOfUse)
            throws CloudDriveException, InterruptedException;

    /**
     * Gets the endpoint information
     * @return EndpointInfo
     */
    public EndpointInfo getEndpointInfo(String accountId)
            throws CloudDriveException, InterruptedException;

    /**
     * Clear the cached endpoints, forcing re-discovery of the endpoints
     * on the next call.
     */
    public void clearCachedEndpoints();
}
