/*
 * Sends a member who already has a history session straight to the list screen, passing the site's
 * whole cookie string along.
 */
package jp.co.valrovex.android.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

/**
 * The purchase history (URL: tsutayalogapp.html). A member whose history session cookie is there
 * goes on to the history list itself; the page is for logging in.
 */
public class ValrovexLogActivity extends ContentsBaseActivity {

	private static final String HISTORY_SITE = "https://www.valrovex.co.jp/ValrovexLog/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String cookie = CookieManager.getInstance().getCookie(HISTORY_SITE);
		if (cookie != null && cookie.contains("TOLSES=")) {
			startActivity(new Intent(this, ValrovexLogListActivity.class).putExtra("cookie", cookie));
			// Finishing keeps the login page out of the back stack.
			finish();
		}
	}
}
