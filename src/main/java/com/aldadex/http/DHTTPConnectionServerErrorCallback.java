package com.aldadex.http;

/**
 * Adds a separate path for non-success HTTP status codes, apart from IOException failures.
 */
public interface DHTTPConnectionServerErrorCallback extends DHTTPConnectionCallback {
	
	/**
	 * Called when an http connection returns a HTTP response
	 * code that is not regarded as successful.
	 * @param request the request for which this connection was started
	 * @param e the Exception thrown when the connection fails
	 */
	void httpServerError( DHTTPRequest request, Exception e );
}
