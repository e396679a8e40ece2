/*
 * Shows one recognition result in a WebView. It reads a serialized result and a position from the
 * launching intent's bundle, then loads that entry's URL with zoom, a wide viewport and JavaScript
 * enabled.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.recognize.TWSContentResult;

public class DetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getBundleExtra("name.selected.content");
			TWSContentResult result = (TWSContentResult) b.get("key.result");
			// The position picks which entry of the result supplies the URL.
			int position = b.getInt("key.position");
			String url = result.getUrl(position);
			
			WebView detail = (WebView) findViewById(R.id.content_detail);  
	        // A plain WebViewClient keeps link navigation inside this WebView, which the back
	        // handling below relies on.
	        detail.setWebViewClient(new WebViewClient());  
	        detail.getSettings().setBuiltInZoomControls(true);
	        detail.getSettings().setUseWideViewPort(true);  
	        detail.getSettings().setLoadWithOverviewMode(true);  
	        detail.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
	        detail.getSettings().setJavaScriptEnabled(true); 	  
	  		detail.setVerticalScrollbarOverlay(true);  
			detail.loadUrl(url);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	 	WebView detail = (WebView) findViewById(R.id.content_detail);  
	    if (keyCode == KeyEvent.KEYCODE_BACK && detail.canGoBack()){
	    	detail.goBack();
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	    return true;
	}
	
}
