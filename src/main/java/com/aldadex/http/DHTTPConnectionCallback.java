package com.aldadex.http;

/**
 * Success hands over the raw response bytes, unprocessed.
 */
public interface DHTTPConnectionCallback extends DHTTPConnectionBaseCallback {

	/**
	 * Called after an http connection successfully finishes executing.
	 * @param request the request for which this connection was started
	 * @param data the HTTP Response
	 */
	void httpConnectionSuccess( DHTTPRequest request, byte[] data );
}
