package com.amazon.clouddrive.device.client;

import java.util.Map;

/**
 * A request the service prepared for the client to send, such as the form post that uploads
 * file content.
 */
public class HttpRequest {
    private final String resourcePath;
    private final Map<String, String> parameters;
    private final Map<String, String> headers;
    private final String methodName;
    private final String endpoint;

    public HttpRequest(String resourcePath, Map<String, String> parameters, Map<String, String> headers,
            String methodName, String endpoint) {
        this.resourcePath = resourcePath;
        this.parameters = parameters;
        this.headers = headers;
        this.methodName = methodName;
        this.endpoint = endpoint;
    }

    /**
     * @return the form fields to send with the request
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * @return the full URL to send the request to
     */
    public String getEndpoint() {
        return endpoint;
    }
}
