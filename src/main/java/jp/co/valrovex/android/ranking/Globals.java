package jp.co.valrovex.android.ranking;

import android.app.Application;

/**
 * アプリ全体で扱う変数等を定義
 */
public class Globals extends Application {
	public boolean isCouponViewed = false;
}
