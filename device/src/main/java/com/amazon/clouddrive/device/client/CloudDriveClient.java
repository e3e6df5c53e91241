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

/**
 * Defines the interface to interact with device enabled Cloud Drive APIs.
 * 
 * This client abstracts the service's requirements, authentication method, protocol, and back compatibility.
 */
public interface CloudDriveClient {

    /**
     * @return The identifier for this device.
     */
    public DeviceId getDeviceId();

    /**
     * Query the SELECT metadata model using SELECT clause and WHERE clause, optionally also query the computed metadata
     * fields if missing from the cache.
     * 
     * @param selectExpression
     *            A comma separated list of property names to return in each ObjectInfo
     * @param whereExpression
     *            a boolean expression to execute against the ObjectInfo properties
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return List of ObjectInfo property sets satisfying the whereExpression and selectExpression.
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<String> selectMetadata(String selectExpression, String whereExpression, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Query the SELECT metadata model using SELECT clause and WHERE clause, optionally also query the computed metadata
     * fields if missing from the cache.
     * 
     * @param selectExpression
     *            A comma separated list of property names to return in each ObjectInfo
     * @param whereExpression
     *            a boolean expression to execute against the ObjectInfo properties
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return a list of ObjectInfo instances populated with the result.
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<ObjectInfo> selectObjectInfo(String selectExpression, String whereExpression,
            OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException;

    /**
     * Get metadata for the selected object and updates metadata cache.
     * 
     * @param customerId
     *            The ID of the customer to get metadata for
     * @param nodeId
     *            Node ID of object to return metadata for or 'root' to get application data folder metadata.
     * @param knownCacheVersions
     *            An optional set of known cache versions to check freshness of the result, may be null.
     * @param includes
     *            Additional data to include in the result.
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return A map from node identifiers to the ObjectInfo for that node, or null if this is up to date with the
     * knownCacheVersions.
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    MetadataMap getMetadata(String customerId, String nodeId, Set<String> knownCacheVersions, String includes,
            OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Queries customer's storage usage.
     * 
     * @param customerId
     *            The ID of the customer to get usage for
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return CustomerInformation class instance with storage usage info
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    CustomerInformation getUserStorage(String customerId, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Queries customer's subscription status.
     * 
     * @param customerId
     *            The ID of the customer to get subscription info for for
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return SubscriptionProblem class instance with detailed subscription status report
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    SubscriptionProblem getSubscriptionProblem(String customerId, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Get customer's version of terms of use that was accepted at an earlier time.
     * 
     * @param customerId
     *            Customer's identifier
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return String containing accepted terms of use version.
     *         null is returned if customer hasn't ever accepted terms of use.
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    String getAcceptedTermsOfUse(String customerId, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Accepts terms of use as a certain device type for a certain customer.
     * 
     * @param customerId
     *            Customer's identifier
     * @param termsOfUseVersion
     *            Dotted notation of the terms of use being accepted. e.g.i "1.0".
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void acceptTermsOfUse(String customerId, String termsOfUseVersion)
            throws CloudDriveException, InterruptedException;

    /**
     * Get Cloud Drive's terms of use.
     * 
     * @param customerId
     *            Customer's identifier
     * @return Field is not optional since there will always be a most current version of terms of use.
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<TermsOfUse> getTermsOfUse(String customerId)
            throws CloudDriveException, InterruptedException;

    /**
     * Download file from given url, output stream.
     * 
     * @param outputStream
     *            Stream where the data will be written to
     * @param url
     *            a file's fully qualified URL
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     * @throws IOException 
     */
    void downloadFileFromUrl(OutputStream outputStream, URL url)
            throws CloudDriveException, InterruptedException, IOException;

