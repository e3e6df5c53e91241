/*
 * Runs one HTTP GET or POST per execute call and passes the response to a subclass, which turns it
 * into a typed result for getResult. execute builds a request on a fresh DefaultHttpClient from an
 * HttpRequestBuilder or URI, sends it and checks the status code. It then hands the response
 * either to onProcessRawResponse or, in 1024-byte chunks, to onDataReceived. Failures become
 * nested HttpClientException subclasses, and the onStarted, onFinished, onCanceled and onFailed
 * hooks mark each stage. cancel sets a volatile flag that is checked before sending and after each
 * chunk, and execute is synchronized, so one instance runs one request at a time.
 */
package com.amazon.clouddrive.device.net;

import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the result type that a subclass builds and returns from getResult.
 */
public abstract class AbstractHttpClient<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpClient.class);

    /** The default character set. */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /** The default connection timeout (in ms). */
    private static final int CONNECTION_TIMEOUT_MS = 70000;

    /** The default read timeout (in ms). */
    private static final int READ_TIMEOUT_MS = 70000;

    /**
     * Base of every exception the execute methods declare, so callers can catch
     * HttpClientException for all request failures. It extends CloudDriveException.
     */
    public static class HttpClientException extends CloudDriveException {
        private static final long serialVersionUID = 761702480776240874L;
        public HttpClientException () {}
        public HttpClientException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Thrown when the cancel flag is found set before the request is sent or after a chunk of the
     * body has been passed on.
     */
    public static class CanceledException extends HttpClientException {
        private static final long serialVersionUID = -5913810460795295993L;
    }

    public static class FailedException extends HttpClientException {
        private static final long serialVersionUID = 1236945383767487511L;
        public FailedException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Thrown for ConnectTimeoutException and SocketTimeoutException. With the default parameters,
     * both limits are 70000 ms.
     */
    public static class TimeoutException extends HttpClientException {
        private static final long serialVersionUID = -3329419389868957526L;

        public TimeoutException(Exception ex) {
            super(ex);
        }
    }

    /**
     * getResult declares this and InvalidResultException; when each is thrown is decided by the
     * subclass.
     */
    public static class IncompleteResultException extends HttpClientException {
        private static final long serialVersionUID = -7106530347119865215L;

        public IncompleteResultException() {}
        public IncompleteResultException(Exception ex) {
            super(ex);
        }
    }

    public static class InvalidResultException extends HttpClientException {
        private static final long serialVersionUID = -3707474991665672673L;
    }

    /**
     * Thrown when validateHttpStatusCode rejects the response code. The code is kept so callers
     * can read it back with getHttpStatus.
     */
    public static class UnexpectedHttpStatusException extends HttpClientException {
        private static final long serialVersionUID = 1L;
        private final int mStatusCode;

        public UnexpectedHttpStatusException(int statusCode) {
            mStatusCode = statusCode;
        }

        public int getHttpStatus() {
            return mStatusCode;
        }
    }

    /**
     * Written by cancel and read by throwIfCanceled. Being volatile, a write from another thread
     * is seen by the thread running execute without taking the instance lock, which execute holds
     * for the whole request.
     */
    private volatile boolean mCancel;
    /**
     * Parameters given to the constructor, used by getHttpClient when the request carries none.
     */
    private HttpParams mParams;

    /**
     * Read by configureGzip just before each request is sent, so changing it affects only requests
     * started afterwards.
     */
    private volatile boolean mEnableGzip;

    public void enableGzipCompression(boolean enable) {
        mEnableGzip = enable;
    }

    /**
     * Builds the typed result from what the subclass collected through onDataReceived or
     * onProcessRawResponse.
     */
    public abstract T getResult() throws IncompleteResultException, InvalidResultException;

    /**
     * Only sets the flag, and the running request stops at its next check. The builder form of
     * execute clears the flag when a new request starts, so a cancel issued before execute has no
     * effect.
     */
    public void cancel() {
        mCancel = true;
    }

    /**
     * Set as soon as a response arrives and before validation, so it holds a rejected code too. It
     * keeps the previous value if the request fails before any response.
     */
    private int mStatusCode;

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Splits the URI into a builder with fromUri, so its query is decoded into arguments and
     * re-encoded when the URL is rebuilt.
     */
    public synchronized AbstractHttpClient<T> execute (URI uri) throws
    CanceledException, FailedException, TimeoutException, UnexpectedHttpStatusException {
        return execute(HttpRequestBuilder.fromUri(uri));
    }

    /**
     * The request's port goes into the scheme and into the URL built below, which decides the
     * port used.
     */
    private Scheme getScheme(HttpRequestBuilder request) {
        if (request.getUseHttps()) {
            return new Scheme("https", request.getSslSocketFactory(), request.getPort());
        }

        return new Scheme("http", new PlainSocketFactory(), request.getPort());
    }

    public static StringBuilder createRequestUrl(HttpRequestBuilder request) {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(request.getUseHttps() ? "https://" : "http://").append(request.getHost())
                .append(':').append(request.getPort());
        // Adds a separator only when neither the prefix nor the path supplies one.
        if (!request.getPath().startsWith("/") && !requestUrl.toString().endsWith("/")) {
            requestUrl.append("/");
        }
        requestUrl.append(request.getPath());
        // An empty query string from buildArguments adds no question mark.
        if (request.hasArguments()) {
            String args = request.buildArguments();
            if (args != null && args.length() > 0) {
                requestUrl.append("?").append(args);
            }
        }

        return requestUrl;
    }

    /**
     * Each call resets the cancel flag, creates a new client with the request's parameters (or the
     * instance or default ones), registers the scheme for the request's port and builds the URL
     * before choosing the method.
     */
    public synchronized AbstractHttpClient<T> execute(HttpRequestBuilder request) throws CanceledException,
    FailedException, TimeoutException, UnexpectedHttpStatusException {
        HttpUriRequest httpRequest = null;
        logger.debug("request body: {}",request.getBody());
        logger.debug("request port: {}",request.getPort());
        mCancel = false;
        HttpClient httpClient = getHttpClient(request.getHttpParams());
        Scheme sch = getScheme(request);
        httpClient.getConnectionManager().getSchemeRegistry().register(sch);
        StringBuilder requestUrl = createRequestUrl(request);
        int method = request.getMethod();
        String body = request.getBody();
        // An empty body counts as no body, both for choosing the method and for attaching an
        // entity.
        boolean hasBody = body != null && body.length() > 0;
        try {
            // AUTO_METHOD becomes POST when there is a body and GET otherwise. A GET never carries
            // the body, even if one is set.
            if (method == HttpRequestBuilder.AUTO_METHOD) {
                method = hasBody ? HttpRequestBuilder.POST_METHOD : HttpRequestBuilder.GET_METHOD;
            }
            if (method == HttpRequestBuilder.GET_METHOD) {
                httpRequest = new HttpGet(requestUrl.toString());
            }
            else if (method == HttpRequestBuilder.POST_METHOD) {
                HttpPost postMethod = new HttpPost(requestUrl.toString());
                if (hasBody) {
                    // UTF-8 is always used here. This constructor can throw
                    // UnsupportedCharsetException, which is why it is caught below.
                    StringEntity entity = new StringEntity(body, DEFAULT_CHARSET);
                    postMethod.setEntity(entity);
                }
                httpRequest = postMethod;
            }
            if (request.hasHeaders()) {
                request.addHeaders(httpRequest);
            }
        }
        catch (UnsupportedCharsetException ex) {
            // onFailed runs here without onStarted having been called, because the request was
            // never sent.
            onFailed(ex);
            throw new FailedException(ex);
        }

        return execute(httpClient, httpRequest);
    }

    /**
     * Receives the body in order. data is one buffer reused for every chunk and only its first
     * bytes entries are valid, so an implementation must copy what it keeps before returning.
     */
    protected abstract void onDataReceived(byte[] data, int bytes) throws HttpClientException;

    protected boolean cancelRequested() {
        return mCancel;
    }

    protected void onStarted() {}

    protected void onFinished() {}

    protected void onCanceled() {}

    protected void onFailed(Exception ex) {}

    protected AbstractHttpClient () {}

    protected AbstractHttpClient (HttpParams params) {
        mParams = params;
    }

    /**
     * Picks parameters in order: the argument, then those from the constructor, then
     * getDefaultHttpParams. Each call returns a new DefaultHttpClient.
     */
    protected HttpClient getHttpClient(HttpParams params) {
        params = (params == null ? mParams : params);
        params = (params == null ? getDefaultHttpParams() : params);
        return new DefaultHttpClient(params);
    }

    protected HttpClient getHttpClient() {
        return getHttpClient(null);
    }

    /**
     * Stale connection checking is off, and both the connect and read timeouts are 70000 ms.
     * Exceeding either ends in TimeoutException.
     */
    protected HttpParams getDefaultHttpParams() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_MS);
        return httpParams;
    }

    /**
     * Override to return true to receive the response through onProcessRawResponse instead of the
     * 1024-byte chunk loop.
     */
    protected boolean wantsRawResponse() {
        return false;
    }

    /**
     * Override to accept other codes. Any code rejected here becomes UnexpectedHttpStatusException
     * before the body is read.
     */
    protected boolean validateHttpStatusCode(int statusCode) {
        return (statusCode == 200); // by default only 200 is valid
    }

    /**
     * Returning false also leaves the connection manager running, because execute shuts it down
     * only when it handles the response data itself.
     */
    protected boolean onProcessRawResponse(HttpResponse response) throws HttpClientException {
        // Return true if the response entity should be consumed afterwards, false otherwise.
        return false;
    }

    /**
     * Maps failures: a cancel calls onCanceled, a rejected status is rethrown as it is, and a
     * timeout becomes TimeoutException. Anything else, including another HttpClientException from
     * onDataReceived, becomes FailedException. onFinished runs only on success.
     */
    private AbstractHttpClient<T> execute(HttpClient httpClient, HttpUriRequest httpRequest)
           throws CanceledException, FailedException, TimeoutException, UnexpectedHttpStatusException {
        HttpResponse response = null;
        boolean shouldHandleResponseData = true;

        onStarted();
        // A cancel noticed here is thrown before the try, so onCanceled is not called for it.
        throwIfCanceled();

        try {
            // Interceptors are added to this fresh client only, so gzip settings never carry over
            // from one request to the next.
            configureGzip(httpClient);
            logger.debug("request line: {}",httpRequest.getRequestLine().toString());
            logger.trace("request headers: {}",Arrays.toString(httpRequest.getAllHeaders()));
            response = httpClient.execute(httpRequest);
            mStatusCode = response.getStatusLine().getStatusCode();
            if (!validateHttpStatusCode(mStatusCode)) {
                throw new UnexpectedHttpStatusException(mStatusCode);
            }
            logger.debug("Valid status code: {}",mStatusCode);
            if (wantsRawResponse()) {
                shouldHandleResponseData = onProcessRawResponse(response);
            } else {
                InputStream is = response.getEntity().getContent();
                byte[] data = new byte[1024];
                int readCount = 0;
                // Each chunk is passed on before the cancel check, so a cancel during the body
                // still delivers the chunk already read.
                while ((readCount = is.read(data)) > -1) {
                    onDataReceived(data, readCount);
                    logger.debug("result data: {}", new String(data));
                    throwIfCanceled();
                }
                response.getEntity().consumeContent();
            }
        } catch (CanceledException ex) {
            onCanceled();

            throw ex;
        } catch (UnexpectedHttpStatusException ex) {
            onFailed(ex);

            throw ex;
        } catch (ConnectTimeoutException | SocketTimeoutException ex) {
            onFailed(ex);

            throw new TimeoutException(ex);
        } catch (Exception ex) {
            onFailed(ex);
            throw new FailedException(ex);
        } finally {
            // The entity is consumed to release the connection, unless the raw handler returned
            // false and kept the response.
            if (shouldHandleResponseData && response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException ignored) {}
            }
            // The client was made for this request alone; an entity the subclass owns stays open.
            if (shouldHandleResponseData) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Not reached when any exception is thrown, so onFinished marks only a completed request.
        onFinished();

        return this;
    }

    private void throwIfCanceled () throws CanceledException {
        if (mCancel) {
            throw new CanceledException();
        }
    }

    /**
     * Adds the interceptors only to a DefaultHttpClient, which getHttpClient returns unless
     * overridden. Any other client gets no gzip handling.
     */
    private void configureGzip(HttpClient client) {
        if (mEnableGzip) {
            if (client instanceof DefaultHttpClient) {
                ((DefaultHttpClient)client).addRequestInterceptor(mRequestInterceptor);
                ((DefaultHttpClient)client).addResponseInterceptor(mResponseInterceptor);
            }
        }
    }

    private final HttpRequestInterceptor mRequestInterceptor = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // A header the request builder already set is kept, so a caller can ask for another
            // encoding.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };

    /**
     * Swaps in a decompressing entity when any element of the Content-Encoding header is gzip,
     * compared without case. Other encodings are left as they are.
     */
    private final HttpResponseInterceptor mResponseInterceptor = new HttpResponseInterceptor() {
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                for (HeaderElement codec : ceheader.getElements()) {
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };

    /**
     * Reads return decompressed bytes. The length is reported as -1, meaning unknown, because the
     * decompressed size differs from the length on the wire.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            // Each call opens a new GZIPInputStream over the wrapped content, which reads the gzip
            // header at once.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            return -1;
        }
    }
}
