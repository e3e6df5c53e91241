/*
 * Sends JSON requests to two remote services, one called ADrive and one called Sync, and turns any
 * "Error" object in a reply into a typed CloudDriveException. Before the first call, initEndpoints
 * asks a configured endpoint service for the real endpoints and the marketplace values, builds one
 * RequestUtil per service, and caches them until clearCachedEndpoints drops them. Every request is
 * built from the current Credentials plus the device token and private key of the AuthTokenObject,
 * so both must be set before any call. endpointMutex guards the two cached RequestUtil fields.
 */
package com.amazon.clouddrive.device.net;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.config.ADriveServiceConfig;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.AccountAlreadyExistsException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.DownloadLimitationBreachException;
import com.amazon.clouddrive.device.exception.InvalidParameterException;
import com.amazon.clouddrive.device.exception.InvalidTokenException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;
import com.amazon.clouddrive.device.exception.ObjectLimitException;
import com.amazon.clouddrive.device.exception.RenameLimitExceededException;
import com.amazon.clouddrive.device.exception.StorageLimitException;
import com.amazon.clouddrive.device.exception.SystemException;
import com.amazon.clouddrive.device.net.clouddrive.RequestUtil;
import com.amazon.clouddrive.device.sync.SyncException;
import com.amazon.clouddrive.device.sync.SyncItemModifiedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServiceInterface {
    public static final String ENDPOINTARG_OPERATION = "Operation";
    public static final String ENDPOINTARG_CUSTOMERID = "customerId";

    private static final String USER_AGENT_VERSION =  "1.0";

    private static final Logger logger = LoggerFactory.getLogger(HttpServiceInterface.class);

    private Credentials credentials;

    private AuthClient.AuthTokenObject authTokenObject;

    private Configuration config;

    /**
     * Cached request builder for ADrive; non-null means the endpoints are resolved, and
     * initEndpoints checks this field alone to skip fetching.
     */
    private RequestUtil requestUtilADriveService;

    /**
     * Cached request builder for Sync; it stays null when the endpoint reply has no
     * adriveSyncServiceDevice entry, even though ADrive is set.
     */
    private RequestUtil requestUtilSyncService;

    /**
     * Lock for reading, setting and clearing the two RequestUtil fields, so a caller never picks
     * one up while initEndpoints or clearCachedEndpoints is changing them.
     */
    private final Object endpointMutex = new Object();

    public HttpServiceInterface(Credentials credentials, AuthClient.AuthTokenObject authTokenObject) {
        this(credentials, authTokenObject, Configuration.getInstance());
    }

    /**
     * Tries to resolve endpoints at once with an empty customer id; on CloudDriveException it
     * leaves both builders null and only logs, so callers should check hasEndpoint.
     */
    public HttpServiceInterface(Credentials credentials, AuthClient.AuthTokenObject authTokenObject, Configuration config) {
        this.credentials = credentials;
        this.authTokenObject = authTokenObject;
        logger.debug("In HttpServiceInterface(): device type: {}, device id: {}", credentials.getDeviceType(), credentials.getDeviceId());
        this.config = config;
        try {
            initEndpoints("", true);
        } catch (CloudDriveException e) {
            requestUtilADriveService = null;
            requestUtilSyncService = null;
            logger.error("Couldn't init endpoints from config", e);
        }
        // Runs after initEndpoints, so an Error in the constructor's endpoint call finds the map
        // still empty and becomes a plain CloudDriveException.
        initExceptionMap(exceptionMapper);
    }

    /**
     * True only when both builders are set, which needs a resolved endpoint reply that also holds
     * a Sync entry.
     */
    public boolean hasEndpoint() {
        return (requestUtilADriveService != null) && (requestUtilSyncService != null);
    }

    public boolean hasCredentials() {
        return credentials != null;
    }

    /**
     * Returns the token object itself rather than a boolean; null means none is set or it was
     * cleared.
     */
    public AuthClient.AuthTokenObject hasAuthTokenObject() {
        return authTokenObject;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        logger.debug("In setCredentials(): device type: {}, device id: {}", credentials.getDeviceType(), credentials.getDeviceId());
    }

    public AuthClient.AuthTokenObject getAuthTokenObject() {
        return authTokenObject;
    }

    public void setAuthTokenObject(AuthClient.AuthTokenObject authTokenObject) {
        this.authTokenObject = authTokenObject;
    }

    public void clearAll() {
        clearCredentials();
        clearAuthTokenObject();
    }
    
    public void clearCredentials() {
        credentials = null;
    }

    public void clearAuthTokenObject() {
        authTokenObject = null;
    }

    /**
     * With no credentials this returns a DeviceId whose type and id are both null, never null
     * itself.
     */
    public DeviceId getDeviceId() {
        if (credentials != null) {
            return new DeviceId(credentials.getDeviceType(), credentials.getDeviceId());
        }
        return new DeviceId(null, null);
    }

    /**
     * Resolves endpoints first using the customerId from bodyArgs; if they are already cached,
     * initEndpoints returns at once and the id is not used.
     */
    public JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs, Service serviceToCall) throws CloudDriveException {
        initEndpoints(bodyArgs.get(ENDPOINTARG_CUSTOMERID), true);
        return getServiceResponse(bodyArgs, serviceToCall);
    }

    public JSONObject getServiceResponse(Map<String, String> bodyArgs, Service serviceToCall) throws CloudDriveException {
        RequestUtil requestUtil;
        // ADRIVE picks the ADrive builder, and every other value (only SYNC) picks the Sync
        // builder.
        synchronized (endpointMutex) {
            requestUtil = (serviceToCall).equals(Service.ADRIVE) ? requestUtilADriveService : requestUtilSyncService;
        }
        return getServiceResponse(bodyArgs, requestUtil);
    }

    /**
     * The request is built with the current credentials and the token's device token and private
     * key, executed, and the JSON body is checked for a top-level "Error" object. If it has one,
     * getException maps it and the result is thrown, not returned. A JSONException while reading
     * the error is wrapped in CloudDriveException.
     */
    private JSONObject getServiceResponse(Map<String, String> bodyArgs, RequestUtil requestUtil) throws CloudDriveException {
        HttpRequestBuilder builder = requestUtil.createAwsRequest(bodyArgs, credentials, authTokenObject.mDeviceToken, authTokenObject.mPrivateKey);
        JsonHttpClient client = new JsonHttpClient();
        client.execute(builder);
        JSONObject result = client.getResult();
        logger.debug("Service response string: {}", result.toString());
        try {
            if (result.has("Error")) {
                throw getException(result.getJSONObject("Error"));
            } else {
                return result;
            }
        } catch (JSONException e) {
            throw new CloudDriveException(e);
        }
    }

    /**
     * Resolves endpoints once and caches them; the whole fetch runs while holding endpointMutex,
     * so other threads wait for the network call. If callEndpointService is false or mode is
     * "alpha", nothing is set and the builders stay null. signRequests chooses both the config
     * path key (path.device or path.device2) and, later, which returned endpoint is used.
     */
    protected void initEndpoints(String customerId, boolean callEndpointService) throws CloudDriveException {
        synchronized (endpointMutex) {
            // Already resolved, so nothing is fetched again until clearCachedEndpoints clears this
            // field.
            if (requestUtilADriveService != null) {
                return;
            }
    
            String mode = config.getMode();
            boolean signRequests = config.getBoolean("signRequests", false);
            boolean useHttps = config.getBoolean("ADriveService.https", false);
            String host = config.getString("ADriveService.endPoint");  
            int port = config.getInteger("ADriveService.port", 80);

            String path = null;
            if (signRequests) {
                path = config.getString("ADriveService.path.device");
            } else {
                path = config.getString("ADriveService.path.device2");
            }
    
            if (callEndpointService && !"alpha".equals(mode)) {
                String osName = System.getProperty("os.name");
                // For a base name Foo on Linux this gives "Foo (Linux)/1.0", which the filter
                // below reduces to "FooLinux/1.0".
                String userAgent = String.format("%s (%s)/%s", credentials.getDeviceBaseName(), osName, USER_AGENT_VERSION);
                // keep only word characters, dots and slashes
                userAgent = userAgent.replaceAll("[^\\w\\./]*", "");
    
                Map<String, String> endpointBodyArgs = new HashMap<String, String>();
                endpointBodyArgs.put(ENDPOINTARG_CUSTOMERID, customerId);
                endpointBodyArgs.put(ENDPOINTARG_OPERATION, "getEndpointsExternal");
                // A one-off builder aimed at the configured host, port and path, used only for the
                // getEndpointsExternal call.
                RequestUtil externalRequestUtil = new RequestUtil(host, port, path, useHttps, signRequests, userAgent);
                JSONObject response = getServiceResponse(endpointBodyArgs, externalRequestUtil);
                // Expects the reply nested as getEndpointsExternalResponse, then
                // getEndpointsExternalResult.
                JSONObject endResult = getResultFromResponse(response, "getEndpointsExternal");
                try {
                    String marketplace = endResult.getString("marketplaceAsUrl");
                    String marketplaceId = endResult.getString("marketplaceAtSignup");
                    // Stores both marketplace values in the shared Configuration, where other code
                    // can read them.
                    config.setString(ADriveServiceConfig.MARKETPLACE_AS_URL.toString(), marketplace);
                    config.setString(ADriveServiceConfig.MARKETPLACE_AT_SIGNUP.toString(), marketplaceId);

                    Endpoint signEndpoint = null;
                    // getString throws JSONException when the key is missing, so
                    // adriveServiceDevice is required, and its absence surfaces as
                    // CloudDriveException.
                    if (endResult.getString("adriveServiceDevice") != null) {
                        signEndpoint = new Endpoint(endResult.getString("adriveServiceDevice"), marketplace);
                    }
                    Endpoint nonSignEndpoint = null;
                    // optString with a null default makes adriveServiceDevice2 optional; when it
                    // is missing, nonSignEndpoint stays null.
                    if (endResult.optString("adriveServiceDevice2", null) != null) {
                        nonSignEndpoint = new Endpoint(endResult.getString("adriveServiceDevice2"), marketplace);
                    }

                    // Signed requests always use adriveServiceDevice. Unsigned requests prefer
                    // adriveServiceDevice2 and fall back to adriveServiceDevice with an error log.
                    final Endpoint endpointToUse;
                    if (signRequests) {
                        endpointToUse = signEndpoint;
                    } else if (nonSignEndpoint != null) {
                        endpointToUse = nonSignEndpoint;
                    } else {
                        endpointToUse = signEndpoint;
                        logger.error("Couldn't find the endpoint to use (not signing requests), defaulting to normal endpoint.");
                    }

                    // Host, port, path and scheme come from the parsed endpoint, while the signing
                    // flag and user agent come from config and the local OS.
                    requestUtilADriveService = new RequestUtil(endpointToUse.getHost(), endpointToUse.getPort(), endpointToUse.getPath(), endpointToUse.isSecure(), signRequests, userAgent);

                    // The Sync builder is created only when this key exists; otherwise hasEndpoint
                    // stays false.
                    if (endResult.optString("adriveSyncServiceDevice", null) != null) {
                        Endpoint syncEndpoint = new Endpoint(endResult.getString("adriveSyncServiceDevice"), marketplace);
                        requestUtilSyncService = new RequestUtil(syncEndpoint.getHost(), syncEndpoint.getPort(), syncEndpoint.getPath(), syncEndpoint.isSecure(), signRequests, userAgent);
                    }
                } catch (JSONException e) {
                    throw new CloudDriveException("error calling endpoint service", e);
                }
            }
        }
    }

	/**
	 * Filled by initExceptionMap with error Code strings as keys and exception classes as values.
	 */
	Map<String, Class<? extends CloudDriveException>> exceptionMapper = new HashMap<String, Class<? extends CloudDriveException>>();

	/**
	 * Reads the required Code and Message strings; a missing one throws JSONException. The class
	 * mapped to Code is built through its one-String constructor. For example, Code "AccessDenied"
	 * with Message "m" gives AccessDeniedException("m"), while an unmapped Code "Foo" gives
	 * CloudDriveException("Foo: m").
	 */
	public CloudDriveException getException(final JSONObject errorObject) throws JSONException {
        String code = errorObject.getString("Code");
        String message = errorObject.getString("Message");

        logger.info("Code: " + code + ", Message: " + message);

        Class<? extends CloudDriveException> exceptionClass = exceptionMapper.get(code);
        if (exceptionClass != null) {
        	try {
	        	// Needs a public constructor that takes one String; any reflective failure is
	        	// logged and falls through to the generic exception below.
	        	Constructor<? extends CloudDriveException> constructor = exceptionClass.getConstructor(String.class);
				return constructor.newInstance(message);
        	} catch (InstantiationException e) {
				logger.error("Exception in constructing code:" + code + " classType:" + exceptionClass, e);
			} catch (IllegalAccessException e) {
				logger.error("Exception in constructing code:" + code + " classType:" + exceptionClass, e);
			} catch (InvocationTargetException e) {
				logger.error("Exception in constructing code:" + code + " classType:" + exceptionClass, e);
			} catch (NoSuchMethodException e) {
				// Only logs whether a no-argument constructor exists; the mapped class is not
				// built in this branch.
				try {
					exceptionClass.getConstructor();
				} catch (SecurityException e1) {
					logger.error("Exception in constructing code:" + code + " classType:" + exceptionClass, e);
				} catch (NoSuchMethodException e1) {
					logger.error("No default constructor for code:" + code + " classType:" + exceptionClass);
				}
			}
        }

        // Reached for unmapped codes and after any reflective failure, with the code kept in the
        // message.
        return new CloudDriveException(code + ": " + message);
    }

	/**
	 * Keys must equal the Code strings the service sends; mostly these match the class name, but
	 * "AccessDenied" does not.
	 */
	protected void initExceptionMap(Map<String, Class<? extends CloudDriveException>> map) {
    	map.put("ObjectAlreadyExistsException", ObjectAlreadyExistsException.class);
    	map.put("AccountNotFoundException", AccountNotFoundException.class);
    	map.put("AccountAlreadyExistsException", AccountAlreadyExistsException.class);
    	map.put("InvalidTokenException", InvalidTokenException.class);
    	map.put("MetadataNotFoundException", MetadataNotFoundException.class);
    	map.put("InvalidParameterException", InvalidParameterException.class);
    	map.put("DownloadLimitationBreachException", DownloadLimitationBreachException.class);
    	map.put("AccessDenied", AccessDeniedException.class);
    	map.put("SystemException", SystemException.class);
    	map.put("StorageLimitException", StorageLimitException.class);
    	map.put("ObjectLimitException", ObjectLimitException.class);
    	map.put("AccountLockedException", AccountLockedException.class);
    	map.put("RenameLimitExceededException", RenameLimitExceededException.class);
    	map.put("SyncItemModifiedException", SyncItemModifiedException.class);
    	map.put("SyncException", SyncException.class);
    }

    /**
     * Selects which cached builder getServiceResponse uses.
     */
    public enum Service {
        ADRIVE,
        SYNC
    }

    /**
     * Parses an endpoint string that may lack a scheme or a port into its parts, keeping the
     * marketplace alongside.
     */
    public static class Endpoint {
        private String protocol;
        private String host;
        private String path;
        private int port;
        private URL url;
        private String marketplace;

        /**
         * Groups: 1 is an optional http or https, 2 is the host up to the first slash or colon, 3
         * is the optional text after a colon up to a slash, and 4 is the rest as the path. For
         * example, "svc:8443/a" gives host svc, port 8443 and path "/a".
         */
        static final Pattern URL_PATTERN = Pattern.compile("^(https?)?(?:://)?([^/:]+)(?::([^/]*))?(.*)$");

        public Endpoint(String partialUrl, String marketplace) {
            try {
                this.marketplace = marketplace;
                Matcher matcher = URL_PATTERN.matcher(partialUrl);
                if (matcher.matches()) {
                    protocol = matcher.group(1);
                    // No scheme means https, so "svc/a" becomes https on port 443 with path "/a".
                    if (protocol == null) {
                        protocol = "https";
                    }
                    host = matcher.group(2);
                    String port = matcher.group(3);
                    // The pattern allows only http, https or none (already set to https), so a
                    // missing port always gets 80 or 443.
                    if (port == null) {
                        if ("http".equals(protocol)) {
                            this.port = 80;
                        } else if ("https".equals(protocol)) {
                            this.port = 443;
                        }
                    } else {
                        // A port that is not numeric, or that is empty as in "svc:/a", throws
                        // NumberFormatException, which the catch below turns into
                        // IllegalArgumentException.
                        this.port = new Integer(port);
                    }
                    path = matcher.group(4);
                }

                // If the pattern did not match, the fields are still null here. Whatever the URL
                // constructor throws for that, like any other exception in this block, becomes
                // IllegalArgumentException.
                url = new URL(protocol, host, this.port, path);
            } catch (Exception e) {
                throw new IllegalArgumentException("Couldn't parse partial url (" + partialUrl + ")", e);
            }
        }

        /**
         * True for an explicit https scheme and for strings with no scheme, since those default to
         * https.
         */
        public boolean isSecure() {
            return "https".equals(protocol);
        }

        @Override
		public String toString() {
        	return ToStringBuilder.reflectionToString(this);
        }

        /**
         * Returns the URL built in the constructor; nothing is parsed here.
         */
        public URL asUrl() throws MalformedURLException {
            return url;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getPath() {
            return path;
        }

        public String getMarketplace() {
            return marketplace;
        }
    }

    /**
     * After this, the next initEndpoints call fetches the endpoints again, and hasEndpoint is
     * false until then.
     */
    public void clearCachedEndpoints() {
        synchronized (endpointMutex) {
            requestUtilADriveService = null;
            requestUtilSyncService = null;
        }
    }

    /**
     * Unwraps the reply of a named operation, for example methodName "op" reads
     * response.opResponse.opResult. A missing level becomes CloudDriveException.
     */
    protected JSONObject getResultFromResponse(JSONObject response, String methodName) throws CloudDriveException {
        try {
            JSONObject bodyObj = response.getJSONObject(methodName + "Response");
            return bodyObj.getJSONObject(methodName + "Result");
        } catch (JSONException e) {
            throw new CloudDriveException(e);
        }
    }
}
