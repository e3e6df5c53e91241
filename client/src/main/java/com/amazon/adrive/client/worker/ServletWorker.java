package com.amazon.adrive.client.worker;

/**
 * Turns one request into one response for the servlet.
 */
public interface ServletWorker {
	/**
	 * Process a request
	 * @param request The request
	 * @return The response
	 */
	public ResponseObject process(RequestObject request);  
}