    /**
     * Download file content by ID, retrieves a download URL for a given file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param id
     *            Id of the file
     * @return Download URL
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    URL getDownloadUrlById(String customerId, String id, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Download file content by path, retrieves a download URL for a given file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            File path
     * @return Download URL
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    URL getDownloadUrlByPath(String customerId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Download file content by ID, retrieves a download URL for a given file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param id
     *            Id of the file
     * @param outputStream
     *            Stream where the data will be written to
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     * @throws IOException 
     */
    void downloadFileById(String customerId, String id, OutputStream outputStream, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException, IOException;

    /**
     * Download file content by path, retrieves a download URL for a given file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            File path
     * @param outputStream
     *            Stream where the data will be written to
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     * @throws IOException 
     */
    void downloadFileByPath(String customerId, String path, OutputStream outputStream, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException, IOException;

    /**
     * Returns an upload URL for a file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentId
     *            Id of the parent file.
     * @param expectedContentSize
     *            Expected file size.
     * @return Upload URL
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    UploadUrlResponse getUploadUrlById(String customerId, String parentId, long expectedContentSize, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Returns an upload URL for a file.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            File path of containing folder.
     * @param expectedContentSize
     *            Expected file size.
     * @return Upload URL
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    UploadUrlResponse getUploadUrlByPath(String customerId, String path, long expectedContentSize, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Upload a file
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentId
     *            Id of the parent file
     * @param fileName
     *            Name of the file to be saved
     * @param file
     *            File to be uploaded
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void uploadFileById(String customerId, String parentId, String fileName,
            File file, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Upload a file
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentPath
     *            Path of the parent file
     * @param fileName
     *            Name of the file to be saved
     * @param file
     *            File to be uploaded
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void uploadFileByPath(String customerId, String parentPath, String fileName,
            File file, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Upload new content for an existing file
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Id of the existing file
     * @param fileName
     *            Name of the file to be saved
     * @param file
     *            File to be uploaded
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void uploadFileByObjectId(String customerId, String objectId, String fileName,
            File file, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Upload a file
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentId
     *            Id of the parent file
     * @param fileName
     *            Name of the file to be saved
     * @param fileSize
     *            Size of contents to be uploaded
     * @param inputStream
     *            input stream to read from
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void uploadFileById(String customerId, String parentId, String fileName, long fileSize,
            InputStream inputStream, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Upload a file
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentPath
     *            Path of the parent file
     * @param fileName
     *            Name of the file to be saved
     * @param fileSize
     *            Size of contents to be uploaded
     * @param contentStream
     *            input stream to read from
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void uploadFileByPath(String customerId, String parentPath, String fileName, long fileSize,
            InputStream contentStream, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * After uploading file, call this API to set file status to Available
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Node id of the file
     * @param storageKey
     *            Storage key of the uploaded content, from the upload URL response
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void completeFileUploadById(String customerId, String objectId, String storageKey)
            throws CloudDriveException, InterruptedException;

    /**
     * After uploading file, call this API to set file status to Available
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            Path of the file
     * @param storageKey
     *            Storage key of the uploaded content, from the upload URL response
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void completeFileUploadByPath(String customerId, String path, String storageKey)
            throws CloudDriveException, InterruptedException;

    /**
     * Create a file or folder by path.
     * 
     * @param customerId
     *            Customer's identifier
     * @param kind
     *            Type of object to create.
     * @param dataFolderPath
     *            Path of the datafolder.
     * @param target
     *            Name of the object to create
     * @param failIfExists
     *            if true, fail when the target exists
     * @param conflictResolution
     *            conflict resolution strategy
     * @return ObjectInfo of the object
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    ObjectInfo createByPath(String customerId, ObjectType kind,
            String dataFolderPath, String target, boolean failIfExists, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Create a file or folder by ID.
     * 
     * @param customerId
     *            Customer's identifier
     * @param kind
     *            Type of object to create.
     * @param dataFolderId
     *            Id of the datafolder.
     * @param target
     *            Name of the object to create
     * @param failIfExists
     *            if true, fail when the target exists
     * @param conflictResolution
     *            conflict resolution strategy
     * @return ObjectInfo of the object
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    ObjectInfo createById(String customerId, ObjectType kind,
            String dataFolderId, String target, boolean failIfExists, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Create a folder.
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentId
     *            Id of the parent folder
     * @param folderName
     *            Name of the folder to be created
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void createFolderById(String customerId, String parentId, String folderName, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Create a folder.
     * 
     * @param customerId
     *            Customer's identifier
     * @param parentPath
     *            File path of the parent
     * @param folderName
     *            Name of the folder to be created
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void createFolderByPath(String customerId, String parentPath, String folderName, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Gets metadata for a file or folder.
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Node ID of required object
     * @param include
     *            list of additional properties to include in output
     * @return ObjectInfo object
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    ObjectInfo getInfoById(String customerId, String objectId, Set<String> include, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Gets metadata for a file or folder.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            path to object
     * @param include
     *            list of additional properties to include in output
     * @return ObjectInfo object
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    ObjectInfo getInfoByPath(String customerId, String path, Set<String> include, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * List resources in a folder using ID.
     * 
     * @param customerId
     *            Customer's identifier
     * @param folderId
     *            ID of the folder.
     * @param filters
     *            apply a filter to results
     * @param sortBy
     *            sort results based on a certain attribute
     * @param limit
     *            limit results number
     * @param include
     *            list of additional properties to include in output
     * @param ascending
     *            sort order
     * @param startToken
     *            page start token
     * @return list of ObjectInfo
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<ObjectInfo> listById(String customerId, String folderId, String filters,
            String sortBy, Long limit, Set<String> include, boolean ascending, String startToken, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * List resources in a folder using path.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            path to folder to be listed
     * @param filters
     *            apply a filter to results
     * @param sortBy
     *            sort results based on a certain attribute
     * @param limit
     *            limit results number
     * @param include
     *            list of additional properties to include in output
     * @param ascending
     *            sort order
     * @param startToken
     *            page start token
     * @return list of ObjectInfo
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<ObjectInfo> listByPath(String customerId, String path, String filters,
            String sortBy, Long limit, Set<String> include, boolean ascending, String startToken, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Move a file or folder to a target parent folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID of object to move
     * @param targetId
     *            Target parent ID
     * @param newName
     *            optional new name for object at destination
     * @param conflictResolution
     *         conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void moveById(String customerId, String nodeId, String targetId, String newName, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Move a file or folder to target parent folder with rename option
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID of object to move
     * @param targetParentPath
     *            path to destination
     * @param newName
     *            optional new name for object at destination
     * @param autoParent
     *            the request's autoParent flag
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void moveByIdToPath(String customerId, String nodeId, String targetParentPath, String newName,
            boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Move a node to a target location. If name at target location exists, rename option is used to retry move.
     * Target path should include target filename.
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            path to file or folder
     * @param targetParentPath
     *            path to destination
     * @param newName
     *            optional new name for object at destination
     * @param autoParent
     *            the request's autoParent flag
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void moveByPath(String customerId, String path, String targetParentPath, String newName,
            boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Copy a file or folder to a target folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID of object to copy
     * @param targetNodeId
     *            Target parent ID
     * @param newName
     *            optional new name for object at destination
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void copyById(String customerId, String nodeId, String targetNodeId, String newName, ConflictResolution conflictResolution, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Copy a file or folder to target parent folder with rename option
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID of object to copy
     * @param targetPath
     *            path to destination
     * @param newName
     *            optional new name for object at destination
     * @param autoParent
     *            the request's autoParent flag
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void copyByPath(String customerId, String nodeId, String targetPath, String newName,
            boolean autoParent, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;

    /**
     * Permanently delete a file or folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Id of the object to be deleted
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void removeById(String customerId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Deletes a file or folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            file path
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void removeByPath(String customerId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Recycle a file or folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Id of the object to be recycled
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void recycleById(String customerId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Recycle a file or folder
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            file path
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void recycleByPath(String customerId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Restores a file or folder from recycle status
     * 
     * @param customerId
     *            Customer's identifier
     * @param objectId
     *            Id of the object to be restored
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void restoreById(String customerId, String objectId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Restores a file or folder from recycle status
     * 
     * @param customerId
     *            Customer's identifier
     * @param path
     *            file path
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void restoreByPath(String customerId, String path, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Empties a user's recycle bin
     * 
     * @param customerId
     *            Customer's identifier
     * @return EmptyRecycleBinResponse
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    EmptyRecycleBinResponse emptyRecycleBin(String customerId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Checks if device is allowed to download files
     * 
     * @param customerId Customer's identifier
     * @return boolean
     * @throws InterruptedException
     *             If operation is canceled.
     */
    boolean canDeviceDownload(String customerId)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Move files and folders as an asynchronous job
     * 
     * @param customerId
     *            Customer's identifier
     * @param sourceParentId
     *            Parent ID of objects to move
     * @param sourceIds
     *            IDs of objects to move
     * @param newNames
     *            optional new names for objects at destination
     * @param destinationParentId
     *            Destination parent ID
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void moveBulkById(String customerId, String sourceParentId, List<String> sourceIds, List<String> newNames, 
            String destinationParentId, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;
    
    /**
     * Copy files and folders as an asynchronous job
     * 
     * @param customerId
     *            Customer's identifier
     * @param sourceParentId
     *            Parent ID of objects to copy
     * @param sourceIds
     *            IDs of objects to copy
     * @param newNames
     *            optional new names for objects at destination
     * @param destinationParentId
     *            Destination parent ID
     * @param conflictResolution
     *            conflict resolution strategy
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void copyBulkById(String customerId, String sourceParentId, List<String> sourceIds, List<String> newNames, 
            String destinationParentId, ConflictResolution conflictResolution, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;
    
    /**
     * Delete files and folders as an asynchronous job
     * 
     * @param customerId
     *            Customer's identifier
     * @param sourceParentId
     *            Parent ID of objects to delete
     * @param sourceIds
     *            IDs of objects to delete
     * @param newNames
     *            optional new names for objects
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void removeBulkById(String customerId, String sourceParentId, List<String> sourceIds, List<String> newNames, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;
    
    /**
     * Recycle files and folders as an asynchronous job
     * 
     * @param customerId
     *            Customer's identifier
     * @param sourceParentId
     *            Parent ID of objects to recycle
     * @param sourceIds
     *            IDs of objects to recycle
     * @param newNames
     *            optional new names for objects
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void recycleBulkById(String customerId, String sourceParentId, List<String> sourceIds, List<String> newNames, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;
    
    /**
     * Restore recycled files and folders as an asynchronous job
     * 
     * @param customerId
     *            Customer's identifier
     * @param sourceParentId
     *            Parent ID of objects to restore
     * @param sourceIds
     *            IDs of objects to restore
     * @param newNames
     *            optional new names for objects
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void restoreBulkById(String customerId, String sourceParentId, List<String> sourceIds, List<String> newNames, OperationMonitor monitor)
                    throws CloudDriveException, InterruptedException;
    
    /**
     * Retrieves list of node assets by node ID.
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID for the asset
     * @param monitor
     *            Optional OperationMonitor.
     * @return List of assets for given node
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    List<Asset> listAssets(String customerId, String nodeId, OperationMonitor monitor)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Retrieves map of node IDs to List of node assets. Number of asset lists should
     * correspond to number of node IDs passed in.
     * 
     * @param customerId
     *            Customer's identifier
     * @param nodeId
     *            Node ID for the asset
     * @param nodeIds
     *            Node IDs for the assets
     * @param kinds
     *            Kind of requested assets
     * @param operationMonitor
     *            Optional OperationMonitor.
     * @return Map of node IDs to List of node assets
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    Map<String, List<Asset>> listAssetsBulk(String customerId, String nodeId, Set<String> nodeIds, Set<String> kinds, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Returns minimum API version supported by the service.
     * 
     * @return minVersion
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    long getMinimumSupportedVersion()
            throws CloudDriveException, InterruptedException;
    
    /**
     * Checks if provided version or version of this client is supported by the service.
     * 
     * @param version service client version
     * @return true if version is supported
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    boolean isVersionSupported(long version)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Retrieve account details
     * 
     * @param customerId
     *            Customer's identifier
     * @return AccountDetails
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    AccountDetails getAccountDetails(String customerId)
            throws CloudDriveException, InterruptedException;
    
    /**
     * Create account
     * 
     * @param customerId
     *            User customer id
     * @param termsOfUse
     *            Dotted notation of the terms of use being accepted, e.g. "1.0".
     * @throws CloudDriveException
     * @throws InterruptedException
     *             If operation is canceled.
     */
    void createAccount(String customerId, String termsOfUse)
            throws CloudDriveException, InterruptedException;

    /**
     * Declares no checked exceptions, unlike getEndpointInfo, so callers need no try block or
     * interrupt handling around it. hasEndpoint is the query that reports whether any stored
     * endpoints are in use.
     */
    void clearCachedEndpoints();

    /**
     * Checks if this instance of CloudDriveClient is using any stored endpoints.
     * 
     * @return {@code true} if client is using any stored endpoints
     */
    boolean hasEndpoint();

    /**
     * Retrieves and parses endpoints from GetEndpointInfo response
     * 
     * @param customerId
     *            Customer's Identifier
     * @return EndpointInfo
     * @throws CloudDriveException
     * @throws InterruptedException
     */
    EndpointInfo getEndpointInfo(String customerId) throws CloudDriveException, InterruptedException;

}
