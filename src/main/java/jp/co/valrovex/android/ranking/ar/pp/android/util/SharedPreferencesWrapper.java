/*
 * Gives the AR code static access to one private preferences file through a single shared
 * reference.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * initializa() must be called before use; the values live in one preferences file of the AR screens.
 */
public class SharedPreferencesWrapper {

	/**
	 * Null until initializa runs; any get, put or remove before that throws NullPointerException.
	 */
	private static SharedPreferences preferences;

	public static void initializa(Context context) {
		preferences = context.getSharedPreferences("valrovex_ar", Context.MODE_PRIVATE);
	}

	/** null when the key is not set */
	public static String getString(String key) {
		return preferences.getString(key, null);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously on the calling thread, and its success result is ignored.
		preferences.edit().putString(key, value).commit();
	}

	public static void removeString(String key) {
		preferences.edit().remove(key).commit();
	}
}
