package com.amazon.clouddrive.device.client;

import com.amazon.clouddrive.device.client.monitor.MultipartEntityWithMonitor;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.CloudDriveRetryableException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility methods for file upload/download operations
 */
public class FileUtil {

    /**
     * Used here only to log the upload response status line at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Gets file's size
     * 
     * @param localFilePath
     * @return size in bytes
     */
    public static long getFileSize(String localFilePath) {
        File file = new File(localFilePath);
        // Validate.isTrue throws IllegalArgumentException for a missing path, a directory or an
        // unreadable file. Without this check, File.length would quietly return 0 for a missing
        // path.
        Validate.isTrue(file.exists() && file.isFile() && file.canRead());

        // Size in bytes. A readable empty file passes the check and returns 0.
        return file.length();
    }

    /**
     * Gets file's MD5 hash
     * 
     * @param localFilePath
     * @return MD5
     * @throws IOException 
     */
    public static String getMD5(String localFilePath) throws IOException {
        // A missing path throws FileNotFoundException here, before the try block, so there is no
        // stream to close in that case.
        FileInputStream fis = new FileInputStream(localFilePath);
        try {
            // Reads the stream to its end and returns the 16-byte MD5 digest.
            byte[] digest = DigestUtils.md5(fis);
            // The result is Base64, not hex: 16 bytes encode to 24 characters ending in "==".
            return Base64.encodeBase64String(digest);
        } finally {
            // Runs even when reading or digesting throws, so the file handle is always released.
            fis.close();
        }
    }

    /**
     * Uploads given content stream to S3 storage location using multipart HTTP post request.
     * 
     * @param httpRequest Request with metadata
     * @param contentBody Contains file content
     * @return value of the ETag response header, or null if missing
     */
    public static final String uploadFileToS3(HttpRequest httpRequest, ContentBody contentBody, String name, long contentLength,
            OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        Map<String, String> parametersMap = httpRequest.getParameters();

        // A new client is created on every call, so connections are never pooled across uploads.
        // The finally block below shuts it down.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(httpRequest.getEndpoint());
        // The null arguments take the entity's default mode and boundary. Every text part is
        // encoded as UTF-8.
        MultipartEntityWithMonitor entity = new MultipartEntityWithMonitor(null, null, Charset.forName("UTF-8"), operationMonitor);
        try {
            // Each request parameter becomes its own text form field, in the map's iteration
            // order.
            Set<String> keySet = parametersMap.keySet();
            for (String key : keySet) {
                entity.addPart(key, new StringBody(parametersMap.get(key), Charset.forName("UTF-8")));
            }
            entity.addPart("filename", new StringBody(name, Charset.forName("UTF-8")));
            // The content part is added after every other field because an S3 POST form ignores
            // fields that come after the file.
            entity.addPart("file", contentBody);
            // Called after the last addPart. Any new part must be added above this line.
            entity.setFileSize();
            entity.setHttpUriRequest(httpPost);
        } catch (UnsupportedEncodingException e) {
            throw new CloudDriveException(e);
        }
        // The entity is attached only after it is fully built.
        httpPost.setEntity(entity);

        try {
            HttpResponse response = httpclient.execute(httpPost);
            logger.debug("HttpResponse: {}", response.getStatusLine());

            int statusCode = response.getStatusLine().getStatusCode();
            // The content was not stored: the caller must not commit it.
            if (statusCode < 200 || statusCode >= 300) {
                throw new CloudDriveException("Upload failed: " + response.getStatusLine());
            }
            Header header = response.getFirstHeader("ETag");
            // Java assertions are off unless the JVM runs with -ea. Otherwise a 2xx response
            // without an ETag simply returns null.
            assert statusCode < 200 || statusCode >= 300 || header != null: "Can not find ETag header";
            return (header != null) ? header.getValue() : null;
        } catch (InterruptedIOException e) {
            // SocketTimeoutException extends InterruptedIOException, so a socket timeout also
            // surfaces to the caller as InterruptedException.
            throw new InterruptedException(e.toString());
        } catch (ClientProtocolException e) {
            // HTTP protocol violations are reported as a plain CloudDriveException, which is not
            // the retryable type.
            throw new CloudDriveException(e);
        } catch (IOException e) {
            // All other I/O failures are reported as retryable.
            throw new CloudDriveRetryableException(e);
        } finally {
            // When done, shutdown the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
            // close is called only when the runtime client class implements Closeable. The
            // shutdown above already runs in either case.
            if (httpclient instanceof Closeable) {
                try {
                    ((Closeable) httpclient).close();
                } catch (IOException e) {
                    // ignore it
                }
            }
        }
    }

}
