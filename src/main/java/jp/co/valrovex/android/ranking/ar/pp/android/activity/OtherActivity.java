/*
 * Shows a fixed remote web page in a WebView, choosing between two layouts by screen width.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import jp.co.valrovex.android.ranking.R;

public class OtherActivity extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // The width is the default display's width in pixels; 640 or more uses activity_other, and
        // anything narrower uses the hdpi layout.
        if (disp.getWidth() >= 640) {
        	setContentView(R.layout.activity_other);
        } else {
        	setContentView(R.layout.activity_other_hdpi);
        }

        WebView freeArea = (WebView) findViewById(R.id.free_area);
        // A wide viewport with overview mode scales the page out to fit the view width, and
        // JavaScript is enabled for the loaded page.
        freeArea.getSettings().setUseWideViewPort(true);
        freeArea.getSettings().setLoadWithOverviewMode(true);
        freeArea.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        freeArea.getSettings().setJavaScriptEnabled(true);
        freeArea.setVerticalScrollbarOverlay(true);
        freeArea.loadUrl("http://www.shop.example/smartphone/ap/ar/topics.html");

	}
}
