/*
 * Requests the coretan API, adding top_id and bottom_id only when non-null and limit only when
 * positive, so a limit of 0 or less sends no limit field.
 */
package com.dravotor.model;

import android.content.Context;

public class CoretanRequest extends BaseRequest {
	public CoretanRequest(Context context, String topId, String bottomId, int limit) {
		super(context);
		
		if (topId != null) {
			addStringPost("top_id", topId);
		}
		
		if (bottomId != null) {
			addStringPost("bottom_id", bottomId);
		}
		
		if (limit > 0) {
			addStringPost("limit", String.valueOf(limit));
		}
	}

	@Override
	protected String getApiName() {
		return "coretan";
	}

}
