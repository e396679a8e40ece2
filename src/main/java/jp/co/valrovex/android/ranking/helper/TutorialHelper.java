/*
 * Static tutorial state shared across the app: a display flag, the current page and a refresh
 * flag. All three are held in memory only and change only through their setters.
 */
package jp.co.valrovex.android.ranking.helper;

public class TutorialHelper {

	private static boolean tutorial = false;
	/**
	 * Holds 0 until setPage is first called.
	 */
	private static int page;
	private static boolean refresh = false;


	public TutorialHelper() {
	}

	/*
	 * チュートリアルの表示フラグ
	 */
	public static void setTutorial(boolean tutorial) {
		TutorialHelper.tutorial = tutorial;
	}

	/*
	 * チュートリアルが表示モードか判定
	 */
	public static boolean isTutorial() {
		return TutorialHelper.tutorial;
	}

	/*
	 * チュートリアルページの設定
	 */
	public static void setPage(int page) {
		TutorialHelper.page = page;
	}

	/*
	 * チュートリアルページ取得
	 */
	public static int getPage() {
		return TutorialHelper.page;
	}

	/*
	 * チュートリアルリフレッシュフラグ
	 */
	public static void setRefresh(boolean refresh) {
		TutorialHelper.refresh = refresh;
	}

	/*
	 * チュートリアルリフレッシュ判定
	 */
	public static boolean isRefresh() {
		return TutorialHelper.refresh;
	}

}
