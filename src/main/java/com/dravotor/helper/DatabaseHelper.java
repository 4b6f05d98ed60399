/*
 * Wraps a prebuilt SQLite file shipped in the app assets. open() copies that file into the app's
 * databases directory on first run and keeps a writable handle in iDB, which the query and write
 * methods below use, so open() must succeed before any of them is called. A JSON map of table
 * names to column lists, read from a second asset in the constructor, filters the keys of incoming
 * JSON objects before insert, multipleInsert and update write them; the table and key column names
 * come reflectively from static fields of the model class. Read methods map cursor rows to Komik
 * and KomikPages objects by fixed column position, while migrateToCoreData groups joined komik and
 * page rows into Komik objects and passes them to KomikStorage.
 */
package com.dravotor.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.dev.BDBLog;
import com.dravotor.storage.KomikStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema version 3 is given to the superclass, so SQLiteOpenHelper runs onCreate or onUpgrade
 * against the copied file when open() first asks it for a writable handle.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used both as the asset file name and as the database file name, so open() copies the asset
	 * to a file of the same name.
	 */
	private static final String DB_NAME = "bdb_mobile.sqlite";

	/**
	 * Null disables both the asset copy in open() and the structure load, leaving tables null.
	 */
	private Context context;
	/**
	 * Stays null until open() succeeds; every query and write method dereferences it directly.
	 */
	private SQLiteDatabase iDB;
	/**
	 * Maps a table name to a JSON array of its column names; null when the structure asset is
	 * missing or unparsable, in which case isFieldExist accepts every key.
	 */
	private JSONObject tables;

	/**
	 * Values 0 to 4 select which local image column updateLocalPage writes.
	 */
	public static final int IMAGE_TYPE_SMALL = 0;
	public static final int IMAGE_TYPE_MED = 1;
	public static final int IMAGE_TYPE_LARGE = 2;
	public static final int IMAGE_TYPE_THUMB = 3;
	public static final int IMAGE_TYPE_THUMB_WEBSITE = 4;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 3);
		this.context = context;
		// Reads the structure asset once per helper instance; a null result leaves tables null.
		String result = loadTablesStructure();
		if (result != null) {
			try {
				tables = new JSONObject(result);
			} catch (JSONException e) {
				Log.e("DB", "failed to parse tables structure");
				e.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored file version is below 3, for example an
		// older copied file at version 2.
		Log.d("bdb", "ON UPGRADE DB FROM " + oldVersion + " to " + newVersion);
		// Only the step to version 3 exists: it adds the is_read column that getKomiks and
		// migrateToCoreData read as the last t_komik column.
		if (newVersion == 3) {
			try {
				String qAddIsRead = "alter table t_komik add column is_read integer not null default '0'";
				db.execSQL(qAddIsRead);

				String qUpdateIsRead = "update t_komik set is_read = '0'";
				db.execSQL(qUpdateIsRead);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.e("bdb", "failed to alter table in onUpgrade() : " + e.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("bdb", "ON CREATE DB version : " + db.getVersion());
		// Inside onCreate the file's stored version is still 0, so this branch is taken whenever
		// Android creates the schema.
		if (db.getVersion() == 0) {
			// The alter needs an existing t_komik table; on the empty file made by open() before
			// the copy, the table is absent and the SQLException is only logged.
			try {
				String qAddIsRead = "alter table t_komik add column is_read integer not null default '0'";
				db.execSQL(qAddIsRead);

				String qUpdateIsRead = "update t_komik set is_read = '0'";
				db.execSQL(qUpdateIsRead);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.e("bdb", "failed to alter table in onCreate() : " + e.toString());
			}
		}
	}

	/**
	 * create and copy database from asset if db file not exist
	 *
	 * must be open to be used
	 * @return true if success, otherwise false
	 */
	public boolean open() {
		// Every early return below hands back this value while it is still false.
		boolean isOpened = false;
		if (context != null) {
			File path = context.getDatabasePath(DB_NAME);
			Log.d("DB", "opening db, check is exist?");
			if (!path.exists()) {
				Log.d("DB", "db not exist");

				Log.d("DB", "create empty db (also create the path)");
				// Creating an empty database first makes the databases directory exist, so the
				// FileOutputStream below can create the target file. The asset copy then
				// overwrites the empty file, so its connection is closed first.
				getReadableDatabase();
				// super.close() is used because this class's close() only closes iDB, which is
				// still null at this point.
				super.close();

				// stream to read asset
				InputStream myInput;
				try {
					// On failure the empty database created above stays on disk, so a later open()
					// finds the file present and skips the copy.
					myInput = context.getAssets().open(DB_NAME);
				} catch (IOException e) {
					Log.e("DB", "failed to read the asset file");
					e.printStackTrace();
					return isOpened;
				}

				// output to write the db file
				OutputStream myOutput;
				String outFileName = path.getPath();

				try {
					myOutput = new FileOutputStream(outFileName);
				} catch (FileNotFoundException e) {
					Log.e("DB", "failed to open outputstream to copy db file");
					e.printStackTrace();
					// The finally block below is not reached from this branch, so the input stream
					// is closed here before returning.
					try {myInput.close();} catch (IOException e1) {}
					return isOpened;
				}

				// copying db
				try {
					// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
					// loop.
					byte[] buffer = new byte[1024];
					int length;
					while ((length=myInput.read(buffer)) > 0){
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
				} catch (IOException e) {
					Log.e("DB", "failed to write db file");
					e.printStackTrace();
					// The finally block still runs after this return and closes both streams;
					// whatever bytes were already written remain in the file.
					return isOpened;
				} finally {
					if (myInput != null) {
						try {myInput.close();} catch (IOException e) {}
					}
					if (myOutput != null) {
						try {myOutput.close();} catch (IOException e) {}
					}
				}
				Log.d("DB", "success copy db from asset!");
			} else {
				Log.d("DB", "db is exist, opening db at ");
			}

			// Opening the copied file lets SQLiteOpenHelper compare its stored version with 3:
			// version 0 triggers onCreate and a lower version triggers onUpgrade, which is where
			// is_read gets added.
			iDB = getWritableDatabase(); // open if exist, create if non exist
			Log.d("DB", "db version : " + iDB.getVersion());
			Log.d("DB", "db opened");
			isOpened = true;
		}
		return isOpened;
	}

	/**
	 * Inserts one JSON object as a row; true means only that the table name was found, since the
	 * row id returned by iDB.insert is not checked.
	 */
	public boolean insert(Class<?> model, JSONObject data) {
		String table_name = null;
		try {
			// getDeclaredField finds only fields declared on the model class itself; for a static
			// field the object passed to get is ignored, so String.class serves as any argument.
			table_name = (String) model.getDeclaredField("TABLE_NAME").get(String.class);
		} catch (IllegalArgumentException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		}

		if (table_name == null) {
			return false;
		}

		ContentValues cv = new ContentValues();
		// Each value is stored as the string from getString, so {"id":5,"title":"A","foo":1}
		// against a structure listing id and title gives id "5" and title "A", and foo is dropped.
		for(Iterator<String> iter = data.keys(); iter.hasNext();) {
			String key = iter.next();

			// only add to content value if field exist in the table
			if (isFieldExist(table_name, key)) {
				try {
					String val = data.getString(key);
					cv.put(key, val);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		iDB.insert(table_name, null, cv);

		return true;
	}

	/**
	 * Inserts each JSON object of the array as a row inside one transaction; entries that are not
	 * objects are logged and skipped.
	 */
	public boolean multipleInsert(Class<?> model, JSONArray data) {
		String table_name = null;
		try {
			table_name = (String) model.getDeclaredField("TABLE_NAME").get(String.class);
		} catch (IllegalArgumentException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		}

		if (table_name == null) {
			return false;
		}

		// Counts rows handed to iDB.insert, not rows stored: for an array of three entries where
		// one is not an object the count is 2 and the result true.
		int row_id = 0;
		JSONObject row_data;

		// One transaction groups all rows into a single commit; because setTransactionSuccessful
		// is reached regardless of per-row outcome, a failed row does not roll back the others.
		iDB.beginTransaction();
		for (int i = 0; i < data.length(); i++) {
			try {
				row_data = data.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				row_data = null;
				Log.e("bdb", "error get row of jsonarray");
			}
			if (row_data != null) {
				ContentValues cv = new ContentValues();
				for(Iterator<String> iter = row_data.keys(); iter.hasNext();) {
					String key = iter.next();

					// only add to content value if field exist in the table
					if (isFieldExist(table_name, key)) {
						try {
							String val = row_data.getString(key);
							cv.put(key, val);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					iDB.insert(table_name, null, cv);
				} catch (Exception e) {
					BDBLog.e(e);
				}

				row_id++;
			}
		}
		// Must come before endTransaction, which then commits instead of rolling back.
		iDB.setTransactionSuccessful();
		Log.d("bdb", "success! " + row_id + " row(s) inserted");
		iDB.endTransaction();

		// An empty array writes nothing and returns false.
		return (row_id > 0);
	}

	/**
	 * Updates the row whose PRIMARY_KEY column equals the matching value in data; the key column
	 * is also written back into cv with that same value.
	 */
	public boolean update(Class<?> model, JSONObject data) {
		String table_name = null;
		try {
			table_name = (String) model.getDeclaredField("TABLE_NAME").get(String.class);
		} catch (IllegalArgumentException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("DB", "unable to get tablename from class");
			e.printStackTrace();
		}

		if (table_name == null) {
			return false;
		}

		String pk_field_name = null;
		try {
			pk_field_name = (String) model.getDeclaredField("PRIMARY_KEY").get(String.class);
		} catch (IllegalArgumentException e) {
			Log.e("DB", "unable to get primary key from class");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e("DB", "unable to get primary key from class");
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("DB", "unable to get primary key from class");
			e.printStackTrace();
		}

		if (pk_field_name == null) {
			return false;
		}

		String pk_field_value = null;

		ContentValues cv = new ContentValues();
		for(Iterator<String> iter = data.keys(); iter.hasNext();) {
			String key = iter.next();

			// only add to content value if field exist in the table
			if (isFieldExist(table_name, key)) {
				try {
					String val = data.getString(key);
					cv.put(key, val);

					// Matched case-insensitively, like isFieldExist; when data has no key of that
					// name, pk_field_value stays null.
					if (key.equalsIgnoreCase(pk_field_name)) {
						pk_field_value = val;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d("test", "update master primary key = " + pk_field_name);
		Log.d("test", "update master primary key value = " + pk_field_value);

		StringBuffer whereClause = new StringBuffer()
		.append(pk_field_name)
		.append(" = ?");
		// The number of affected rows is not checked: true is returned whenever both names were
		// resolved from the class.
		iDB.update(table_name, cv, whereClause.toString(), new String[] {pk_field_value});

		return true;
	}

	/**
	 * Returns the highest id in t_komik, or null when the table is empty; limit 1 keeps the loop
	 * to at most one pass.
	 */
	public String getLastKomikId() {
		String query = "select id from t_komik order by id desc limit 1";
		Cursor cursor= iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int max = cursor.getCount();
		int id_index = 0;
		String id = null;
		for (int b = 0; b < max; b++) {
			id = cursor.getString(id_index);

			cursor.moveToNext();
		}

		cursor.close();
		return id;
	}

	/**
	 * Same as getLastKomikId but over t_komik_pages.
	 */
	public String getLastKomikPagesId() {
		String query = "select id from t_komik_pages order by id desc limit 1";
		Cursor cursor= iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int max = cursor.getCount();
		int id_index = 0;
		String id = null;
		for (int b = 0; b < max; b++) {
			id = cursor.getString(id_index);

			cursor.moveToNext();
		}

		cursor.close();
		return id;
	}

	/**
	 * check if field is exist in table
	 * @param tableName
	 * @param fieldName
	 * @return true if exist (or if no table structure is loaded), false if not exist
	 */
	private boolean isFieldExist(String tableName, String fieldName) {
		// without a loaded table structure every field is accepted
		boolean isFieldOK = (tables == null);

		if (tables != null) {
			// isNull is true both for a missing table name and for a JSON null value, and either
			// leaves isFieldOK false.
			if (!tables.isNull(tableName)) {
				JSONArray fields = null;
				try {
					fields = tables.getJSONArray(tableName);
				} catch (JSONException e) {
					Log.e("DB", "failed get fields from table structure of table : " + tableName);
					e.printStackTrace();
				}

				if (fields != null) {
					for (int i = 0; i < fields.length(); i++) {
						String field = null;
						try {
							field = fields.getString(i);
							if (field.equalsIgnoreCase(fieldName)) {
								isFieldOK = true;
								break;
							}
						} catch (JSONException e) {
							Log.e("DB", "failed get field name from table structure of table : " + tableName);
							e.printStackTrace();
						}
					}
				}
			}
		}

		return isFieldOK;
	}

	/**
	 * load tables structure from asset file
	 * @return the file content as String if success, otherwise null
	 */
	private String loadTablesStructure() {
		// Reads db_structure.json whole into memory and returns it as text, or null if the asset
		// cannot be opened or read.
		String result = null;
		if (context != null) {
			// stream to read asset
			InputStream myInput;
			try {
				myInput = context.getAssets().open("db_structure.json");
			} catch (IOException e) {
				Log.e("DB", "failed to read the asset file");
				e.printStackTrace();
				return result;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0){
					baos.write(buffer, 0, length);
				}

				// Set only after the whole stream is read; an IOException part way leaves result
				// null.
				result = baos.toString();
			} catch (IOException e) {
				Log.e("DB", "failed to write load to output stream");
				e.printStackTrace();
			} finally {
				if (myInput != null) {
					try {
						myInput.close();
					} catch (IOException e) {}
				}

				try {
					baos.close();
				} catch (IOException e) {}
			}
		}

		return result;
	}

	@Override
	public void close() {
		if (iDB != null) {
			iDB.close();
			Log.d("DB", "db closed");
		}
	}

	/**
	 * Lists active komiks newest id first, each joined with its page_id '0' row to get thumbnail
	 * URLs; returns null rather than an empty array when nothing matches.
	 */
	public Komik[] getKomiks() {
		StringBuffer query = new StringBuffer("select tk.*, tkp.img_thumb, tkp.img_thumb_local ");
		query.append("from t_komik as tk, t_komik_pages as tkp ");
		query.append("where tk.id = tkp.komik_id and tkp.page_id = '0' and tk.active = '1' order by tk.id desc");
		// Columns are read by position: the 14 t_komik columns in table order, with is_read last
		// as appended by the alter, followed by img_thumb and img_thumb_local, so adding a t_komik
		// column shifts every index after it.
		Cursor cursor= iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		int col = 0;
		Komik[] komiks = null;
		for (int i = 0; i < count; i++) {
			/* t_komik */
			String komikId = cursor.getString(col++);
			String komikType = cursor.getString(col++);
			String komikFeatured = cursor.getString(col++);
			String komikTitle = cursor.getString(col++);
			String komikSubTitle = cursor.getString(col++);
			String komikVol = cursor.getString(col++);
			String komikAuthor = cursor.getString(col++);
			String komikDesc = cursor.getString(col++);
			String komikActive = cursor.getString(col++);
			String komikShareUrl = cursor.getString(col++);
			String komikDateAdded = cursor.getString(col++);
			String komikDatePublished = cursor.getString(col++);
			String komikDateModified = cursor.getString(col++);
			String komikIsRead = cursor.getString(col++);

			/* t_komik_pages cols */
			String thumbUrl = cursor.getString(col++);
			String localThumb = cursor.getString(col++);
			// Reset so the next row is read from column 0 again.
			col = 0;

			Komik komik = new Komik();
			komik.setId(komikId);
			komik.setType(komikType);
			// Only the text "1" counts as true; "0" or any other value gives false.
			komik.setFeatured(komikFeatured.equalsIgnoreCase("1") ? true : false);
			komik.setTitle(komikTitle);
			komik.setSubtitle(komikSubTitle);
			komik.setVolume(komikVol);
			komik.setAuthor(komikAuthor);
			komik.setDescription(komikDesc);
			komik.setActive(komikActive.equalsIgnoreCase("1") ? true : false);
			komik.setShareUrl(komikShareUrl);
			komik.setDateAdded(komikDateAdded);
			komik.setDatePublished(komikDatePublished);
			komik.setDateModified(komikDateModified);
			komik.setRead(komikIsRead.equalsIgnoreCase("1") ? true : false);
			komik.setRemoteThumbnailUrl(thumbUrl);
			komik.setLocalThumbnailUrl(localThumb);
			// Sized to the cursor count on the first row, so zero rows leave the result null.
			if (komiks == null) komiks = new Komik[count];
			komiks[i] = komik;

			cursor.moveToNext();
		}

		cursor.close();
		return komiks;
	}

	/**
	 * Same mapping as getKomiks, limited to the given ids: ["3","7"] builds "tk.id in (?, ?)" and
	 * binds both as arguments; returns null when no row matches.
	 */
	public ArrayList<Komik> getKomiks(ArrayList<String> filter) {
		StringBuffer query = new StringBuffer("select tk.*, tkp.img_thumb, tkp.img_thumb_local ");
		query.append("from t_komik as tk, t_komik_pages as tkp ");
		query.append("where tk.id in (");
		for (int i = 0; i < filter.size(); i++) {
			query.append("?");
			if (i < (filter.size()-1)) {
				query.append(", ");
			}
		}
		query.append(") and tk.id = tkp.komik_id and tkp.page_id = '0' and tk.active = '1' order by tk.id desc");
		Cursor cursor= iDB.rawQuery(query.toString(), filter.toArray(new String[filter.size()]));
		cursor.moveToFirst();
		int count = cursor.getCount();
		int col = 0;
		ArrayList<Komik> komiks = null;
		for (int i = 0; i < count; i++) {
			/* t_komik */
			String komikId = cursor.getString(col++);
			String komikType = cursor.getString(col++);
			String komikFeatured = cursor.getString(col++);
			String komikTitle = cursor.getString(col++);
			String komikSubTitle = cursor.getString(col++);
			String komikVol = cursor.getString(col++);
			String komikAuthor = cursor.getString(col++);
			String komikDesc = cursor.getString(col++);
			String komikActive = cursor.getString(col++);
			String komikShareUrl = cursor.getString(col++);
			String komikDateAdded = cursor.getString(col++);
			String komikDatePublished = cursor.getString(col++);
			String komikDateModified = cursor.getString(col++);
			String komikIsRead = cursor.getString(col++);

			/* t_komik_pages cols */
			String thumbUrl = cursor.getString(col++);
			String localThumb = cursor.getString(col++);
			col = 0;

			Komik komik = new Komik();
			komik.setId(komikId);
			komik.setType(komikType);
			komik.setFeatured(komikFeatured.equalsIgnoreCase("1") ? true : false);
			komik.setTitle(komikTitle);
			komik.setSubtitle(komikSubTitle);
			komik.setVolume(komikVol);
			komik.setAuthor(komikAuthor);
			komik.setDescription(komikDesc);
			komik.setActive(komikActive.equalsIgnoreCase("1") ? true : false);
			komik.setShareUrl(komikShareUrl);
			komik.setDateAdded(komikDateAdded);
			komik.setDatePublished(komikDatePublished);
			komik.setDateModified(komikDateModified);
			komik.setRead(komikIsRead.equalsIgnoreCase("1") ? true : false);
			komik.setRemoteThumbnailUrl(thumbUrl);
			komik.setLocalThumbnailUrl(localThumb);
			if (komiks == null) {
				komiks = new ArrayList<Komik>();
			}
			komiks.add(komik);

			cursor.moveToNext();
		}

		cursor.close();
		return komiks;
	}

	/**
	 * Same as getKomiks(ArrayList) but filters on the vol column instead of id.
	 */
	public ArrayList<Komik> getKomiksByVolumes(ArrayList<String> filter) {
		StringBuffer query = new StringBuffer("select tk.*, tkp.img_thumb, tkp.img_thumb_local ");
		query.append("from t_komik as tk, t_komik_pages as tkp ");
		query.append("where tk.vol in (");
		for (int i = 0; i < filter.size(); i++) {
			query.append("?");
			if (i < (filter.size()-1)) {
				query.append(", ");
			}
		}
		query.append(") and tk.id = tkp.komik_id and tkp.page_id = '0' and tk.active = '1' order by tk.id desc");
		Cursor cursor= iDB.rawQuery(query.toString(), filter.toArray(new String[filter.size()]));
		cursor.moveToFirst();
		int count = cursor.getCount();
		int col = 0;
		ArrayList<Komik> komiks = null;
		for (int i = 0; i < count; i++) {
			/* t_komik */
			String komikId = cursor.getString(col++);
			String komikType = cursor.getString(col++);
			String komikFeatured = cursor.getString(col++);
			String komikTitle = cursor.getString(col++);
			String komikSubTitle = cursor.getString(col++);
			String komikVol = cursor.getString(col++);
			String komikAuthor = cursor.getString(col++);
			String komikDesc = cursor.getString(col++);
			String komikActive = cursor.getString(col++);
			String komikShareUrl = cursor.getString(col++);
			String komikDateAdded = cursor.getString(col++);
			String komikDatePublished = cursor.getString(col++);
			String komikDateModified = cursor.getString(col++);
			String komikIsRead = cursor.getString(col++);

			/* t_komik_pages cols */
			String thumbUrl = cursor.getString(col++);
			String localThumb = cursor.getString(col++);
			col = 0;

			Komik komik = new Komik();
			komik.setId(komikId);
			komik.setType(komikType);
			komik.setFeatured(komikFeatured.equalsIgnoreCase("1") ? true : false);
			komik.setTitle(komikTitle);
			komik.setSubtitle(komikSubTitle);
			komik.setVolume(komikVol);
			komik.setAuthor(komikAuthor);
			komik.setDescription(komikDesc);
			komik.setActive(komikActive.equalsIgnoreCase("1") ? true : false);
			komik.setShareUrl(komikShareUrl);
			komik.setDateAdded(komikDateAdded);
			komik.setDatePublished(komikDatePublished);
			komik.setDateModified(komikDateModified);
			komik.setRead(komikIsRead.equalsIgnoreCase("1") ? true : false);
			komik.setRemoteThumbnailUrl(thumbUrl);
			komik.setLocalThumbnailUrl(localThumb);
			if (komiks == null) {
				komiks = new ArrayList<Komik>();
			}
			komiks.add(komik);

			cursor.moveToNext();
		}

		cursor.close();
		return komiks;
	}

	/**
	 * Returns a komik's pages ordered by page_id, leaving out the page_id '0' row that getKomiks
	 * reads for thumbnails; null when there are none.
	 */
	public KomikPages[] getKomikPages(String komikId) {
		StringBuffer query = new StringBuffer("select tkp.* from t_komik_pages as tkp where tkp.komik_id = ?");
		query.append(" and tkp.page_id != '0' order by tkp.page_id");
		// String.valueOf turns a null komikId into the text "null", which then matches no row.
		Cursor cursor= iDB.rawQuery(query.toString(), new String[] {String.valueOf(komikId)});
		cursor.moveToFirst();
		int count = cursor.getCount();
		int col = 0;
		KomikPages[] komikPages = null;
		for (int i = 0; i < count; i++) {
			/* t_komik_pages */
			String kpId = cursor.getString(col++);
			String kpKomikId = cursor.getString(col++);
			String kpPageId = cursor.getString(col++);
			String kpImgSmall = cursor.getString(col++);
			String kpImgMed = cursor.getString(col++);
			String kpImgLarge = cursor.getString(col++);
			String kpImgThumb = cursor.getString(col++);
			String kpImgThumbWebsite = cursor.getString(col++);
			String kpDateAdded = cursor.getString(col++);
			String kpDateModified = cursor.getString(col++);
			String kpImgSmallLocal = cursor.getString(col++);
			String kpImgMedLocal = cursor.getString(col++);
			String kpImgLargeLocal = cursor.getString(col++);

			col = 0;

			KomikPages page = new KomikPages();
			page.setId(kpId);
			page.setKomikId(kpKomikId);
			page.setPageId(kpPageId);
			page.setImageSmallUrl(kpImgSmall);
			page.setImageMedUrl(kpImgMed);
			page.setImageLargeUrl(kpImgLarge);
			page.setThumbUrl(kpImgThumb);
			page.setThumWebsiteUrl(kpImgThumbWebsite);
			page.setDateAdded(kpDateAdded);
			page.setDateModified(kpDateModified);
			page.setImageSmallLocal(kpImgSmallLocal);
			page.setImageMedLocal(kpImgMedLocal);
			page.setImageLargeLocal(kpImgLargeLocal);
			if (komikPages == null) komikPages = new KomikPages[count];
			komikPages[i] = page;

			cursor.moveToNext();
		}

		cursor.close();
		return komikPages;
	}

	/**
	 * Loads every active komik with all its page rows in one joined query, builds one Komik per
	 * komik id, then hands the list to KomikStorage; returns true only when at least one komik was
	 * found.
	 */
	public boolean migrateToCoreData() {
		long currentTime = System.currentTimeMillis();
		BDBLog.d("start migrating sqlite to core data ...");
		StringBuffer query = new StringBuffer("SELECT temp.*, ");
		query.append("tkp.id AS komik_pages_id, tkp.date_added, tkp.date_modified, ");
		query.append("tkp.img_large, tkp.img_med, tkp.img_small, tkp.img_thumb, ");
		query.append("tkp.img_thumb_website, tkp.komik_id, tkp.page_id, ");
		query.append("tkp.img_large_local, tkp.img_med_local, tkp.img_small_local, ");
		query.append("tkp.img_thumb_local, tkp.img_thumb_website_local ");
		query.append("FROM (SELECT * FROM t_komik AS tk_in WHERE ");
		// The outer ORDER BY decides the final row order; within one komik no order is set for its
		// pages, so they are added in whatever order SQLite returns them.
		query.append("tk_in.active = '1' ORDER BY tk_in.date_published DESC) AS temp ");
		// A JOIN with WHERE works as an inner join: a komik with no page rows at all is left out
		// of the result.
		query.append("JOIN t_komik_pages AS tkp WHERE temp.id = tkp.komik_id ");
		query.append("ORDER BY temp.date_published DESC, temp.id");
		BDBLog.d(query.toString());
		Cursor cursor = iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		BDBLog.d("result count : " + count + " in " + (System.currentTimeMillis() - currentTime) + " ms");
		int col = 0;
		Vector<Komik> vKomik = null;
		Komik komik = null;
		String lastKomikId = null;
		for (int i = 0; i < count; i++) {
			/* t_komik */
			String komikId = cursor.getString(col++);
			String komikType = cursor.getString(col++);
			String komikFeatured = cursor.getString(col++);
			String komikTitle = cursor.getString(col++);
			String komikSubTitle = cursor.getString(col++);
			String komikVol = cursor.getString(col++);
			String komikAuthor = cursor.getString(col++);
			String komikDesc = cursor.getString(col++);
			String komikActive = cursor.getString(col++);
			String komikShareUrl = cursor.getString(col++);
			String komikDateAdded = cursor.getString(col++);
			String komikDatePublished = cursor.getString(col++);
			String komikDateModified = cursor.getString(col++);
			String komikIsRead = cursor.getString(col++);

			/* t_komik_pages */
			String kpId = cursor.getString(col++);
			String kpDateAdded = cursor.getString(col++);
			String kpDateModified = cursor.getString(col++);
			String kpImgLarge = cursor.getString(col++);
			String kpImgMed = cursor.getString(col++);
			String kpImgSmall = cursor.getString(col++);
			String kpImgThumb = cursor.getString(col++);
			String kpImgThumbWebsite = cursor.getString(col++);
			String kpKomikId = cursor.getString(col++);
			String kpPageId = cursor.getString(col++);

			String loacalLarge = cursor.getString(col++);
			String loacalMed = cursor.getString(col++);
			String loacalSmall = cursor.getString(col++);
			String loacalImgThumb = cursor.getString(col++);
			String loacalImgThumbWebsite = cursor.getString(col++);

			col = 0;

			// Rows are grouped by comparing against the previous komik id, so the rows of one
			// komik must come back next to each other; the id after the date keeps them together.
			if (lastKomikId == null || !lastKomikId.equals(komikId)) {
				komik = new Komik();
				komik.setId(komikId);
				komik.setType(komikType);
				komik.setFeatured(komikFeatured.equalsIgnoreCase("1") ? true : false);
				komik.setTitle(komikTitle);
				komik.setSubtitle(komikSubTitle);
				komik.setVolume(komikVol);
				komik.setAuthor(komikAuthor);
				komik.setDescription(komikDesc);
				komik.setActive(komikActive.equalsIgnoreCase("1") ? true : false);
				komik.setShareUrl(komikShareUrl);
				komik.setDateAdded(komikDateAdded);
				komik.setDatePublished(komikDatePublished);
				komik.setDateModified(komikDateModified);
				komik.setRead(komikIsRead.equalsIgnoreCase("1") ? true : false);
				lastKomikId = komikId;

				if (vKomik == null) vKomik = new Vector<Komik>();
				vKomik.addElement(komik);
			}

			// Rows (9, page 0), (9, page 1), (9, page 2), (4, page 0) give two komiks: 9 with a
			// thumbnail and two pages, 4 with a thumbnail and no pages; a komik without a page 0
			// row keeps no thumbnail.
			if (kpPageId.equalsIgnoreCase("0")) {
				komik.setRemoteThumbnailUrl(kpImgThumb);
				komik.setLocalThumbnailUrl(loacalImgThumb);
			} else {
				KomikPages page = new KomikPages();
				page.setId(kpId);
				page.setKomikId(kpKomikId);
				page.setPageId(kpPageId);
				page.setImageSmallUrl(kpImgSmall);
				page.setImageMedUrl(kpImgMed);
				page.setImageLargeUrl(kpImgLarge);
				page.setThumbUrl(kpImgThumb);
				page.setThumWebsiteUrl(kpImgThumbWebsite);
				page.setDateAdded(kpDateAdded);
				page.setDateModified(kpDateModified);
				page.setImageSmallLocal(loacalSmall);
				page.setImageMedLocal(loacalMed);
				page.setImageLargeLocal(loacalLarge);

				komik.addPage(page);
			}

			cursor.moveToNext();
		}
		cursor.close();

		if (vKomik != null && !vKomik.isEmpty()) {
			BDBLog.d("inserting " + vKomik.size() + " komik(s) to core data");
			// Calls beginTransaction, putKomiks and commit on KomikStorage in that order, once for
			// the whole list.
			KomikStorage dbComik = KomikStorage.beginTransaction(context);
			dbComik.putKomiks(vKomik);
			dbComik.commit(context);
			BDBLog.d("inserted in " + (System.currentTimeMillis() - currentTime) + " ms");
			return true;
		}

		BDBLog.d("no komiks need to insert");
		return false;
	}

	/**
	 * Returns the nearest komik with a lower id, active or not, as a Bundle with keys "komik id",
	 * "volume" and "subtitle"; null when there is none.
	 */
	public Bundle getPrevKomik(String komikId) {
		StringBuffer query = new StringBuffer("select id, vol, subtitle from t_komik where id < ?");
		query.append(" order by id desc limit 1");

		Cursor cursor = iDB.rawQuery(query.toString(), new String[] {String.valueOf(komikId)});
		cursor.moveToFirst();
		int count = cursor.getCount();

		Bundle data = null;
		for (int i = 0; i < count; i++) {

			if (i == 0) data = new Bundle();

			String id = cursor.getString(0);
			String vol = cursor.getString(1);
			String title = cursor.getString(2);

			data.putString("komik id", id);
			data.putString("volume", vol);
			data.putString("subtitle", title);
		}

		cursor.close();
		return data;
	}

	/**
	 * Returns the nearest komik with a higher id, active or not, with the same keys as
	 * getPrevKomik plus "share url"; null when there is none.
	 */
	public Bundle getNextKomik(String komikId) {
		StringBuffer query = new StringBuffer("select id, vol, subtitle, share_url from t_komik where id > ?");
		query.append(" order by id asc limit 1");

		Cursor cursor = iDB.rawQuery(query.toString(), new String[] {String.valueOf(komikId)});
		cursor.moveToFirst();
		int count = cursor.getCount();

		Bundle data = null;
		for (int i = 0; i < count; i++) {

			if (i == 0) data = new Bundle();

			String id = cursor.getString(0);
			String vol = cursor.getString(1);
			String title = cursor.getString(2);
			String url = cursor.getString(3);

			data.putString("komik id", id);
			data.putString("volume", vol);
			data.putString("subtitle", title);
			data.putString("share url", url);
		}

		cursor.close();
		return data;
	}

	/**
	 * update local page komik by komik id and page id
	 */
	public void updateLocalPage(int type, String localPath, String komikId, String pageId) {
		ContentValues cv = new ContentValues();
		String fieldName = null;
		switch (type) {
		case IMAGE_TYPE_SMALL:
			fieldName = "img_small_local";
			break;
		case IMAGE_TYPE_MED:
			fieldName = "img_med_local";
			break;
		case IMAGE_TYPE_LARGE:
			fieldName = "img_large_local";
			break;
		case IMAGE_TYPE_THUMB:
			fieldName = "img_thumb_local";
			break;
		case IMAGE_TYPE_THUMB_WEBSITE:
			fieldName = "img_thumb_website_local";
			break;
		default:
			break;
		}
		cv.put(fieldName, localPath);
		// When no row matches the pair, nothing is written and no error is raised.
		iDB.update("t_komik_pages", cv, "komik_id = ? and page_id = ?", new String[] {komikId, pageId});
	}

	/**
	 * Returns the ids of active komiks marked read, or null rather than an empty list when there
	 * are none.
	 */
	public ArrayList<String> getReadKomikId() {
		StringBuffer query = new StringBuffer("select id from t_komik where active = '1' and is_read = '1'");
		Log.d("DB", query.toString());
		Cursor cursor= iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int count = cursor.getCount();

		Log.d("DB", "result count : " + count);
		ArrayList<String> data = null;

		for (int i = 0; i < count; i++) {
			String id = cursor.getString(0);

			if (data == null) data = new ArrayList<String>();
			data.add(id);

			cursor.moveToNext();
		}

		cursor.close();
		return data;
	}

	/**
	 * Marks one komik as read by id; getReadKomikId then includes it while it stays active.
	 */
	public void hitAsRead(String komikId) {
		StringBuffer query = new StringBuffer("update t_komik set is_read = '1' where id = ?");
		Log.d("DB", query.toString());

		iDB.execSQL(query.toString(), new Object[] {String.valueOf(komikId)});
	}

	/**
	 * A count query always yields exactly one row, so the loop runs once: 12 active komiks give
	 * "12", parsed to 12.
	 */
	public int countActiveKomik() {
		StringBuffer query = new StringBuffer("select count(id) as count from t_komik where active = '1'");
		Cursor cursor = iDB.rawQuery(query.toString(), null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		int i = 0;
		int data = 0;
		while (i < count) {
			String txtCount = cursor.getString(0);
			data = Integer.parseInt(txtCount);

			i++;
			cursor.moveToNext();
		}

		cursor.close();
		return data;
	}

	/**
	 * Marks every komik unread, active or not, the same reset that onCreate and onUpgrade apply
	 * after adding is_read.
	 */
	public void clearReadKomiks() {
		String qUpdateIsRead = "update t_komik set is_read = '0'";
		iDB.execSQL(qUpdateIsRead);
	}
}
