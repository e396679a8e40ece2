/*
 * Keeps two app-wide flags in static fields: login status, held in memory only, and merge status,
 * which is also written to the "loginhelper" preferences. Both setters fold any value other than 1
 * to 0. The string variants parse the value first and ignore input that fails to parse, leaving
 * the flag unchanged. getAppMyfcMergeStatus reloads from preferences on each call, so the saved
 * value survives a restart while login status starts again at 0.
 */
package jp.co.valrovex.android.ranking.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginStatusHelper {
	/*
 	 * ユーザのログイン状態
 	 * 0:非ログイン 1:ログイン中
   	 */
	protected static int userLoginStatus = 0 ;
	/*
	 *MyTSUTAYAとお気に入り商品のマージ状況
	 *0:アプリ版お気に入りがMyTSUTAYAへ未登録 1:マージ済み
	 */
	protected static int appMyfcMergeStatus = 0;

	public LoginStatusHelper() {
	}

	/*
	 * ログイン状態変更
	 * @param  loginStatusから渡される値
	 */
	public static void setUserLoginStatus(int loginStatus) {
		// For example, 2 or -1 both end up as 0.
		if (loginStatus == 1) {
			userLoginStatus = 1;
		} else {
			userLoginStatus = 0;
		}
	}

	/*
	 * ログイン状態文字列→数値変換
	 * @param  loginStatusから渡される値
	 */
	public static void changeLoginStatus(String status) {
		try {
			// A null or non-numeric string throws inside valueOf. The exception is swallowed, so
			// the status keeps its old value.
			int stat = Integer.valueOf(status);
			setUserLoginStatus(stat);
		} catch (Exception e) {

		}
	}


	/*
	 * マージ状態変更  SharedPreferenceに保持します。
	 * @param  appMyfcMergeStatusから渡される値
	 */
	public static void setAppMyfcMergeStatus(Context context, int mergeStatus) {
		if (mergeStatus == 1) {
			appMyfcMergeStatus = 1;
		} else {
			appMyfcMergeStatus = 0;
		}

		SharedPreferences preferenceMyfcMergeStatus = context.getSharedPreferences("loginhelper", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorMergeStatus = preferenceMyfcMergeStatus.edit();
		editorMergeStatus.putInt("appMyfcMergeStatus", appMyfcMergeStatus);
		// commit writes synchronously before returning.
		editorMergeStatus.commit();
	}

	/*
	 * マージ状態変更  SharedPreferenceに保持します。
	 * @param  appMyfcMergeStatusから渡される値
	 */
	public static void changeAppMyfcMergeStatus(Context context, String status) {
		try {
			int stat = Integer.valueOf(status);
			setAppMyfcMergeStatus(context, stat);
		} catch (Exception e) {

		}
	}


	/*
	 * ユーザのログイン状況取得
	 */
	public static int getUserLoginStatus() {
		return userLoginStatus;
	}

	/*
	 * マージ状況取得
	 */
	public static int getAppMyfcMergeStatus(Context context) {
		SharedPreferences preferenceMyfcMergeStatus = context.getSharedPreferences("loginhelper", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing was ever saved, and also refreshes the static field.
		appMyfcMergeStatus = preferenceMyfcMergeStatus.getInt("appMyfcMergeStatus", 0);
		return appMyfcMergeStatus;
	}
}
