package com.aldadex.http;

import java.io.IOException;

/**
 * Base for the callback interfaces below; carries only the failure path, so each subtype adds its
 * own success method.
 */
public interface DHTTPConnectionBaseCallback {
	
	/**
	 * Called when an http connection fails
	 * @param request the request for which this connection was started
	 * @param e the IOException thrown when the connection failed
	 */
	void httpConnectionFailed( DHTTPRequest request, IOException e );
	
}
