package com.amazon.clouddrive.device.account.auth;

/**
 * Holds what a device authenticates its requests with.
 */
public class AuthClient {

    /**
     * The device token that names the account, and the device's private key (base64 PKCS#8 RSA)
     * that signs each request.
     */
    public static class AuthTokenObject {
        public final String mDeviceToken;
        public final String mPrivateKey;

        public AuthTokenObject(String deviceToken, String privateKey) {
            mDeviceToken = deviceToken;
            mPrivateKey = privateKey;
        }
    }
}
