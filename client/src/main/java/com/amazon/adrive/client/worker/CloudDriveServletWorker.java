/*
 * Serves remote-control requests for a sync client by mapping each request's method name to an
 * action on the sync engine, the sync state model, the shared AuthorizationManager or a Cloud
 * Drive client built from the request's token and private key. process reads the method and
 * parameter map, dispatches to one private handler and turns that handler's return value or
 * exception into a ResponseObject. Handlers that start, stop, deregister or change the sync root
 * finish by returning the current sync state. The Cloud Drive clients live in the
 * AuthorizationManager singleton: startSync stores them, getStorage reuses the stored one, and
 * deregister clears them.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.http.CloudDriveHttpClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.ADriveServiceConfig;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccountAlreadyExistsException;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpServiceInterface;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;
import com.amazon.clouddrive.sync.client.http.CloudDriveSyncHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a request handler for managing remote control.
 * It can process JSON-RPC requests.
 */
public class CloudDriveServletWorker implements ServletWorker {

    /**
     * Client name passed with the account credentials.
     */
    private final static String CLIENT_NAME = "CloudSync/2.3/";

    /**
     * Keys looked up in the request's parameter map through name(), so each constant must match
     * the parameter name exactly, including case.
     */
    protected enum Paras {
        token, privateKey, deviceType, syncRoot, offset, count
    };

    private static final Logger logger = LoggerFactory.getLogger(CloudDriveServletWorker.class);

    /**
     * Shared with the rest of the program; its start, stop, unRegister and setSyncRoot are driven
     * by the sync-related handlers below.
     */
    final SyncEngine syncEngine;
    /**
     * Source of every sync state and sync error list returned to callers, and reset on shutdown
     * and deregister.
     */
    final AWingSyncStateModel syncStateModel;
    /**
     * Read only for marketplace settings: the marketplace id used to pick terms of use and the
     * marketplace URL used for links.
     */
    final Configuration config;

    public CloudDriveServletWorker(SyncEngine syncEngine, AWingSyncStateModel syncStateModel, Configuration config) {
        this.syncEngine = syncEngine;
        this.syncStateModel = syncStateModel;
        this.config = config;
    }

    /**
     * The dispatch is a chain of name comparisons, and a null method is rejected before the chain
     * because method.equals would otherwise throw. Handler exceptions become error codes:
     * IllegalArgumentException gives INVALID_REQUEST, CloudDriveException is wrapped in an Error,
     * and InterruptedException gives a generic Error. Other runtime exceptions are not caught here
     * and leave this method.
     */
    @Override
    public ResponseObject process(RequestObject request) {
        // Built with the request id so the caller can pair the response with its request,
        // whichever branch runs.
        ResponseObject retObj = new ResponseObject(request.getId());

        String method = request.getMethod();
        if (method == null) {
            retObj.setError(Error.METHOD_NOT_FOUND);
            return retObj;
        }

        Map<String, String> param = request.getParams();

        // Read once for every method, even those that ignore credentials; both stay null when the
        // request has no parameter map.
        String token = null;
        String key = null;
        if (param != null) {
            token = param.get(Paras.token.name());
            key = param.get(Paras.privateKey.name());
        }

        Object retContent = null;

        try {
            if (method.equals(Method.ping.name())) {
                retContent = ping();
            } else if (method.equals(Method.getAllLinks.name())) {
                retContent = getLinks(token, key);
            } else if (method.equals(Method.getCloudStorage.name())) {
                retContent = getStorage(token, key);
            } else if (method.equals(Method.hasAcceptedTermsOfUse.name())) {
                retContent = hasAcceptedTermsOfUse(token, key);
            } else if (method.equals(Method.acceptTermsOfUse.name())) {
                retContent = acceptTermsOfUse(token, key);
            } else if (method.equals(Method.setSyncRoot.name())) {
                String syncRoot = param != null ? param.get(Paras.syncRoot.name()) : null;
                retContent = setSyncRoot(syncRoot);
            } else if (method.equals(Method.startSync.name())) {
                String syncRoot = param != null ? param.get(Paras.syncRoot.name()) : null;
                retContent = startSync(token, key, syncRoot);
            } else if (method.equals(Method.stopSync.name())) {
                retContent = stopSync();
            } else if (method.equals(Method.deregisterSync.name())) {
                retContent = deregister();
            } else if (method.equals(Method.getSyncState.name())) {
                retContent = getSyncState();
            } else if (method.equals(Method.getSyncErrors.name())) {
                try {
                    // A missing parameter reaches parseInt as null, which throws
                    // NumberFormatException just as non-numeric text does. For example, offset
                    // "abc" or an absent count ends as INVALID_REQUEST through the rethrow below.
                    int offset = Integer.parseInt(param != null ? param.get(Paras.offset.name()) : null);
                    int count = Integer.parseInt(param != null ? param.get(Paras.count.name()) : null);
                    retContent = getSyncErrors(offset, count);
                } catch (NumberFormatException e) {
                    logger.error("Invalid arguments to getSyncErrors", e);
                    throw new IllegalArgumentException(e);
                }
            } else if (method.equals(Method.shutdown.name())) {
                // System.exit inside shutdown does not return, so no response is sent for this
                // method.
                shutdown();
            } else {
                // retContent is still null here, so the setResult call below also runs for unknown
                // methods and stores a null result.
                retObj.setError(Error.METHOD_NOT_FOUND);
            }

            retObj.setResult(retContent);
        } catch (IllegalArgumentException e) {
            logger.error("Some arguments are not set correctly", e);
            retObj.setError(Error.INVALID_REQUEST);
        } catch (CloudDriveException e) {
            logger.error("Exception when process {}", method, e);
            retObj.setError(new Error(e));
        } catch (InterruptedException e) {
            logger.error("Request has been Interrupted", e);
            // Restores the interrupt flag that was cleared when the exception was thrown, so code
            // further up the thread can still see the interruption.
            Thread.currentThread().interrupt();
            retObj.setError(new Error());
        }
        return retObj;
    }

