/*
 * Sends a page-view state to Adobe Analytics that carries the page name, the channel and a fixed
 * platform flag.
 */
package jp.co.valrovex.android.ranking.util;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

/**
 * Adobe Analytics用ユーティリティ
 */
public class AAUtils {

	/**
	 * AA送信
	 *
	 * @param pn pageName
	 * @param ch channel
	 */
	public static void sendAATag(String pn, String ch) {
		// A null page name or channel drops the call, so nothing is tracked.
		if (pn == null || ch == null) return;
		HashMap<String, Object> scSndData = new HashMap<String, Object>();
		scSndData.put("pn", pn);
		scSndData.put("ch", ch);
		scSndData.put("scAppFlg", "android");
		Analytics.trackState("scappPageTrack", scSndData);
	}
}
