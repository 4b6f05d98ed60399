/*
 * Fills the older DatabaseHelper tables with two comics and their pages, runs migrateToCoreData,
 * and checks what KomikStorage holds afterwards. Only the active comic survives, with its pages
 * and thumbnail.
 */
package com.dravotor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.storage.KomikStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationTest {

	@Test
	public void firstRunMigrationMovesActiveKomikWithPagesIntoStorage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper db = new DatabaseHelper(context);
		assertTrue(db.open());
		// Comic 7 is active and has full fields; comic 8 is inactive and must not be migrated.
		db.insert(Komik.class, new JSONObject().put("id", "7").put("type", "komik").put("featured", "0")
				.put("title", "DravoTor").put("subtitle", "Lama").put("vol", "7").put("active", "1")
				.put("date_published", "2013-01-01 08:00:00").put("is_read", "0"));
		db.insert(Komik.class, new JSONObject().put("id", "8").put("featured", "0").put("active", "0")
				.put("subtitle", "Ditarik").put("is_read", "0"));
		JSONArray pages = new JSONArray();
		// Pages 0 to 2 of comic 7 get ids 700 to 702; each also carries a not_a_column key, and
		// multipleInsert must still return true.
		for (int page = 0; page <= 2; page++) {
			pages.put(new JSONObject().put("id", String.valueOf(700 + page)).put("komik_id", "7")
					.put("page_id", String.valueOf(page)).put("img_thumb", "http://img/7/" + page + "/thumb.png")
					.put("img_large", "http://img/7/" + page + "/large.png").put("not_a_column", "x"));
		}
		// A page for the inactive comic 8, which must not reach storage.
		pages.put(new JSONObject().put("id", "800").put("komik_id", "8").put("page_id", "0"));
		assertTrue(db.multipleInsert(KomikPages.class, pages));

		assertTrue(db.migrateToCoreData());

		KomikStorage storage = KomikStorage.beginTransaction(context);
		assertEquals(1, storage.getKomiks().size());
		Komik komik = storage.findKomikById("7");
		assertEquals("Lama", komik.getSubtitle());
		// Page 0's thumbnail becomes the comic's thumbnail URL, and only pages 1 and 2 remain as
		// pages: 3 were inserted, 2 are kept, and the first one kept has page 1's large image.
		assertEquals("http://img/7/0/thumb.png", komik.getRemoteThumbnailUrl());
		assertEquals(2, komik.getPages().size());
		assertEquals("http://img/7/1/large.png", komik.getPages().get(0).getImageLargeUrl());
	}
}
