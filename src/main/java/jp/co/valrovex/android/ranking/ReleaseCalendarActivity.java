package jp.co.valrovex.android.ranking;

import android.os.Bundle;

/**
 * <pre>
 * 発売日カレンダークラス
 * 派生元[ContentsBaseActivity]
 * </pre>
 */
public class ReleaseCalendarActivity extends ContentsBaseActivity {


	/**
	 * 画面生成処理(派生先)
	 */
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		// ナビゲーションバーを表示
		isNoLayaut = false;
		//スマートフォン用にページ変更
		ChangeUA = true;
		// 親クラスの呼び出し
		super.onCreate(_savedInstanceState);

	}

}
