/*
 * Plain request to a fixed check-update address, without any of the common fields that BaseRequest
 * adds.
 */
package com.dravotor.model;

import com.aldadex.http.DHTTPRequest;

public class GalaxyStationCheckUpdate extends DHTTPRequest {
	private static final String url = "http://comic-service.example/checkupdate";
	
	public GalaxyStationCheckUpdate() {
		super(url);
	}
}
