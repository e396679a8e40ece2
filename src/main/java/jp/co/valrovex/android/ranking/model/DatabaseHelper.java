/*
 * Creates the schema the DAOs use: one row per store in STORE_TABLE keyed by store_id, and one row
 * per coupon send id, which the UNIQUE constraint keeps from repeating.
 */
package jp.co.valrovex.android.ranking.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the stores (master data from StoreDataManager and the user's registrations)
 * and the coupons already read.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "store.db";
	/**
	 * onCreate runs only when the database file does not exist yet, so a schema change reaches
	 * installed copies only through a higher version and onUpgrade.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE STORE_TABLE (store_id TEXT PRIMARY KEY, store_name TEXT,"
				+ " latitude INTEGER, longitude INTEGER, registered INTEGER NOT NULL DEFAULT 0,"
				+ " registered_at INTEGER)");
		db.execSQL("CREATE TABLE SENDID_COUPON_TABLE (sendid TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
