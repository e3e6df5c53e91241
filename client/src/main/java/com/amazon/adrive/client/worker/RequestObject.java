package com.amazon.adrive.client.worker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON-RPC 2.0 request, as ServiceDispatcher reads it from the request body. The id may be any
 * JSON value (number, string) or absent.
 */
public class RequestObject {

    /**
     * Parameters whose values toLogString hides.
     */
    private static final Set<String> SECRET_PARAMS = new HashSet<String>(Arrays.asList("token", "privateKey"));

    private String jsonrpc = "2.0";
    private String method;
    private Map<String, String> params;
    private Object id;

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * The request for the debug log, with the credentials masked.
     */
    public String toLogString() {
        Map<String, String> shown = null;
        if (params != null) {
            shown = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                shown.put(e.getKey(), SECRET_PARAMS.contains(e.getKey()) ? "***" : e.getValue());
            }
        }
        return new StringBuilder("{jsonrpc=").append(jsonrpc).append(", method=").append(method)
                .append(", params=").append(shown).append(", id=").append(id).append('}').toString();
    }
}
