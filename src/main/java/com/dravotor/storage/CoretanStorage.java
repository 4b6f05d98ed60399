/*
 * Keeps a list of Coretan items that is loaded from a JSON array string stored under the key
 * "coretan" in a private shared preferences file. beginTransaction reads a snapshot of that string
 * into memory. The add, insert and sort methods change only that in-memory Vector until
 * commit(context) serializes the whole list and replaces the stored string. The preferences file
 * name is the same one KomikStorage uses, so reset here also clears that class's "komik" key.
 */
package com.dravotor.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dravotor.coretan.CoretanComparator;
import com.dravotor.data.Coretan;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoretanStorage {
	private static final String FILENAME = "dravotor:v3:coretan-storage:&6she3";
	/**
	 * Stays null until a stored element parses or an add or insert call creates it, so getCoretans
	 * can return null instead of an empty list; changes made through the returned list are saved
	 * by the next commit.
	 */
	private Vector<Coretan> coretans;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private CoretanStorage(Context context) {
		SharedPreferences sp;
		int mode = Context.MODE_PRIVATE;
		// On API 11 and later MODE_MULTI_PROCESS makes the platform reload the file when another
		// process has written it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		sp = context.getSharedPreferences(FILENAME, mode);
		
		String jsonItems;
		jsonItems = sp.getString("coretan", null);
		coretans = null;
		if(jsonItems != null) {
			JSONArray jArr = null;
			// A malformed stored string leaves jArr null, so the storage starts with no items
			// instead of throwing.
			try {
				jArr = new JSONArray(jsonItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jArr != null) {
				for(int i = 0 ; i < jArr.length() ; i++) {
					// Each element has its own try, so an element that fails to parse is skipped
					// and the rest are still loaded.
					try {
						JSONObject obj = jArr.getJSONObject(i);
						Coretan item = new Coretan(obj);
						if(coretans == null) {
							coretans = new Vector<Coretan>();
						}
						coretans.addElement(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	public static CoretanStorage beginTransaction(Context context) {
		return new CoretanStorage(context);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void reset(Context context) {
		SharedPreferences sp;
		int mode = Context.MODE_PRIVATE;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		sp = context.getSharedPreferences(FILENAME, mode);
		sp.edit()
			.clear()
			.commit();
	}
	
	public void addCoretan(Coretan coretan) {
		if(coretans == null) {
			coretans = new Vector<Coretan>();
		}
		coretans.addElement(coretan);
	}
	public void addCoretans(Collection<Coretan> coretans) {
		if(this.coretans == null) {
			this.coretans = new Vector<Coretan>();
		}
		this.coretans.addAll(coretans);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean commit(Context context) {
		SharedPreferences sp;
		int mode = Context.MODE_PRIVATE;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		sp = context.getSharedPreferences(FILENAME, mode);
		SharedPreferences.Editor edit = sp.edit();
		 
		// A null or empty list stores a null string, which removes the key, so the next load
		// starts with a null list again.
		if(coretans != null && !coretans.isEmpty() ) {
			JSONArray jArr = null;
			for(int i = 0 ; i < coretans.size() ; i++) {
				Coretan item = coretans.elementAt(i);
				if(jArr == null) {
					jArr = new JSONArray();
				}
				try {
					// Each item is written through its toString text, which must parse as a JSON
					// object; an item whose text does not parse is left out of the stored array.
					jArr.put(new JSONObject(item.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(jArr != null) {
				edit.putString("coretan", jArr.toString());
			} else {
				edit.putString("coretan", null);
			}
		} else {
			edit.putString("coretan", null);
		}
		// Writes synchronously and returns false if the write failed.
		return edit.commit();
	}

	public List<Coretan> getCoretans() {
		return coretans;
	}
	/**
	 * location must be between 0 and the current size; on a null list only 0 is valid, because the
	 * new Vector is empty.
	 */
	public void insertCoretan(int location, Coretan coretan) {
		if(coretans == null) {
			coretans = new Vector<Coretan>();
		}
		coretans.add(location, coretan);
	}
	public void insertCoretans(int location,
			Collection<Coretan> coretans) {
		if(this.coretans == null) {
			this.coretans = new Vector<Coretan>();
		}
		this.coretans.addAll(location, coretans);
	}
	public void sort() {
		if(coretans != null && !coretans.isEmpty()) {
			Collections.sort(coretans, new CoretanComparator());
		}
	}
}
