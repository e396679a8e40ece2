/*
 * Network and parsing run first, outside any lock. Only the database write holds the class-wide
 * LOCK, and the static updating flag is set around it. StoreDao checks that flag before reading
 * master data, so readers never see a half-written store list.
 */
package jp.co.valrovex.android.ranking.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.util.HttpUtils;

/**
 * Refreshes the store master data in the background, for the stores nearest the last known
 * position (all stores when there is none). Readers of the master data get an SQLException while
 * it is being rewritten.
 */
public class StoreDataManager extends AsyncTask<Void, Void, Void> {

	private static final String STORE_URL = "https://mobile-api.example/appapi/Store";
	/**
	 * Only one task writes at a time under LOCK, so a single boolean is enough for the flag.
	 */
	private static final Object LOCK = new Object();
	private static volatile boolean updating;

	private final Context context;

	public StoreDataManager(Context context) {
		// Holding the application context lets the task outlive the activity that started it
		// without keeping that activity.
		this.context = context.getApplicationContext();
	}

	public static boolean isUpdating() {
		return updating;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String url = STORE_URL + "?apiKey=" + context.getString(R.string.apiKey);
		Location location = lastKnownLocation();
		if (location != null) {
			// Degrees are scaled by a million and truncated toward zero, so 35.6812 becomes
			// 35681200.
			url += "&lat=" + (int) (location.getLatitude() * 1E6) + "&lon=" + (int) (location.getLongitude() * 1E6);
		}
		try {
			JSONObject root = new JSONObject(HttpUtils.getAscii(url, "UTF-8"));
			synchronized (LOCK) {
				StoreDao dao = new StoreDao(context);
				// The flag is set after the DAO has opened and is cleared in finally, so a failed
				// save never leaves readers shut out.
				updating = true;
				try {
					dao.saveStores(root.getJSONArray("entry"));
				} finally {
					updating = false;
					dao.close();
				}
			}
		} catch (Exception e) {
			// Any failure, whether network, HTTP status, JSON or database, is only logged, and the
			// stored data stays as it was.
			Log.w("StoreDataManager", "store data not updated: " + e);
		}
		return null;
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Takes the first enabled provider that has any cached fix, in the order getProviders
			// returns, whatever the fix's age.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			// no location permission: all stores
		}
		return null;
	}
}
