package com.amazon.clouddrive.device.client.monitor;

import com.amazon.clouddrive.device.exception.IOInterruptedException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple MultipartEntity with Monitor
 */
public class MultipartEntityWithMonitor extends MultipartEntity {
    private static final Logger logger = LoggerFactory
            .getLogger(MultipartEntityWithMonitor.class);

    public OperationMonitor monitor;

    private HttpUriRequest httpUriRequest = null;

    /** Bytes per progress step: 1, or more for a body too long for the monitor's int progress. */
    private long progressUnit = 1;

    public MultipartEntityWithMonitor(final HttpMultipartMode mode, final String boundary,
            final Charset charset, OperationMonitor monitor) {
        super(mode, boundary, charset);
        this.monitor = monitor;
    }

    /*
     * Set the file size to monitor
     */
    public void setFileSize() {
        // getContentLength is negative when the length is unknown, and then no maximum is set. The
        // int progress scale counts progressUnit bytes a step; setFileSize keeps the full long value.
        if(monitor != null && getContentLength() > 0) {
            progressUnit = getContentLength() / Integer.MAX_VALUE + 1;
            monitor.setMaxProgress((int) (getContentLength() / progressUnit));
            monitor.setFileSize(getContentLength());
        }
    }

    public void setHttpUriRequest(HttpUriRequest httpUriRequest) {
        this.httpUriRequest = httpUriRequest;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Every body write goes through the counting stream, so progress and cancellation are
        // handled while the body streams. setHttpUriRequest must be called before this to pass the
        // request along.
        super.writeTo(new MonitorOutputStream(outstream, monitor, httpUriRequest));
    }

    class MonitorOutputStream extends FilterOutputStream {
        private final OperationMonitor monitor;
        private long transferred = 0;

        private HttpUriRequest httpUriRequest = null;

        public MonitorOutputStream(OutputStream out, OperationMonitor monitor, HttpUriRequest httpUriRequest) {
            super(out);
            this.monitor = monitor;
            this.transferred = 0;
            this.httpUriRequest = httpUriRequest;
        }

        /**
         * Only this overload counts bytes. FilterOutputStream routes write(byte[]) here, but
         * single-byte write(int) calls go straight to the wrapped stream without counting.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Thread.interrupted() also clears the interrupt flag. Checking before writing means
            // an interrupted thread sends no further bytes.
            if (Thread.interrupted()) {
                throw new IOInterruptedException();
            }
            out.write(b, off, len);
            transferred += len;
            if (monitor != null) {
                // Cancellation is checked only after this chunk has already been written and
                // counted.
                if(monitor.isCancelled()) {
                    // Throw IOInterrupedException
                    throw new IOInterruptedException();
                }
                monitor.setProgress((int) (transferred / progressUnit));
                monitor.setBytesTransferred(transferred);
            }
        }
    }

}
