/*
 * Stores sendid strings in SENDID_COUPON_TABLE of the app's SQLite database and reads them all
 * back. The constructor opens a writable database that serves every insert and query until close
 * is called.
 */
package jp.co.valrovex.android.ranking.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class CouponDao {

	private static final String SENDID_COUPON_TABLE ="SENDID_COUPON_TABLE";
	private static final String SENDID = "sendid";

	private SQLiteDatabase db;

	public CouponDao(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void insertCoupon(String sendId){
		try{
			ContentValues values = new ContentValues();
			values.put(SENDID,sendId);
			// insertOrThrow raises on failure, which is caught and logged, so the caller is never
			// told that the row was not added.
			db.insertOrThrow(SENDID_COUPON_TABLE, null, values);
		}catch(Exception e){
			Log.e("CouponDao","Insert senId coupon is failed !");
		}
	}

	public ArrayList<String> getCouponAll(){
		ArrayList<String> list = new ArrayList<String>();
		try{
			String[] columns = { SENDID };
			Cursor cursor = db.query(SENDID_COUPON_TABLE, columns, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String sendId = cursor.getString(cursor.getColumnIndex(SENDID));
					list.add(sendId);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}catch(Exception e){
			Log.e("CouponDao","get all senId coupon is failed !");
		}
		// Values come back in query order; if an exception occurs partway, the values read so far
		// are returned.
		return list;
	}

	public void close(){
		db.close();
	}
}
