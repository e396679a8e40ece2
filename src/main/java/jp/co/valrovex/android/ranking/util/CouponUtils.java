/*
 * Reads and writes coupon and notification settings in the preferences file named by
 * SaveData.PREF_NAME, which SaveData also uses for its camera and AR flags. Every setter saves
 * with commit(), which blocks until the value is on disk. When a key is absent, the getters return
 * a default: true for the coupon setting, false for coupon status, an empty string for string
 * data, and the caller's value for notification ints.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class CouponUtils {
	/** デバッグログタグ. */
	public static final String TAG = "CouponUtils";

	public static final String KEY_COUPON_SETTING = "coupon_setting";
	public static final String KEY_COUPON_STATUS = "coupon_status";
	public static final String KEY_APPSTOREID = "appstoreid";
	public static final String KEY_DEVICE_TOKEN = "device_token";
	public static final String KEY_ENCODED_DEVICE_TOKEN = "encoded_device_token";
	public static final String KEY_TOLID = "tolid";

	/**
	 * お知らせ
	 */
	public static final String KEY_NOTIFICATION_STYLE = "KEY_NOTIFICATION_STYLE";
	public static final String KEY_NOTIFICATION_SOUND = "KEY_NOTIFICATION_SOUND";
	public static final String KEY_NOTIFICATION_OTHER_ON = "KEY_NOTIFICATION_OTHER_ON";
	public static final String KEY_NOTIFICATION_OTHER_SOUND = "KEY_NOTIFICATION_OTHER_SOUND";

	public static final String HAS_COUPON_ACTION = "HAS_COUPON_ACTION";
	public static final String KEY_HAS_COUPON_INTENT = "KEY_HAS_COUPON_INTENT";

	public static final int STYLE_NONE = 0;
	public static final int STYLE_NOTIFICATION = 1;
	public static final int STYLE_DIALOG = 2;

	/* コールバックコード */
	public final static int API_OK = 0;
	public final static int API_RESPONSE = -1;
	public final static int API_TIMEOUT = -2;
	public final static int API_INORGE_ERROR = -3;

	/**
	 * クーポン通知設定項目を保存する
	 * @param context
	 * @param check
	 */
	public static void putCouponSetting(Context context, boolean check) {
		SharedPreferences pref = context.getSharedPreferences(
				SaveData.PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putBoolean(KEY_COUPON_SETTING, check).commit();
	}

	/**
	 * クーポン通知設定項目を取得
	 * @param context
	 * @return
	 */
	public static boolean getCouponSetting(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		// The default is true, so the setting counts as on until false has been stored.
		return pref.getBoolean(KEY_COUPON_SETTING, true);
	}

	/**
	 * クーポン受信状態を保存する
	 * @param context
	 * @param isChecked
	 */
	public static void putCouponStatus(Context context, boolean isChecked) {
		final SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putBoolean(KEY_COUPON_STATUS, isChecked).commit();
	}

	/**
	 * クーポン受信状態を取得
	 * @param context
	 * @return
	 */
	public static boolean getCouponStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		// The default is false, unlike the coupon setting above.
		return pref.getBoolean(KEY_COUPON_STATUS, false);
	}

	public static void putPreferenceData(Context context, String key, String value) {
		String data = "";
		// Only for the tolid key, the literal text "null" is saved as an empty string, which
		// getPreferenceData also returns for a missing key, so both cases read the same. A null
		// key throws NullPointerException, and so does a null value when the key is tolid.
		if (key.equals(KEY_TOLID) && value.equals("null")) {
			data = "";
		} else {
			data = value;
		}

		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(key, data).commit();
	}

	public static String getPreferenceData(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		// A key saved as another type, such as an int from putNotificationSetting under the same
		// name, throws ClassCastException here.
		return pref.getString(key, "");
	}

	public static void putNotificationSetting(Context context, String key, int val) {
		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putInt(key, val).commit();
	}

	public static int getNotificationSetting(Context context, String key, int def) {
		SharedPreferences pref = context.getSharedPreferences(SaveData.PREF_NAME, Context.MODE_PRIVATE);
		// The caller supplies the default, so different call sites can read the same key with
		// different fallbacks.
		return pref.getInt(key, def);
	}
}
