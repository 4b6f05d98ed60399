/*
 * Holds Komik records keyed by id in a TreeMap that is loaded from a JSON array under the key
 * "komik" in the same preferences file as CoretanStorage. The map orders ids numerically from
 * highest to lowest. getKomiks, the next and previous lookups and commit all follow that order.
 * Lookups, read flags and page replacement act on the in-memory objects, and nothing is saved
 * until commit(context) writes the whole map back.
 */
package com.dravotor.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.dev.BDBLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KomikStorage {
	/**
	 * Orders by publication date, newest first: when lhs is later, date2.compareTo(date1) is
	 * negative, so lhs sorts earlier. If either date fails to parse, the result stays 0 and the
	 * two items count as equal.
	 */
	public static class KomikComparator implements Comparator<Komik> {
	    @Override
	    public int compare(Komik lhs, Komik rhs) {
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	Date date1;
	    	Date date2;
	    	int res = 0;
			try {
				date1 = sdf.parse(lhs.getDatePublished());
		    	date2 = sdf.parse(rhs.getDatePublished());
		    	res = date2.compareTo(date1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    	
	        return res;
	    }
	}
	private static final String FILENAME = "dravotor:v3:coretan-storage:&6she3";
	/**
	 * Null until the first item is loaded or put; the keys are ordered by the comparator from
	 * onCreateKomikMap.
	 */
	private TreeMap<String, Komik> komiks;
	
	/**
	 * Results follow the order of ids, and each id takes at most one match because of the break.
	 * Ids with no match are skipped, and a repeated id adds the same komik again. Returns null
	 * when nothing matched.
	 */
	public List<Komik> findKomikByIds(List<String> ids) {
		Vector<Komik> res = null;
		if(komiks != null && ! komiks.isEmpty()) {
			
			for(String id : ids) {
				for(Komik komik : komiks.values()) {
					if(komik.getId().equals(id)) {
						if(res == null) {
							res = new Vector<Komik>();
						}
						res.addElement(komik);
						break;
					}
				}
			}
		}
		return res;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private KomikStorage(Context context) {
		SharedPreferences sp;
		int mode = Context.MODE_PRIVATE;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		sp = context.getSharedPreferences(FILENAME, mode);
		
		String jsonItems;
		jsonItems = sp.getString("komik", null);
		komiks = null;
		if(jsonItems != null) {
			JSONArray jArr = null;
			try {
				jArr = new JSONArray(jsonItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jArr != null) {
				for(int i = 0 ; i < jArr.length() ; i++) {
					try {
						JSONObject obj = jArr.getJSONObject(i);
						Komik item = new Komik();
						item.parse(obj);
						if(komiks == null) {
							komiks = onCreateKomikMap();
						}
						// A later element with the same id replaces an earlier one. An id that
						// Integer.parseInt rejects makes the map comparator throw
						// NumberFormatException, which this catch does not handle.
						komiks.put(item.getId(), item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	public static KomikStorage beginTransaction(Context context) {
		return new KomikStorage(context);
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
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean commit(Context context) {
		SharedPreferences sp;
		int mode = Context.MODE_PRIVATE;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		sp = context.getSharedPreferences(FILENAME, mode);
		SharedPreferences.Editor edit = sp.edit();
		 
		if(komiks != null && !komiks.isEmpty() ) {
			JSONArray jArr = null;
			// keySet follows the comparator, so the stored array lists komiks from the highest id
			// to the lowest.
			for(String key : komiks.keySet()) {
				Komik item = komiks.get(key);
				if(jArr == null) {
					jArr = new JSONArray();
				}
				try {
					jArr.put(new JSONObject(item.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(jArr != null) {
				edit.putString("komik", jArr.toString());
			} else {
				edit.putString("komik", null);
			}
		} else {
			edit.putString("komik", null);
		}
		return edit.commit();
	}

	public Komik findKomikById(String id) {
		if(komiks != null && !komiks.isEmpty()) {
			// The lookup goes through the numeric comparator, so "07" and "7" both parse to 7 and
			// find the same entry.
			return komiks.get(id);
		}
		return null;
	}

	public Komik findKomikByVol(String volume) {
		if(komiks != null && ! komiks.isEmpty()) {
			for(Komik temp : komiks.values()) {
				if(temp.getVolume().equals(volume)) {
					return temp;
				}
			}
		}
		return null;
	}
	/**
	 * Returns the element just before the match in descending order, which is the next higher id:
	 * with stored ids 5, 4 and 3, an argument of "4" returns the komik with id 5. Returns null
	 * when the match is first or absent.
	 */
	public Komik findNextKomikById(String komikId) {
		if(komiks != null && !komiks.isEmpty()) {
			List<Komik> temp = getKomiks();
			Komik prev = null;
			for(Komik _komik : temp) {
				if(_komik.getId().equals(komikId)) {
					return prev;
				}
				prev = _komik;
			}
		}
		return null;
	}

	/**
	 * Returns the element just after the match, which is the next lower id: with 5, 4 and 3
	 * stored, "4" gives 3. Returns null when the match is last or absent.
	 */
	public Komik findPrevKomikById(String komikId) {
		if(komiks != null && !komiks.isEmpty()) {
			List<Komik> temp = getKomiks();
			Komik next = null;
			boolean isNext = false;
			for(Komik _komik : temp) {
				if(isNext) {
					next = _komik;
					break;
				}
				if(_komik.getId().equals(komikId)) {
					isNext = true;
				}
			}
			return next;
		}
		return null;
	}

	/**
	 * A new list in descending id order holding the same Komik objects, so changing an item
	 * changes the stored one; null when the map is empty.
	 */
	public List<Komik> getKomiks() {
		List<Komik> res = null;
		if(komiks != null && !komiks.isEmpty()) {
			for(String key : komiks.keySet()) {
				Komik item = komiks.get(key);
				if(res == null) {
					res = new ArrayList<Komik>();
				}
				res.add(item);
			}
		}
		return res;
	}
	/**
	 * Keeps only the items flagged as read; null when none are.
	 */
	public List<Komik> getReadKomiks() {
		List<Komik> res = null;
		if(komiks != null && !komiks.isEmpty()) {
			for(String key : komiks.keySet()) {
				Komik item = komiks.get(key);
				if(item.isRead()) {
					if(res == null) {
						res = new ArrayList<Komik>();
					}
					res.add(item);
				}
				
			}
		}
		return res;
	}

	/**
	 * An existing komik with the same id is replaced.
	 */
	public void putKomik(Komik komik) {
		if(komiks == null) {
			komiks = onCreateKomikMap();
		}
		komiks.put(komik.getId(), komik);
	}
	public void putKomiks(Collection<Komik> komiks) {
		if(this.komiks == null) {
			this.komiks = onCreateKomikMap();
		}
		
		for(Komik komik : komiks) {
			this.komiks.put(komik.getId(), komik);
		}
	}
	/**
	 * Flags change only in memory; call commit to save them.
	 */
	public void resetReadKomiks() {
		if(komiks != null && !komiks.isEmpty()) {
			for(Komik komik : komiks.values()) {
				komik.setRead(false);
			}
		}
	}
	public void setKomikAsRead(String komikId) {
		Komik komik = findKomikById(komikId);
		if(komik != null) {
			komik.setRead(true);
		}
	}

	/**
	 * Replaces, in the Vector that getPages returns, the first page whose id equals result's id.
	 * Returns false when the komik, its pages or a page with that id is not found.
	 */
	public boolean updateKomikPage(KomikPages result) {
		BDBLog.d("updating komik page [komik id, komik page id]: " + result.getKomikId() + ", " + result.getId());
		Komik komik = findKomikById(result.getKomikId());
		if(komik != null) {
			BDBLog.d("komik with id " + result.getKomikId() + " found, start find komik page id " + result.getId());
			Vector<KomikPages> pagesVector = komik.getPages();
			if(pagesVector != null && !pagesVector.isEmpty()) {
				for(int i = 0 ; i < pagesVector.size() ; i++) {
					KomikPages item = pagesVector.elementAt(i);
					if(item.getId().equals(result.getId())) {
						BDBLog.d("updating komik page id " + result.getId());
						pagesVector.setElementAt(result, i);
						return true;
					}
				}
			}
		}
		BDBLog.d("komik page id " + result.getId() + " not updated");
		return false;
	}
	/**
	 * Protected, so a subclass can supply its own ordering. As an example, for lhs "9" and rhs
	 * "10" the comparator returns 10 - 9 = 1, so "9" sorts after "10".
	 */
	protected TreeMap<String, Komik> onCreateKomikMap() {
		// keys are numeric ids, ordered descending
		return new TreeMap<String, Komik>(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int lhsId = Integer.parseInt(lhs);
				int rhsId = Integer.parseInt(rhs);
				return rhsId - lhsId;
			}
		});
	}
}
