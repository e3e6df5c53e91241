/*
 * Streams a multipart request body through a counting stream that reports bytes written to an
 * optional OperationMonitor, and aborts the upload with InterruptedIOException on thread interrupt
 * or monitor cancellation. setFileSize must run before writeTo, since it sets the progress scale
 * the counting stream divides by.
 */
package com.amazon.clouddrive.device.client.monitor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartEntityWithMonitor extends MultipartEntity {

	public OperationMonitor monitor;
	
	private HttpUriRequest httpUriRequest = null;

	/** Bytes per progress step: 1, or more for a body too long for the monitor's int progress. */
	private long progressUnit = 1;

	public MultipartEntityWithMonitor(HttpMultipartMode mode, String boundary,
			Charset charset, OperationMonitor monitor){
		super(mode, boundary, charset);
		this.monitor = monitor;
	}
	
	/**
	 * progressUnit keeps progress within int range: 5,000,000,000 bytes gives 5,000,000,000 /
	 * 2,147,483,647 + 1 = 3, so max progress is 1,666,666,666, while a body up to
	 * Integer.MAX_VALUE bytes keeps a unit of 1. A non-positive length leaves the monitor
	 * untouched.
	 */
	public void setFileSize(){
		if (this.monitor != null){
			if (this.getContentLength() > 0){
				progressUnit = this.getContentLength() / Integer.MAX_VALUE + 1;
				monitor.setMaxProgress((int) (this.getContentLength() / progressUnit));
				monitor.setFileSize(this.getContentLength());
			}
		}
	}
	
	public void setHttpUriRequest(HttpUriRequest httpUriRequest) {
		this.httpUriRequest = httpUriRequest;
	}
	
	public void writeTo(final OutputStream outStr)
			throws IOException {
			super.writeTo(new MonitorOutputStream(outStr, this.monitor, httpUriRequest));
	}

	class MonitorOutputStream extends FilterOutputStream {
		private final OperationMonitor monitor;
		private final HttpUriRequest httpUriRequest;
		
		private long transferred = 0;

		public MonitorOutputStream(final OutputStream out,
				final OperationMonitor operationMonitor, final HttpUriRequest httpUriRequest) {
			super(out);
			this.monitor = operationMonitor;
			this.transferred = 0;
			this.httpUriRequest = httpUriRequest;
		}

		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			// Thread.interrupted clears the flag, so it is set again before throwing to keep the
			// interrupt visible to callers.
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}

			out.write(b, off, len);

			transferred += len;

			// The check comes after the chunk is written, so cancellation takes effect on the next
			// write.
			if (monitor != null) {
				
				if (monitor.isCancelled()) {
					throw new InterruptedIOException();
				} else {
					monitor.setProgress((int) (transferred / progressUnit));
					monitor.setBytesTransferred(transferred);
				}
			}
		}
	}
}
