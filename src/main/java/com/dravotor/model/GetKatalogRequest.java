/*
 * Requests the get-katalog API with optional top_id and bottom_id bounds, keeping both values so
 * callers can read them back.
 */
package com.dravotor.model;

import android.content.Context;

public class GetKatalogRequest extends BaseRequest {
	private String topId;
	private String bottomId;
	
	public GetKatalogRequest(Context context, String topId, String bottomId) {
		super(context);
		this.topId = topId;
		this.bottomId = bottomId;
		
		if (this.topId != null) {
			addStringPost("top_id", this.topId);
		}
		
		if (this.bottomId != null) {
			addStringPost("bottom_id", this.bottomId);
		}
	}

	@Override
	protected String getApiName() {
		return "get-katalog";
	}
	
	public String getBottomId() {
		return bottomId;
	}
	
	public String getTopId() {
		return topId;
	}
	
	/**
	 * Stores the new bound and posts it only when it is non-null; null updates the stored value
	 * but adds no post field.
	 */
	protected void setBottomId(String bottomId) {
		this.bottomId = bottomId;
		
		if (this.bottomId != null) {
			addStringPost("bottom_id", this.bottomId);
		}
	}
	
	protected void setTopId(String topId) {
		this.topId = topId;
		
		if (this.topId != null) {
			addStringPost("top_id", this.topId);
		}
	}

}
