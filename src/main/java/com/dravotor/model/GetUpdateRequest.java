/*
 * Requests the get-update API using only the common fields from BaseRequest.
 */
package com.dravotor.model;

import android.content.Context;

public class GetUpdateRequest extends BaseRequest {

	public GetUpdateRequest(Context context) {
		super(context);
		
	}

	@Override
	protected String getApiName() {
		return "get-update";
	}

}
