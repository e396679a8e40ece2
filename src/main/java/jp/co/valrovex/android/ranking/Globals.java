package jp.co.valrovex.android.ranking;

import android.app.Application;
import android.content.Context;

/**
 * アプリ全体で扱う変数等を定義
 */
public class Globals extends Application {
	public boolean isCouponViewed = false;

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
