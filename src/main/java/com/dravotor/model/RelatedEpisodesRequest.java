/*
 * Requests related episodes for one komik, sending the ids of komiks already read as
 * read_episodes[] entries.
 */
package com.dravotor.model;

import android.app.Activity;

import com.dravotor.data.Komik;
import com.dravotor.storage.KomikStorage;

import java.util.List;

public class RelatedEpisodesRequest extends BaseRequest {

	public RelatedEpisodesRequest(Activity context, String komikId) {
		super(context);
		
		addStringPost("komik_id", komikId);
	}
	
	/**
	 * Read history is gathered here rather than in the constructor, so it reflects storage at the
	 * moment this hook runs.
	 */
	@Override
	public void onPrepareRequest() {
		super.onPrepareRequest();

		KomikStorage storage = KomikStorage.beginTransaction(getContext());
		
		List<Komik> activeKomik = storage.getKomiks();
		List<Komik> readKomiks = storage.getReadKomiks();
		
		// once every active komik has been read, the read history starts over
		if (activeKomik != null && !activeKomik.isEmpty() &&
			readKomiks != null && !readKomiks.isEmpty() &&
			activeKomik.size() == readKomiks.size()) {
			
			// The check compares only list sizes. With 5 active and 5 read, history is reset,
			// committed and re-read before posting; with 5 active and 4 read, those 4 ids are sent
			// unchanged.
			storage.resetReadKomiks();
			
			storage.commit(getContext());
			// Re-read after the commit so the posted ids come from the reset history.
			readKomiks = storage.getReadKomiks();
		}
		
		if (readKomiks != null && !readKomiks.isEmpty()) {
			for (Komik komik : readKomiks) {
				addStringPost("read_episodes[]", komik.getId());
			}
		}
	}
	
	@Override
	protected String getApiName() {
		return "related";
	}

}
