/*
 * Reads and writes STORE_TABLE through one writable connection per instance, which the caller must
 * close. A store has a single row shared by registration and master data. updateRegisteredStore
 * sets only the registration columns and the name, and saveStores sets only the name and position,
 * so neither erases the other. Master-data reads refuse to run while StoreDataManager's static
 * updating flag is set.
 */
package jp.co.valrovex.android.ranking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stores: master data (name, position in microdegrees) and the user's registrations, kept in
 * the order they were registered.
 */
public class StoreDao {

	private static final String STORE_TABLE = "STORE_TABLE";

	private SQLiteDatabase db;

	public StoreDao(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	/** The registered stores in registration order, or null when there are none. */
	public List<StoreDto> getRegisteredStores() {
		List<StoreDto> list = new ArrayList<StoreDto>();
		Cursor cursor = db.query(STORE_TABLE, new String[] { "store_id", "store_name" }, "registered = 1", null,
				null, null, "registered_at, rowid");
		try {
			while (cursor.moveToNext()) {
				StoreDto dto = new StoreDto();
				dto.storeId = cursor.getString(0);
				dto.storeName = cursor.getString(1);
				list.add(dto);
			}
		} finally {
			cursor.close();
		}
		return list.isEmpty() ? null : list;
	}

	public boolean checkRegisteredStore(String storeId) {
		Cursor cursor = db.query(STORE_TABLE, new String[] { "store_id" }, "store_id = ? AND registered = 1",
				new String[] { storeId }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Registers (1) or unregisters (0) a store. A registered store keeps its place; an empty name
	 * keeps the known one.
	 */
	public void updateRegisteredStore(String storeId, String storeName, int registered) {
		// UPDATE expressions see the row's old values, so the CASE tests the registration as it
		// was before this call. Example: a store registered at 100 and registered again at 200
		// keeps 100. Unregistered at 200, it gets 200 and 0. Registered again at 300, it gets 300
		// and moves to the end of the list. NULLIF turns an empty name into NULL, which COALESCE
		// replaces with the stored name.
		SQLiteStatement update = db.compileStatement("UPDATE " + STORE_TABLE
				+ " SET registered_at = CASE WHEN registered = 1 AND ? = 1 THEN registered_at ELSE ? END,"
				+ " registered = ?, store_name = COALESCE(NULLIF(?, ''), store_name) WHERE store_id = ?");
		update.bindLong(1, registered);
		update.bindLong(2, System.currentTimeMillis());
		update.bindLong(3, registered);
		// bindString rejects null, so a null name is bound as the empty string, which the SQL
		// treats as keeping the stored name.
		update.bindString(4, storeName == null ? "" : storeName);
		update.bindString(5, storeId);
		// No row changed means an unknown store; it is inserted with the name as given, even when
		// registered is 0.
		if (update.executeUpdateDelete() == 0) {
			ContentValues values = new ContentValues();
			values.put("store_id", storeId);
			values.put("store_name", storeName);
			values.put("registered", registered);
			values.put("registered_at", System.currentTimeMillis());
			db.insert(STORE_TABLE, null, values);
		}
		update.close();
	}

	/** The store's position; an SQLException while StoreDataManager is rewriting the stores. */
	public GeoPoint getStoreGeoData(String storeId) {
		Cursor cursor = queryMaster(storeId, "latitude", "longitude");
		try {
			// A NULL latitude marks a row made only by a registration, so it gives null, the same
			// as an unknown store.
			return cursor.moveToFirst() && !cursor.isNull(0) ? new GeoPoint(cursor.getInt(0), cursor.getInt(1)) : null;
		} finally {
			cursor.close();
		}
	}

	/** The store's name; an SQLException while StoreDataManager is rewriting the stores. */
	public String getStoreName(String storeId) {
		Cursor cursor = queryMaster(storeId, "store_name");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private Cursor queryMaster(String storeId, String... columns) {
		if (StoreDataManager.isUpdating()) {
			throw new SQLException("store data is being updated");
		}
		return db.query(STORE_TABLE, columns, "store_id = ?", new String[] { storeId }, null, null, null);
	}

	/** Writes the master data of the stores ({storeId, storeName, lat, lon}), keeping registrations. */
	public void saveStores(JSONArray stores) throws JSONException {
		// A bad or incomplete entry throws JSONException before setTransactionSuccessful, so
		// endTransaction rolls back every entry of the call.
		db.beginTransaction();
		try {
			for (int i = 0; i < stores.length(); i++) {
				JSONObject store = stores.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("store_name", store.getString("storeName"));
				values.put("latitude", store.getInt("lat"));
				values.put("longitude", store.getInt("lon"));
				String[] id = new String[] { store.getString("storeId") };
				// A new store gets registered 0 by default and no registered_at; stores absent
				// from the array stay in the table.
				if (db.update(STORE_TABLE, values, "store_id = ?", id) == 0) {
					values.put("store_id", id[0]);
					db.insert(STORE_TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void close() {
		db.close();
	}
}
