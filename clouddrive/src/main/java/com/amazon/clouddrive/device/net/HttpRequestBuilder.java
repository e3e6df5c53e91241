/*
 * Collects the parts of a GET or POST request (host, port, path, query arguments, body, headers,
 * HTTP parameters and SSL socket factory) through chainable setters, for AbstractHttpClient to
 * turn into a request. fromUri parses a URI into a builder and decodes its query into the argument
 * map. mapToQueryArguments encodes that map back into a query string when createRequestUrl
 * rebuilds the URL. Setters store the given object itself, so later changes to a map passed in
 * show up in the request.
 */
package com.amazon.clouddrive.device.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal method support, currently just GET/POST.
 *
 */
public class HttpRequestBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestBuilder.class);

    /** The default character set. */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Method codes compared by AbstractHttpClient.execute. AUTO_METHOD, the default, picks POST
     * when a body is set and GET otherwise.
     */
    public final static int GET_METHOD = 0;
    public final static int POST_METHOD = 1;
    public final static int AUTO_METHOD = -1;

    private String mHost;

    private String mPath;

    private String mBody;

    private int mMethod = AUTO_METHOD;
    private int mPort;

    private boolean mUseHttps = false;

    private Map<String,String> mArguments;

    private Map<String,String> mHeaders = null;

    private HttpParams mParams;

    private SSLSocketFactory mSslSocketFactory;

    public HttpRequestBuilder(String host, int port, String path) {
        mHost = host;
        mPort = port;
        mPath = path;
    }

    public HttpRequestBuilder setMethod(int method) {
        mMethod = method;
        return this;
    }

    public int getMethod() {
        return mMethod;
    }

    public HttpRequestBuilder setPort(int port) {
        mPort = port;
        return this;
    }

    public int getPort() {
        return mPort;
    }
    public HttpRequestBuilder setHost(String host) {
        mHost = host;
        return this;
    }

    public String getHost() {
        return mHost;
    }

    public HttpRequestBuilder setPath(String path) {
        mPath = path;
        return this;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Builds the same URL string that execute sends, so the port is always explicit and the
     * arguments come back encoded.
     */
    public URI getRequestUri() {
        return URI.create(AbstractHttpClient.createRequestUrl(this).toString());
    }

    public HttpRequestBuilder setHttpParams(HttpParams params) {
        mParams = params;
        return this;
    }

    public HttpParams getHttpParams() {
        return mParams;
    }

    public HttpRequestBuilder setSslSocketFactory(SSLSocketFactory factory) {
        mSslSocketFactory = factory;
        return this;
    }

    public SSLSocketFactory getSslSocketFactory() {
        // Falls back to the library's default SSL socket factory when none was set. execute reads
        // it only for https requests.
        return (mSslSocketFactory == null ? getDefaultSslSocketFactory() : mSslSocketFactory);
    }

    public HttpRequestBuilder setArguments(Map<String,String> map) {
        mArguments = map;
        return this;
    }

    /**
     * An empty map counts as no arguments, so no question mark is added to the URL.
     */
    public boolean hasArguments() {
        return (mArguments != null && mArguments.size() > 0);
    }

    public String buildArguments() {
        return mapToQueryArguments(mArguments);
    }

    public HttpRequestBuilder setBody(String body) {
        mBody = body;
        return this;
    }

    public String getBody() {
        return mBody;
    }

    public HttpRequestBuilder setHeaders(Map<String,String> headers) {
        mHeaders = headers;
        return this;
    }

    public boolean hasHeaders() {
        return (mHeaders != null && mHeaders.size() > 0);
    }

    /**
     * Requires headers to have been set. The result is a new HashMap, so changing it leaves this
     * builder's headers untouched.
     */
    public synchronized Map<String,String> copyHeaders() {
        HashMap<String,String> result = new HashMap<String,String>();
        for (String key : mHeaders.keySet()) {
            result.put(key, mHeaders.get(key));
        }
        return result;
    }

    /**
     * Uses addHeader, so a header of the same name already on the request is kept alongside the
     * new one rather than replaced.
     */
    public HttpRequestBuilder addHeaders(HttpRequest request) {
        for (Map.Entry<String,String> entry : mHeaders.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public HttpRequestBuilder setUseHttps(boolean https) {
        mUseHttps = https;
        return this;
    }

    public boolean getUseHttps() {
        return mUseHttps;
    }

    public static HttpRequestBuilder fromUri(URI uri) {
        // The scheme is compared in lower case, so HTTPS counts as https. Any other scheme is
        // treated as plain http.
        boolean https = "https".equals(uri.getScheme().toLowerCase(Locale.US));
        int port = uri.getPort();
        String host = uri.getHost();
        String path = uri.getRawPath();

        if (port == -1) {
            port = (https ? 443 : 80);
        }

        Map<String,String> queryArgs = new HashMap<String,String>();
        String query = uri.getRawQuery();
        if (query != null) {
            // Each &-separated piece splits at the first = only, so a=b=c gives key a and value
            // b=c, and a piece without = gets an empty value.
            String[] allArgs = query.split("&");
            for (String arg : allArgs) {
                String[] pair = arg.split("=", 2);
                if (pair == null || pair.length < 1) {
                    continue;
                }
                String key = pair[0];

                String value = pair.length > 1 ? pair[1] : "";
                try {
                    // Keys and values are decoded here, as mapToQueryArguments encodes both.
                    queryArgs.put(URLDecoder.decode(key, DEFAULT_CHARSET), URLDecoder.decode(value, DEFAULT_CHARSET));
                }
                catch (UnsupportedEncodingException ex) {
                }
            }
        }

        return new HttpRequestBuilder(host, port, path).setUseHttps(https).setArguments(queryArgs);
    }

    /**
     * Encodes each key and value as UTF-8 form data and joins the pairs with & in the map's
     * iteration order; for example, {q=a b} becomes q=a+b.
     */
    public static String mapToQueryArguments (Map<String,String> params) {
        boolean isFirst = true;
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String,String> entry : params.entrySet()) {
            try {
                String encodedValue = URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET);
                result.append(isFirst ? "" : "&") .append(URLEncoder.encode(entry.getKey(), DEFAULT_CHARSET))
                                                        .append("=") .append(encodedValue);
            }
            catch (UnsupportedEncodingException ex) {
                logger.error("Error encoding UTF-8 value for key {}", entry.getKey());
            }

            isFirst = false;
        }

        return result.toString();
    }

    private static SSLSocketFactory getDefaultSslSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