    /**
     * Stops the engine and resets the state model before exiting with status 0, so the process
     * ends with syncing stopped.
     */
    private void shutdown() {
        stopSync();
        syncStateModel.reset();
        System.exit(0);
    }

    private String ping() {
        return "pong";
    }

    /**
     * Set the sync root directory. If this api is called repeatedly, the path passed in
     * will replace the original path.
     * 
     * @param syncRoot the new sync root directory
     * @return The sync state after the method is executed.
     */
    private SyncStateWrapper setSyncRoot(String syncRoot) {
        // isBlank covers null, empty and whitespace-only paths, and process turns the exception
        // into INVALID_REQUEST.
        if (StringUtils.isBlank(syncRoot)) {
            throw new IllegalArgumentException("syncRoot should not be empty.");
        }
        syncEngine.setSyncRoot(new File(syncRoot));
        return getSyncState();
    }

    /**
     * offset and count pass to the state model as parsed, and the model decides which errors fall
     * in that range.
     */
    private SyncErrorList getSyncErrors(int offset, int count) {
        return new SyncErrorList(syncStateModel.getSyncErrors(offset, count));
    }

    private SyncStateWrapper getSyncState() {
        return syncStateModel.getSyncState();
    }

    /**
     * Unregisters first and then resets the state model. Clearing both clients in the
     * AuthorizationManager makes the next getStorage build a new client from its own token and key
     * rather than reuse the old account's.
     */
    private SyncStateWrapper deregister() {
        syncEngine.unRegister();
        syncStateModel.reset();
        
        // reset Auth related objects
        AuthorizationManager authManager = AuthorizationManager.getInstance();
        authManager.setCloudDriveClient(null);
        authManager.setCloudDriveSyncClient(null);
        
        return getSyncState();
    }

    private SyncStateWrapper stopSync() {
        syncEngine.stop();
        return getSyncState();
    }

    /**
     * Check the parameters and https credential, then try to start sync.
     * @param token https token
     * @param key https private key
     * @param syncRoot sync root where we start the sync.
     * @returns current sync state
     * @throws CloudDriveException, InterruptedException
     */
    private SyncStateWrapper startSync(String token, String key, String syncRoot) throws CloudDriveException, 
            InterruptedException {
        // Checked before any client is built, because getCloudDriveClient only asserts these
        // values and those asserts do not run unless assertions are enabled.
        if (StringUtils.isBlank(token) || StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Token and key should not be empty or null.");
        }

        CloudDriveClient cloudDriveClient = getCloudDriveClient(token, key);
        CloudDriveSyncClient cloudDriveSyncClient = getCloudDriveSyncClient(token, key);
        // Either client is null when its endpoint cannot be found. The process then exits with
        // status 3 instead of returning an error response.
        if (cloudDriveClient == null || cloudDriveSyncClient == null) {
            logger.error("Can not initialize the Cloud Drive DeviceClient and SyncClient");
            System.exit(3);
        }

        // Initialize the Authorization manager
        AuthorizationManager authManager = AuthorizationManager.getInstance();
        authManager.setCloudDriveClient(cloudDriveClient);
        authManager.setCloudDriveSyncClient(cloudDriveSyncClient);

        // A blank syncRoot keeps whatever root the engine already has; a non-blank one replaces it
        // before start.
        if (!StringUtils.isBlank(syncRoot)) {
            syncEngine.setSyncRoot(new File(syncRoot));
        }

        try {
            syncEngine.start();
        } catch (SyncFatalException e) {
            logger.error("Can not start sync engine. Exit AWing and assume client will restart awing", e);
            // Exits with status 2, separate from the client-setup failure above, so whatever
            // started the process can tell the two apart.
            System.exit(2);
        }
        
        return getSyncState();
    }

