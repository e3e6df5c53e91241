package com.amazon.clouddrive.device.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer body as one JSON object.
 */
public class JsonHttpClient extends AbstractHttpClient<JSONObject> {

    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    @Override
    protected void onDataReceived(byte[] data, int bytes) {
        mBody.write(data, 0, bytes);
    }

    /**
     * The service answers an error with 400 and an Error object, which its caller turns into an
     * exception.
     */
    @Override
    protected boolean validateHttpStatusCode(int statusCode) {
        return statusCode == 200 || statusCode == 400;
    }

    /**
     * @throws InvalidResultException when the body is not a JSON object
     */
    @Override
    public JSONObject getResult() throws InvalidResultException {
        try {
            return new JSONObject(new String(mBody.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            InvalidResultException invalid = new InvalidResultException();
            invalid.initCause(e);
            throw invalid;
        }
    }
}
