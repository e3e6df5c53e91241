package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpServiceInterface;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client implementation of the Cloud Drive API that maintains persistent device credentials.
 */
public class CloudDriveHttpClient extends CloudDriveHttpClientBase {

    private static final Logger logger = LoggerFactory.getLogger(CloudDriveHttpClient.class);

    private Credentials credentials;
    private AuthClient.AuthTokenObject authTokenObject;
    private HttpServiceInterface serviceInterface;

    /**
     * Constructor with device credentials and auth token.
     *
     * @param credentials  The credentials to use in constructing this client.
     * @param authTokenObject The auth token to use in constructing this client.
     */
    public CloudDriveHttpClient(Credentials credentials, AuthClient.AuthTokenObject authTokenObject) {
        this.credentials = credentials;
        this.authTokenObject = authTokenObject;
        // The log call reads the device type and id, so this constructor requires non-null
        // credentials and throws otherwise.
        logger.debug("In CloudDriveHttpClient(): device type: {}, device id: {}", credentials.getDeviceType(),
                credentials.getDeviceId());
        Configuration config = Configuration.getInstance();
        // Built now from the given credentials and token. Later setters do not rebuild it.
        serviceInterface = new HttpServiceInterface(credentials, authTokenObject, config);
    }


    /**
     * Checks if this client has been initialized with credentials yet.
     *
     * @return true if credentials have been set
     */
    public boolean hasCredentials() {
        return (credentials != null);
    }

    /**
     * Get this client's auth token, if one has been set.
     *
     * @return the auth token, or null if none has been set
     */
    public AuthClient.AuthTokenObject hasAuthTokenObject() {
        return authTokenObject;
    }

    /**
     * Get this client's credentials.
     *
     * @return the credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Set this client's credentials.
     *
     * @param credentials the new credentials for this client
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        logger.debug("In setCredentials(): device type: {}, device id: {}", credentials.getDeviceType(),
                credentials.getDeviceId());
    }

    /**
     * Get this client's auth token.
     *
     * @return the auth token
     */
    public AuthClient.AuthTokenObject getAuthTokenObject() {
        return authTokenObject;
    }

    /**
     * Set this client's auth token.
     *
     * @param authTokenObject the new auth token for this client
     */
    public void setAuthTokenObject(AuthClient.AuthTokenObject authTokenObject) {
        this.authTokenObject = authTokenObject;
    }
    
    /**
     * Clear this client's credentials, auth token, and service interface.
     * This method can be called prior to reusing this client instance with a new set of credentials.
     */
    public void clearAll() {
        clearCredentials();
        clearAuthTokenObject();
    }

    /**
     * Clear this client's credentials and service interface.
     * This method can be called prior to reusing this client instance with new credentials.
     */
    public void clearCredentials() {
        credentials = null;
        serviceInterface = null;
    }

    /**
     * Clear client's auth token and service interface.
     * This method can be called prior to client invocation to force refresh of auth token.
     */
    public void clearAuthTokenObject() {
        authTokenObject = null;
        serviceInterface = null;
    }

    /**
     * Get the block size that should be used by Cloud Drive stream files.
     *
     * @return the size of blocks to use in streaming operations
     */
    public static int getBlockSize() {
        // That is 32 KiB, or 32768 bytes.
        return 32*1024;
    }

    /**
     * Get the unique identifier for this client with respect to the Cloud Drive service.
     *
     * @return the device Id
     */
    public DeviceId getDeviceId() {
        // In case we call this before we have credentials,return an empty deviceId.
        if (credentials != null) {
            return new DeviceId(credentials.getDeviceType(), credentials.getDeviceId());
        }
        else {
            return new DeviceId(null, null);
        }
    }

    /**
     * Get the service interface currently being used for this client.
     *@return the service interface
     */
    protected HttpServiceInterface getServiceInterface() {
        // Rebuilt lazily after any clear. The current credentials and token are used even if they
        // are null.
        if (serviceInterface == null) {
            Configuration config = Configuration.getInstance();
            serviceInterface = new HttpServiceInterface(credentials, authTokenObject, config);
        }
        return serviceInterface;
    }

    /**
     * Get the result response from the Cloud Drive service for the given arguments.
     * 
     * @param args the arguments to send along with the request to the service
     * @return the response from the request to the service
     */
    public JSONObject getServiceResponse(Map<String, String> args) throws CloudDriveException {
        return getServiceInterface().getServiceResponse(args, HttpServiceInterface.Service.ADRIVE);
    }

    /**
     * Get the result response and the endpoint that was used from the Cloud Drive
     * service for the given arguments.
     * 
     * @param args the arguments to send along with the request to the service
     * @return the response from the request to the service
     */
    protected JSONObject getServiceResponseAndEndpoint(Map<String, String> args) throws CloudDriveException {
        return getServiceInterface().getServiceResponseAndEndpoint(args, HttpServiceInterface.Service.ADRIVE);
    }

    /**
     * Checks whether the current service interface has an endpoint.
     *
     * @return true if a service interface exists and has an endpoint
     */
    public boolean hasEndpoint() {
        // Never builds an interface. It reports false until a request has created one.
        return serviceInterface == null ? false : serviceInterface.hasEndpoint();
    }

}
