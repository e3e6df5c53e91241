/*
 * Holds one JSON-RPC 2.0 reply, which Jackson writes through its getters. The id echoes the
 * request's. The constructor used sets result, error or neither; any left null is dropped from the
 * JSON by the NON_NULL getters.
 */
package com.amazon.adrive.client.worker;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A JSON-RPC 2.0 response. Its JSON holds either result or error, never both: a null one is left
 * out.
 */
public class ResponseObject {

    private final String jsonrpc = "2.0";
    private final Object id;
    private Object result;
    private Error error;

    /**
     * Sets neither result nor error. Until a setter fills one, the JSON holds only jsonrpc and id.
     */
    public ResponseObject(Object id) {
        this.id = id;
    }

    public ResponseObject(Object id, Object result) {
        this.id = id;
        this.result = result;
    }

    public ResponseObject(Object id, Error error) {
        this.id = id;
        this.error = error;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public Object getId() {
        return id;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
