/*
 * Requests the get-komik API with one komik_vol[] entry per id, in list order; a null or empty
 * list adds none.
 */
package com.dravotor.model;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

public class GetKomikRequest extends BaseRequest {
	private List<String> komikIds;
	public GetKomikRequest(Activity context, List<String> komikIds) {
		super(context);
		this.komikIds= komikIds;
		
		if (this.komikIds != null) {
			for (Iterator<String> en = this.komikIds.iterator(); en.hasNext();) {
				String komikId = en.next();
				addStringPost("komik_vol[]", komikId);
			}
		}
	}
	
	/**
	 * Returns the same list object passed to the constructor, not a copy.
	 */
	public List<String> getKomikIds() {
		return komikIds;
	}

	@Override
	protected String getApiName() {
		return "get-komik";
	}

}
