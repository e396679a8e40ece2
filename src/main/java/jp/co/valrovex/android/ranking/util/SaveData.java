/*
 * A lazily created singleton over the shared preferences file PREF_NAME that stores two boolean
 * flags, camera and product AR, both false by default. Only the Context from the first getInstance
 * call is kept; later calls ignore theirs.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ内共通の保存データ
 */
public class SaveData {

	public static final String PREF_NAME = "pref";

	/** カメラ設定の保存キー */
	private static final String CHECK_CAMERA = "check_camera";
	/** 商品AR設定の保存キー */
	private static final String  CHECK_PRODUCT_AR = "check_product_ar";

	private static SaveData mCont;
	/**
	 * This field is static and set in the constructor, so it is usable only after the first
	 * getInstance call. All four accessors depend on that.
	 */
	private static SharedPreferences pref;

	
	public Context context;

	/**
	 * インスタンス取得
	 * @param context
	 * @return
	 */
	public static SaveData getInstance(Context context) {
		if (mCont == null) {
			mCont = new SaveData(context);
		}
		return mCont;
	}

	/*** コンストラクタ ***/
	private SaveData(Context mContext) {
		this.context = mContext;
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public void haveCameraback(boolean check) {
		pref.edit().putBoolean(CHECK_CAMERA, check).commit();
	}
	public boolean isCameraBack() {
		return pref.getBoolean(CHECK_CAMERA, false);
	}

	public void haveProductAr(boolean check) {
		pref.edit().putBoolean(CHECK_PRODUCT_AR, check).commit();
	}
	public boolean isProductAr() {
		return pref.getBoolean(CHECK_PRODUCT_AR, false);
	}

}
