package com.amazon.clouddrive.device.net.clouddrive;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Signs a request with the device's private key, so that the service can tell the account and
 * trust the request: the device token and the signature of the request's path and body go with it
 * as headers.
 */
public final class RequestSigner {

    private static final String TOKEN_HEADER = "x-adrive-token";
    private static final String SIGNATURE_HEADER = "x-adrive-signature";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private RequestSigner() {
    }

    /**
     * @param credentials the device's credentials
     * @param builder the request, with its headers, path and body already set
     * @param token the device token
     * @param privateKey the device's private key, base64 PKCS#8 RSA
     * @throws CloudDriveException when the key can't be read or used
     */
    public static void signRequest(Credentials credentials, HttpRequestBuilder builder, String token, String privateKey)
            throws CloudDriveException {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey)));
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            signature.update(signedText(builder).getBytes(StandardCharsets.UTF_8));
            Map<String, String> headers = builder.copyHeaders();
            headers.put(TOKEN_HEADER, token);
            headers.put(SIGNATURE_HEADER, Base64.encodeBase64String(signature.sign()));
            builder.setHeaders(headers);
        } catch (GeneralSecurityException e) {
            throw new CloudDriveException("Cannot sign the request with the device key", e);
        }
    }

    /**
     * @return what the signature covers: the path, a newline and the body
     */
    private static String signedText(HttpRequestBuilder builder) {
        return builder.getPath() + "\n" + builder.getBody();
    }
}