    /**
     * Account creation is attempted with the latest terms version first. If the account already
     * exists, the terms are accepted on it instead, so one call covers both new and existing
     * accounts. Other CloudDriveExceptions are logged and rethrown, and process turns them into
     * error responses.
     */
    private TermsOfUseAcceptance acceptTermsOfUse(String token, String key) throws CloudDriveException, 
            InterruptedException {
        if (StringUtils.isBlank(token) || StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Token and key should not be empty or null.");
        }

        CloudDriveClient cloudDriveClient = getConnectedClient(token, key);
        String latestTermsOfUse = getLatestTermsOfUseVersion(cloudDriveClient);

        try {
            cloudDriveClient.createAccount("", latestTermsOfUse);
        } catch (AccountAlreadyExistsException e) {
            cloudDriveClient.acceptTermsOfUse("", latestTermsOfUse);
        } catch (CloudDriveException e) {
            logger.error("Can not accept TOU", e);
            throw e;
        }

        return new TermsOfUseAcceptance(true);
    }

    /**
     * Returns false at once when the account is not found. Otherwise it is true only when the
     * accepted version equals the latest version for the configured marketplace. A lookup failure,
     * or no terms for that marketplace, ends as a CloudDriveException.
     */
    private TermsOfUseAcceptance hasAcceptedTermsOfUse(String token, String key) throws CloudDriveException, 
            InterruptedException {
        if (StringUtils.isBlank(token) || StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Token and key should not be empty or null.");
        }
        CloudDriveClient cloudDriveClient = getConnectedClient(token, key);

        // Compare the accepted version with the latest ToU.
        String acceptedVersion = "null";
        try {
            acceptedVersion = cloudDriveClient.getAcceptedTermsOfUse("", new SimpleMonitor());
        } catch (AccountNotFoundException e) {
            return new TermsOfUseAcceptance(false);
        } catch (CloudDriveException e) {
            logger.error("Can not check the acceptance of the TOU", e);
            throw e;
        }
        String latestVersion = getLatestTermsOfUseVersion(cloudDriveClient);
        return new TermsOfUseAcceptance(latestVersion.equals(acceptedVersion));
    }

    /**
     * Keeps only the entries whose marketplace id equals the configured id, then keeps the largest
     * version by compareTo. For example, matching versions v1, v3 and v2 give v3 as the running
     * maximum after the second entry, and v2 does not replace it. With no matching entry it throws
     * rather than return an empty result.
     */
    private String getLatestTermsOfUseVersion(CloudDriveClient cloudDriveClient) throws CloudDriveException, 
            InterruptedException  {
        assert cloudDriveClient != null;

        String marketId = config.getString(ADriveServiceConfig.MARKETPLACE_AT_SIGNUP.toString());
        List<TermsOfUse> tosList = cloudDriveClient.getTermsOfUse("");
        List<TermsOfUse> marketplaceTosList = new LinkedList<TermsOfUse>();
        for(TermsOfUse tos : tosList) {
            if (tos.getMarketplaceId().equals(marketId)) {
                marketplaceTosList.add(tos);
            }
        }
        if (marketplaceTosList.isEmpty()) {
            throw new CloudDriveException("No terms of use for marketplace " + marketId);
        }
        TermsOfUse latestTos = marketplaceTosList.get(0);
        for(TermsOfUse tos: marketplaceTosList) {
            if (tos.getVersion().compareTo(latestTos.getVersion()) > 0) {
                latestTos = tos;
            }
        }
        return latestTos.getVersion();
    }

    /**
     * Token and key must be present even when the cached client is used and the pair is never
     * read. Only when the manager holds no client is one built and stored, so later calls reuse it
     * until deregister clears it.
     */
    private CustomerInformation getStorage(String token, String key) throws CloudDriveException, InterruptedException {
        if (StringUtils.isBlank(token) || StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Token and key should not be empty or null.");
        }  
        AuthorizationManager authManager = AuthorizationManager.getInstance();
        CloudDriveClient client = authManager.getCloudDriveClient();
        if (client == null) {
            client = getConnectedClient(token, key);
            authManager.setCloudDriveClient(client);
        }

        return client.getUserStorage("", new SimpleMonitor());
    }

