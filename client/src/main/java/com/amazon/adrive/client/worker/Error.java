package com.amazon.adrive.client.worker;

import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.AccountLockedException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.InvalidTokenException;
import com.amazon.clouddrive.device.exception.NetworkException;
import com.amazon.clouddrive.device.exception.StorageLimitException;

/**
 * The error member of a JSON-RPC 2.0 response. The protocol's own errors use its reserved codes;
 * a cloud exception maps to a small positive code the client can act on.
 */
public class Error {

    public static final Error INVALID_REQUEST = new Error(-32600, "Invalid Request");
    public static final Error METHOD_NOT_FOUND = new Error(-32601, "Method not found");

    static final int INTERNAL_ERROR = -32603;
    /** A cloud exception with no code of its own (JSON-RPC's range for server errors). */
    static final int CLOUD_ERROR = -32000;
    static final int INVALID_TOKEN = 1;
    static final int ACCESS_DENIED = 2;
    static final int NETWORK = 3;
    static final int STORAGE_LIMIT = 4;

    private final int code;
    private final String message;

    public Error() {
        this(INTERNAL_ERROR, "Internal error");
    }

    /**
     * A locked account is reported as access denied.
     */
    public Error(CloudDriveException e) {
        this(codeOf(e), e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    private Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private static int codeOf(CloudDriveException e) {
        if (e instanceof InvalidTokenException) {
            return INVALID_TOKEN;
        } else if (e instanceof AccessDeniedException || e instanceof AccountLockedException) {
            return ACCESS_DENIED;
        } else if (e instanceof NetworkException) {
            return NETWORK;
        } else if (e instanceof StorageLimitException) {
            return STORAGE_LIMIT;
        }
        return CLOUD_ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
