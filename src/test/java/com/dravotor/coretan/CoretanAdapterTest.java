/*
 * Checks CoretanAdapter's row layout without any network. Entries added with addCoretan are shown
 * with an ad row at position 1, later entries are shifted down by one, and a trailing loading row
 * appears while setLoading(true) is on.
 */
package com.dravotor.coretan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.ListView;

import com.dravotor.data.Coretan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoretanAdapterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a Coretan from only the two JSON fields the tests need; the id is put as a string,
	 * the same form getCoretanId returns.
	 */
	private static Coretan coretan(int id) throws Exception {
		return new Coretan(new JSONObject().put("coretan_id", String.valueOf(id)).put("active", "1"));
	}

	@Test
	public void oneEntryWhileLoadingShowsTheEntryTheAdAndTheLoadingRow() throws Exception {
		CoretanAdapter adapter = new CoretanAdapter(context);
		Coretan only = coretan(1);
		adapter.addCoretan(only);
		adapter.setLoading(true);
		ListView parent = new ListView(context);

		// One entry plus the ad row plus the loading row gives a count of 3.
		assertEquals(3, adapter.getCount());
		assertSame(only, adapter.getItem(0));
		assertEquals("ad", adapter.getItem(1).toString());
		assertEquals("loading", adapter.getItem(2).toString());
		// Inflating every position with a null convertView checks that all three row kinds build
		// without throwing.
		for (int position = 0; position < adapter.getCount(); position++) {
			adapter.getView(position, null, parent);
		}
	}

	@Test
	public void rowsAfterTheAdAreTheShiftedEntries() throws Exception {
		CoretanAdapter adapter = new CoretanAdapter(context);
		for (int id = 1; id <= 4; id++) {
			adapter.addCoretan(coretan(id));
		}
		// Entries 1 to 4 sit at positions 0, 2, 3 and 4 because the ad takes position 1, so
		// position 3 holds id 3 and position 4 holds id 4.
		assertEquals("3", ((Coretan) adapter.getItem(3)).getCoretanId());
		assertEquals("4", ((Coretan) adapter.getItem(4)).getCoretanId());
	}
}
