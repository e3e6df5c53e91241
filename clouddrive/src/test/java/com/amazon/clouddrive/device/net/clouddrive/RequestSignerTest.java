/*
 * Signs a sample request with a newly generated RSA key and checks the added headers. The
 * signature must verify with the public key over the path, a newline and the body. A key that
 * can't be read must fail with CloudDriveException.
 */
package com.amazon.clouddrive.device.net.clouddrive;

import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class RequestSignerTest {

    private static HttpRequestBuilder request() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
        return new HttpRequestBuilder("127.0.0.1", 80, "/device").setHeaders(headers).setBody("Operation=ping");
    }

    @Test
    public void signatureVerifiesWithTheDevicePublicKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HttpRequestBuilder builder = request();
        // Credentials are null because signRequest never reads them.
        RequestSigner.signRequest(null, builder, "device-token",
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));

        Map<String, String> headers = builder.copyHeaders();
        Assert.assertEquals("device-token", headers.get("x-adrive-token"));
        // The Content-Type header set before signing survives, since the signer adds its headers
        // to a copy of the existing ones.
        Assert.assertNotNull(headers.get("Content-Type"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pair.getPublic());
        // The verified text is the path /device, a newline and the body Operation=ping, the same
        // text signedText builds.
        verifier.update("/device\nOperation=ping".getBytes(StandardCharsets.UTF_8));
        Assert.assertTrue(verifier.verify(Base64.getDecoder().decode(headers.get("x-adrive-signature"))));
    }

    @Test(expected = CloudDriveException.class)
    public void unreadableKeyFails() throws Exception {
        // This value decodes as base64 but not as a PKCS#8 RSA key. The resulting
        // GeneralSecurityException comes back as CloudDriveException.
        RequestSigner.signRequest(null, request(), "device-token", "bm90IGEga2V5");
    }
}