    /** Builds the link set from the configured marketplace URL, falling back to the default one.
     */
    private AllLinks getLinks(String token, String key) throws CloudDriveException, InterruptedException {
        // The default host and isDefault true are kept unless both credentials are present and the
        // configuration holds a marketplace URL.
        boolean isDefault = true;
        String marketURL = "www.amazon.com";
        if (!StringUtils.isBlank(token) && !StringUtils.isBlank(key)) {
            getCloudDriveClient(token, key);
            String configMarketURL = config.getValue(ADriveServiceConfig.MARKETPLACE_AS_URL.toString());
            if (configMarketURL != null) {
                isDefault = false;
                marketURL = configMarketURL;
            }
        }

        // Each link is the https scheme, the chosen host and a fixed path, so all eight keys share
        // one host.
        Map<String, String> linksMap = new HashMap<String, String>();
        linksMap.put("TermsOfUse", new StringBuilder("https://").append(marketURL).append("/gp/drive/tou").toString());
        linksMap.put("ThirdPartyLicenses", new StringBuilder("https://").append(marketURL).append("/gp/drive/attribution").toString());
        linksMap.put("Help",  new StringBuilder("https://").append(marketURL).append("/clouddrive/help").toString());
        linksMap.put("Feedback", new StringBuilder("https://").append(marketURL).append("/clouddrive/feedback").toString());
        linksMap.put("CloudDriveWebPage", new StringBuilder("https://").append(marketURL).append("/clouddrive").toString());
        linksMap.put("Manage", new StringBuilder("https://").append(marketURL).append("/clouddrive/manage").toString());
        linksMap.put("DeletedItems", new StringBuilder("https://").append(marketURL).append("/clouddrive?sf=1&cdpath=DeletedItems").toString());
        linksMap.put("Faq", new StringBuilder("https://").append(marketURL).append("/help/clouddrive/errors").toString());

        return new AllLinks(isDefault, linksMap);
    }

    /**
     * Returns null instead of throwing when the service interface reports no endpoint, and leaves
     * the null check to the caller. The credentials carry only the client name, so the token and
     * key are the only account-specific input.
     */
    private CloudDriveSyncClient getCloudDriveSyncClient(String token, String key) {
        assert !StringUtils.isBlank(token) : "Token should not be null";
        assert !StringUtils.isBlank(key) : "Key should not be empty";
        CloudDriveSyncHttpClient client = null;
        AuthClient.AuthTokenObject authTokenObject = new AuthClient.AuthTokenObject(token, key);
        Credentials cred = new AccountCredentials("","","","","",CLIENT_NAME);
        HttpServiceInterface httpServiceInterface = new HttpServiceInterface(cred, authTokenObject);
        if (httpServiceInterface.hasEndpoint()) {
            client = new CloudDriveSyncHttpClient(httpServiceInterface);
        }
        return client;
    }

    /**
     * The account's client, or a CloudDriveException when the client can't find its endpoint.
     */
    private CloudDriveClient getConnectedClient(String token, String key) throws CloudDriveException {
        CloudDriveClient cloudDriveClient = getCloudDriveClient(token, key);
        if (cloudDriveClient == null) {
            throw new CloudDriveException("Can not initialize the Cloud Drive DeviceClient");
        }
        return cloudDriveClient;
    }

    /**
     * Builds a new client on every call without caching. A null return means no endpoint was
     * found, and callers either exit (startSync) or throw (getConnectedClient).
     */
    private CloudDriveClient getCloudDriveClient(String token, String key) {
        assert !StringUtils.isBlank(token) : "Token should not be null";
        assert !StringUtils.isBlank(key) : "Key should not be empty";

        Credentials cred = new AccountCredentials("","","","","",CLIENT_NAME);
        CloudDriveClient cloudDriveClient = new CloudDriveHttpClient(cred, 
                new AuthClient.AuthTokenObject(token, key));
        if (!cloudDriveClient.hasEndpoint()) {
            cloudDriveClient = null;
        }
        return cloudDriveClient;
    }

    /**
     * Result of both terms-of-use handlers; hasAcceptedTermsOfUse can return false, while
     * acceptTermsOfUse always returns true.
     */
    protected static class TermsOfUseAcceptance {
        private boolean accepted = false;

        public TermsOfUseAcceptance(boolean accepted) {
            this.accepted = accepted;
        }

        public boolean isAccepted() {
            return accepted;
        }
    }

    /**
     * Result of getLinks, pairing the link map with whether the default host was used.
     */
    protected static class AllLinks {
        private final boolean isDefault;
        Map<String, String> links;

        AllLinks(boolean isDefault, Map<String, String> links) {
            this.isDefault = isDefault;
            this.links = links;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public Map<String, String> getLinks() {
            return links;
        }
    }

    /**
     * Wraps the state model's error page as the result content of getSyncErrors.
     */
    private class SyncErrorList {
        private final List<SyncError> errorList;

        public SyncErrorList(List<SyncError> errorList) {
            this.errorList = errorList;
        }

        public List<SyncError> getErrorList() {
            return errorList;
        }
    }
}
