/*
 * Keeps a list of Komik objects in memory and stores it as a JSON array string under key "komik"
 * in a private SharedPreferences file. The constructor loads that array. addOrUpdate, delete and
 * reSort change only the in-memory Vector, and nothing reaches storage until save is called.
 * Entries are matched by id parsed as an int, so every id must be numeric or Integer.parseInt
 * throws.
 */
package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldadex.app.dravotor.v3.ds.Komik;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KomikModel {
	private static final String FILE_NAME = "application:v3:komikmodel";
	public static boolean FLAG_CLEAR_KOMIK_ON_CLOSE = false;

	/**
	 * Wipes the whole preferences file, so a later constructor finds no "komik" key and starts
	 * with savedRaw null.
	 */
	public static final void clear(Context context) {
		SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.clear();
		edit.commit();
	}
	
	private Context context;
	
	/**
	 * Stays null until something is loaded or added; count, get, delete, reSort and save all treat
	 * null as no data.
	 */
	private Vector<Komik> savedRaw;
	
	public KomikModel(Context context) {
		setContext(context);
		SharedPreferences p = getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String json = p.getString("komik", null);
		if(json != null) {
			try {
				JSONArray arr = new JSONArray(json);
				// Created before the loop, so a bad element part way through leaves the earlier
				// elements loaded.
				savedRaw = new Vector<Komik>();
				for(int i = 0; i < arr.length(); i++) {
					Komik objKomik = new Komik();
					objKomik.setJSONObject(arr.getJSONObject(i));
					savedRaw.addElement(objKomik);
				}
			} catch(JSONException e) {
				Log.d("BDB", "KomikModel - failed parse json");
			} catch(Exception e) {
				Log.d("BDB", "KomikModel - failed get komik");
			}
		}
	}
	
	/**
	 * Replaces a saved entry that has the same id, keeping its position, or appends the new entry.
	 * Returns true if at least one entry was appended, and also whenever savedRaw was null, even
	 * for an empty array. Example: saved ids 5 and 7, input 7 and 9: 7 replaces index 1, 9 is
	 * appended, and the result is true.
	 */
	public boolean addOrUpdate(Komik[] komiks) {
		//FLAG new komik
		boolean flagNewKomik = false;
		// if no saved raw komiks, add this komik to saved raw komiks
		if(savedRaw == null) {
			savedRaw = new Vector<Komik>();
			for(int i = 0; i < komiks.length; i++) {
				savedRaw.add(komiks[i]);
			}
			//set flag new komik
			flagNewKomik = true;
		} else {
			for(int i = 0; i < komiks.length; i++) {
				int newKomikId = Integer.parseInt(komiks[i].getId());
				//FLAG new komik
				boolean isNewKomik = true;
				for(int j = 0; j < savedRaw.size(); j++) {
					Komik itemKomik = savedRaw.elementAt(j);
					int itemKomikId = Integer.parseInt(itemKomik.getId());
					//if found komik 
					if(newKomikId == itemKomikId) {
						// update komik
						savedRaw.setElementAt(komiks[i], j);
						//set flag new komik
						isNewKomik = false;
						break;
					}
				}
				//if new komik
				if(isNewKomik) {
					//add to raw komiks
					savedRaw.addElement(komiks[i]);
					//set flag new komik
					flagNewKomik = true;
				}
			}
		 }
		return flagNewKomik;
	}
	
	public int count() {
		int cnt = 0;
		if(savedRaw != null)
			cnt = savedRaw.size(); 
		return cnt;
	}
	
	/**
	 * Removes at most one saved entry per input id; ids that are not present are ignored.
	 */
	public void delete(Komik[] komiks) {
		if(savedRaw != null) {
			for(int i = 0; i < komiks.length; i++) {
				int komikId = Integer.parseInt(komiks[i].getId());
				for(int j = 0; j < savedRaw.size(); j++) {
					Komik savedRawKomik = savedRaw.elementAt(j);
					int savedRawKomikId = Integer.parseInt(savedRawKomik.getId());
					if(komikId == savedRawKomikId) {
						savedRaw.removeElementAt(j);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns null, not an empty array, when nothing is held; the array is new but holds the same
	 * Komik objects.
	 */
	public Komik[] get() {
		Komik[] result = null;
		if(savedRaw != null) {
			result = new Komik[savedRaw.size()];
			savedRaw.copyInto(result);
		}
		return result;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Sorts a copy and writes it back index by index, so savedRaw keeps its size and takes the
	 * Comparator's order.
	 */
	public void reSort() {
		Komik[] komiks = null;
		if(savedRaw != null) {
			komiks = new Komik[savedRaw.size()];
			savedRaw.copyInto(komiks);
			Arrays.sort(komiks, new Comparator());
			// write the sorted order back
			for(int i = 0; i < komiks.length; i++) {
				savedRaw.setElementAt(komiks[i], i);
			}
		}
	}
	
	/**
	 * Each Komik is turned into JSON through its toString and parsed again; one whose toString
	 * yields non-JSON is logged and left out. Returns false when nothing is held or the commit
	 * fails.
	 */
	public boolean save() {
		boolean result = false;
		if(savedRaw != null) {
			JSONArray arr = new JSONArray();
			Enumeration<Komik> en = savedRaw.elements();
			while(en.hasMoreElements()) {
				Komik itemKomik = en.nextElement();
				try {
					JSONObject objData = new JSONObject(itemKomik.toString());
					arr.put(objData);
				} catch(JSONException e) {
					Log.d("BDB", "KomikModel - failed construct json");
				}
			}
			try {
				String data = arr.toString(3);
				SharedPreferences p = getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = p.edit();
				edit.putString("komik", data);
				result = edit.commit();
			} catch(JSONException e) {
				Log.d("BDB", "KomikModel - failed save");
			}
		}
		return result;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Orders by numeric id, largest first: ids "3" and "10" sort as 10 then 3, unlike string
	 * order.
	 */
	public static class Comparator implements java.util.Comparator<Komik> {
		@Override
		public int compare(Komik object1, Komik object2) {
			int result = 0;
			int komikId1 = Integer.parseInt(object1.getId());
			int komikId2 = Integer.parseInt(object2.getId());
			if(komikId1 < komikId2) {
				result = 1;
			} else if(komikId1 > komikId2) {
				result = -1;
			}
			return result;
		}
	}
	
}
