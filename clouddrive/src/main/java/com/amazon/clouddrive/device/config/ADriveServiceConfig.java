/*
 * Enumerates the configuration keys that service clients can set for the ADrive service. Each
 * constant wraps a property key string, and toString returns that string instead of the constant's
 * name, so a constant can be passed wherever the key text is expected.
 */
package com.amazon.clouddrive.device.config;

/**
 * A listing for ADriveService configuration options that service clients can specify
 */
public enum ADriveServiceConfig {
    /**
     * Keys are stored exactly as written, including the firsProxy prefix, so a lookup matches only
     * entries spelled the same way.
     */
    FIRSTPROXY_ENDPOINT                     ("ADriveService.firsProxy.endPoint"),
    FIRSTPROXY_ENDPOINT_ALPHA               ("ADriveService.firsProxy.endPoint.alpha"),
    FIRSTPROXY_ENDPOINT_BETA                ("ADriveService.firsProxy.endPoint.beta"),
    FIRSTPROXY_PORT                         ("ADriveService.firsProxy.port"),
    FIRSTPROXY_PATH                         ("ADriveService.firsProxy.path"),
    /**
     * Endpoint keys are split per stage (alpha, beta, gamma, prod), and PORT and HTTPS also have
     * stage-specific variants next to a general key.
     */
    ENDPOINT_ALPHA                          ("ADriveService.endPoint.alpha"),
    ENDPOINT_BETA                           ("ADriveService.endPoint.beta"),
    ENDPOINT_GAMMA                          ("ADriveService.endPoint.gamma"),
    ENDPOINT_PROD                           ("ADriveService.endPoint.prod"),
    PORT                                    ("ADriveService.port"),
    PORT_ALPHA                              ("ADriveService.port.alpha"),
    PORT_PROD                               ("ADriveService.port.prod"),
    HTTPS                                   ("ADriveService.https"),
    HTTPS_PROD                              ("ADriveService.https.prod"),
    PATH_DEVICE                             ("ADriveService.path.device"),
    PATH_DEVICE2                            ("ADriveService.path.device2"),
    PATH_SYNC                               ("ADriveService.path.sync"),
    MARKETPLACE_AT_SIGNUP                   ("ADriveService.marketplaceAtSignup"),
    MARKETPLACE_AS_URL                      ("ADriveService.marketplaceAsUrl"),
    /**
     * The only key here without the ADriveService prefix.
     */
    SIGN_REQUESTS                           ("signRequests");

    private final String val;

    private ADriveServiceConfig(String s) {
        val = s;
    }

    /**
     * For example, PORT.toString() gives ADriveService.port, not PORT.
     */
    @Override
    public String toString() {
        return val;
    }
}
