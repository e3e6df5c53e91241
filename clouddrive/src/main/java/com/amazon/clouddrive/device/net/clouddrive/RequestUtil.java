package com.amazon.clouddrive.device.net.clouddrive;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link HttpRequestBuilder}s for the Amazon device API.
 */
public class RequestUtil {

    private static final Logger logger = LoggerFactory.getLogger(RequestUtil.class);

    /** The host to send requests to e.g. www.amazon.com */
    private String host;

    /** The port to send requests to e.g. 80 */
    private int port;

    /** The path of requests e.g. /RegisterDevice */
    private String path;

    /** Indicates whether or not https is used for requests */
    private boolean useHttps;

    /** Indicates whether or not requests will be signed */
    private boolean signRequests;

    /** The requested user agent string. */
    private final String userAgent;

    /**
     * Creates a request util based on the provided {@code config}. If
     * {@code signRequests} is false the configured ADriveService.path.device2 is
     * used as the path for all requests, otherwise ADriveService.path.device is used.
     * The user agent is left empty.
     * @param config the config object used for values for path, host, port,
     *            https and signRequests
     */
    @Deprecated
    public RequestUtil(Configuration config) {
        // The same signRequests key and default are read again below, so the chosen path always
        // matches whether requests get signed.
        this.path = config.getBoolean("signRequests", false) ? config.getString("ADriveService.path.device")
                : config.getString("ADriveService.path.device2");
        this.host = config.getString("ADriveService.endPoint");
        this.port = config.getInteger("ADriveService.port", 80);
        this.useHttps = config.getBoolean("ADriveService.https", false);
        this.signRequests = config.getBoolean("signRequests", false);
        // An empty user agent means createAwsRequest sends no User-Agent header.
        this.userAgent = "";

        logger.debug("Constructed RequestUtil with endPoint:" + host
                   + " path:" + path
                   + " port:" + port
                   + " useHttps:" + useHttps
                   + " signRequests:" + signRequests);
    }

    /**
     * Creates a request util with the provided values.
     * @param host the host to send requests to
     * @param port the port to send requests to
     * @param path the path of requests
     * @param useHttps whether or not https is used for requests
     * @param signRequests whether or not requests will be signed
     * @param userAgent the user agent string
     */
    public RequestUtil(String host, int port, String path, boolean useHttps, boolean signRequests, String userAgent) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.useHttps = useHttps;
        this.signRequests = signRequests;
        this.userAgent = userAgent;

        logger.debug("Constructing RequestUtil with:" + host
                   + " path:" + path
                   + " port:" + port
                   + " useHttps:" + useHttps
                   + " signRequests:" + signRequests);
    }

    /**
     * Creates an ADRIVE request builder and, if signing is enabled, signs the request with
     * {@code credentials}, {@code deviceToken}, and {@code privateKey}.
     * @param arguments the request arguments
     * @param credentials the {@code Credentials} to sign the request with
     * @param deviceToken the device token
     * @param privateKey the device's private key, base64 PKCS#8 RSA
     * @return a builder for an ADRIVE request
     * @throws CloudDriveException
     */
    public HttpRequestBuilder createAwsRequest(Map<String, String> arguments,
            Credentials credentials, String deviceToken, String privateKey) throws CloudDriveException {

        // A new header map is built on every call. The caller's arguments map is changed, though:
        // it gains a ContentType entry, so it must be mutable.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
        // userAgent must not be null here. Only a non-empty value adds the header.
        if (!userAgent.isEmpty()) {
            headers.put("User-Agent", userAgent);
        }

        // Responses are requested in JSON format.
        arguments.put("ContentType", "JSON");

        HttpRequestBuilder requestBuilder = createBaseRequest()
                .setHeaders(headers)
                .setMethod(HttpRequestBuilder.POST_METHOD)
                .setUseHttps(useHttps)
                .setBody(HttpRequestBuilder.mapToQueryArguments(arguments));

        // Signing runs last, after the headers, method and body (including ContentType) are
        // already on the builder. When signing is off, credentials, deviceToken and privateKey
        // are unused.
        if (signRequests) {
            RequestSigner.signRequest(credentials, requestBuilder, deviceToken, privateKey);
        }

        return requestBuilder;
    }

    /**
     * @return a base {@link HttpRequestBuilder} which sends requests to the configured
     *   host, port, and path.
     */
    protected HttpRequestBuilder createBaseRequest() {
        // A new builder is made for each request from the current host, port and path. Subclasses
        // can override this to change the target.
        return new HttpRequestBuilder(host, port, path);
    }
}
