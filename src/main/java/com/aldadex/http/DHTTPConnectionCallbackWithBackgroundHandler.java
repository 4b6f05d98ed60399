package com.aldadex.http;

/**
 * Splits success in two: the data is handled in processDataInBackground, then
 * httpConnectionSuccess is called with the request only, so parsed results must be kept by the
 * implementer.
 */
public interface DHTTPConnectionCallbackWithBackgroundHandler extends DHTTPConnectionBaseCallback {
	
	/**
	 * Processes the response data in the background,
	 * e.g. parsing the data response.
	 * @param request the request for which this connection was started
	 * @param data the HTTP Response
	 */
	void processDataInBackground( DHTTPRequest request, byte[] data );
	
	/**
	 * Called once the response data has been processed.
	 * @param request the request for which this connection was started
	 */
	void httpConnectionSuccess( DHTTPRequest request );
	
}
