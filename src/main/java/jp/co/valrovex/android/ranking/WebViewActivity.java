/*
 * Shows a web page in a WebView and routes each link either into the WebView, into a native screen
 * or out to the device browser. onCreate sets up the WebView with JavaScript, an extended user
 * agent and MyWebViewClient, and then loads or routes the URL passed in the "URL" extra. Every
 * link the page opens goes through shouldOverrideUrlLoading to handleUrl, which checks the URL
 * against an ordered list of patterns. handleUrl stores the product key in the productkey field
 * before branching, and gotoStore later reads that field. The back buttons walk the WebView
 * history before they close the activity.
 */
package jp.co.valrovex.android.ranking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.util.Utils;

/**
 * webview activity
 *
 */
public class WebViewActivity extends Activity {

	// member
	WebView contentWeb;
	/**
	 * Set by detectProductKey on each handleUrl call and overwritten by gotoMap; gotoStore reads
	 * it, so it must be set before that call.
	 */
	String productkey;
	/**
	 * Matched as substrings anywhere in the URL, so query strings or subpaths after these prefixes
	 * still count as item pages.
	 */
	String[] domainItem = {
		"store-valrovex.tsite.jp/item/rental_dvd",
		"store-valrovex.tsite.jp/item/rental_cd",
		"store-valrovex.tsite.jp/item/rental_comic",
		"store-valrovex.tsite.jp/item/sell_dvd",
		"store-valrovex.tsite.jp/item/sell_cd",
		"store-valrovex.tsite.jp/item/sell_book",
		"store-valrovex.tsite.jp/item/sell_game",
	};

	String[] outDomain = {
		"bcove.me", "youtube.com", "api01-platform.stream.co.jp", "valrovex.tsite.jp/feature"
	};

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

        contentWeb = (WebView)findViewById(R.id.contentWeb);

        contentWeb.getSettings().setJavaScriptEnabled(true);
        contentWeb.setWebViewClient(new MyWebViewClient());

		String url  = getIntent().getStringExtra("URL");

		String ua = contentWeb.getSettings().getUserAgentString();
		// Pages loaded here receive the device's default user agent with a fixed suffix appended.
		ua += " STORE-VALROVEX_nta";
		contentWeb.getSettings().setUserAgentString(ua);

        ImageButton btn = (ImageButton) findViewById(R.id.actionbar_back);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contentWeb.canGoBack()) {
					contentWeb.goBack();
				} else {
					finish();
				}
			}
		});

        // view cancel
        findViewById(R.id.loading_button_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});

        // Only an explicit true "isBook" extra selects the book title; otherwise the general web
        // title is used.
        if (getIntent().getExtras().containsKey("isBook") && getIntent().getExtras().getBoolean("isBook")) {
        	this.setHeader(getString(R.string.book_title));
        } else {
        	this.setHeader(getString(R.string.webview_title));
        }

        // When the caller asks for routing, the first URL gets the same treatment as in-page
        // links; a false result means it was sent elsewhere or closed, so this activity finishes.
        if (getIntent().getExtras().getBoolean("BUNDLE_NEED_HANDLE_URL")) {
            if (!handleUrl(contentWeb, url)) {
            	finish();
            }
        } else {
            contentWeb.loadUrl(url);
        }
	}

	/**
	 * get url on Action and shouldOverrideUrlOnLoading.
	 * handle location before action.
	 * It can return boolean isLocation is true and false
	 *
	 * @param webview
	 * @param url
	 * @return boolean
	 */
	private boolean handleUrl(WebView webview, String url) {

		boolean isLocationAction = false;
		// The key is taken before any branch because the review, item and store branches all
		// depend on whether it is empty.
		productkey = detectProductKey(url);
		// The order of the checks matters: review and input pages are matched before the item
		// domains, and search results before the general areastock rule, so the more specific
		// screen wins.
		if (url.contains("store-valrovex.tsite.jp/works/review") || url.contains("store-valrovex.tsite.jp/works/input")) {

			// jump on watched app
        	if (productkey.equals("")) {
            	// With no product key there is no native product to show, so the review page opens
            	// in the browser instead.
            	this.OpenBrowerDevice(url);
            } else {
            	this.gotoStore(true);
            }
        	webview.stopLoading();

		} else if (url.contains("http://store-valrovex.tsite.jp/item/search_result.html")) {
			// jump on watched app
			if (url.contains("type=areastock"))
				gotoSearch(url, true);
			else
				gotoSearch(url, false);
			webview.stopLoading();

		} else if ((url.contains("type=areastock")) && url.contains("store-valrovex.tsite.jp")) {

			// jump on watched app
			this.gotoMap(url);
			webview.stopLoading();

		} else if (this.isDomainItem(url) && !productkey.equals("")) {

			// jump on watched app
			this.gotoStore(false);
			webview.stopLoading();

		} else if (url.contains("tsutayaapp://top")) {
			// jump on watched app
			gotoTop();

		} else if (url.contains("tsutayaapp://store_detail/")) {
			// jump to store details
			gotoStoreDetails(url);
			webview.stopLoading();

		} else if (Utils.isDomainBook(url)) {
			// BookLive domain: load in this WebView
            webview.loadUrl(url);
            // true is returned only when the URL is loaded in this WebView; every other branch
            // hands the link on or closes and returns false.
            isLocationAction = true;

		} else if (Utils.isLoadInWebView(url)) {
			// load web original
			webview.loadUrl(url);
			isLocationAction = true;

		} else {
			// open browser
			// jump on watched app
			String urlBook = url;
			// mailto links pass through unchanged; other booklive.jp links get the Utils.paramBook
			// suffix before opening in the browser.
			if (!urlBook.startsWith("mailto")) {
				if (urlBook.contains("booklive.jp")){
					urlBook += Utils.paramBook;
				}
			}
			this.OpenBrowerDevice(urlBook);
			webview.stopLoading();
		}

		return isLocationAction;
	}

    /**
     * WebViewClient
     */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// handleUrl either loads the link here itself or hands it on, so the WebView loads none
			handleUrl(view, url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The overlay shown in onPageStarted is hidden when each page finishes.
			findViewById(R.id.loading).setVisibility(View.GONE);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
        // The hardware back key behaves like the action bar back button: it goes back in page
        // history first and finishes only when there is none.
        if (contentWeb.canGoBack()) {
            contentWeb.goBack();
        } else {
            finish();
        }
	}

	/**
	 * goto Top
	 */
	private void gotoTop()	{
		finish();
	}

    private void gotoStoreDetails(String link) {

    	// Takes everything after "store_detail/" and drops one trailing slash: a link ending in
    	// "store_detail/123/" gives storeId "123".
    	String storeId = link.substring(link.indexOf("store_detail/") + "store_detail/".length());

    	if (storeId.endsWith("/")) {
    		storeId = storeId.substring(0, storeId.length() - 1);
    	}
    	Log.v("", "------------- 123456 gotoStoreDetails WebviewActivity storeId " + storeId);

        Intent intent = new Intent(this, ContentsBaseActivity.class);
        String url = "store_detail.html?storeId=" + storeId;
        intent.putExtra("URL", url);
        startActivity(intent);
    }

	/**
	 * set header
	 */
	private void setHeader(String str) {

		// info
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		ImageView logo = (ImageView) findViewById(R.id.actionbar_title_image);

		logo.setVisibility(View.GONE);

		title.setVisibility(View.VISIBLE);
		title.setText(str);
	}
    /**
     * @param url open url search on native
     * @param isNarrowSearch
     */
    private void gotoSearch(String url, boolean isNarrowSearch) {

    	// The first three query parameters are read by position, not by name:
    	// "search_result.html?a=D&b=7&c=9" gives
    	// "search_result.html?order=9&saleRentalCd=D&cccSakuhinCd=7".
    	String param = url.substring(url.indexOf("html?") + "html?".length());

		String[] params = param.split("&");

		// With fewer than three parameters nothing opens and the URL is only logged.
		if (params.length >= 3) {
			String f_key     = params[0].substring(params[0].indexOf("=")+1);
			String f_value   = params[1].substring(params[1].indexOf("=")+1);
			String f_ordcode = params[2].substring(params[2].indexOf("=")+1);

			String url_next = "search_result.html?order=" + f_ordcode + "&saleRentalCd=" + f_key + "&cccSakuhinCd=" + f_value;
			if (isNarrowSearch)
				url_next += "&areastock=areastock";

			Intent intent = new Intent();
		    intent.setClass(getApplication(), StockSearchActivity.class);
		    intent.putExtra("URL",url_next);
		    startActivity(intent);
		} else {
			Log.e(WebViewActivity.class.getName(), "Missing some parameter");
			Log.e(WebViewActivity.class.getName(), "url = " + url);
		}
    }

    /**
	 * Jump Android device browser (by URL)
	 * @param Url
	 */
	private void OpenBrowerDevice(String Url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
		startActivity(i);
	}

	/**
	 * jump on product detail of native
	 * @param isReview is review form
	 */
	private void gotoStore(boolean isReview) {
		Intent intent = new Intent();
		intent.setClass(this, ContentsBaseActivity.class);
		intent.putExtra("isReview", isReview);
		// Uses the productkey field set earlier by handleUrl, not a key from an argument.
		String url = "product_detail.html?productKey=" + productkey;
		intent.putExtra("URL",url);
		startActivity(intent);
	}

	/**
	 * show product search page
	 * @param v
	 */
	public void onProductSearch(View v) {
		//Check for tutorial start.
		if (!TutorialHelper.isTutorial()) {
			Intent intent = new Intent();
	        intent.setClass(this, SearchActivity.class);
	        startActivity(intent);
		}

	}

	/**
	 * extract key
	 */
	private String detectProductKey(String url) {
		String keyword = "productKey=";
		int index = url.indexOf(keyword);
		// A key is returned only when "productKey=" is found after position 0, and it runs to the
		// end of the URL: "x?productKey=12&y=3" gives "12&y=3".
		if (index > 0) {
			return url.substring(index + keyword.length());
		} else {
			return "";
		}
	}
	/**
	 * show store map
	 */
	private void gotoMap(String url) {

		String keyword = "productKey=";
		int index = url.indexOf(keyword);
		// Unlike detectProductKey, the key ends at the next "&":
		// "…?type=areastock&productKey=42&x=1" gives "42", and with no following "&" it runs to
		// the end.
		int index_next=url.indexOf("&", index + keyword.length());


		 // Overwrites the shared productkey field with this shorter key.
		 productkey=url.substring(index + keyword.length(), index_next < 0 ? url.length() : index_next);
		 Intent intent = new Intent(this, StockMapActivity.class);
		 intent.putExtra("PRODUCT_KEY", productkey);
		 startActivity(intent);



	}

	/**
	 *  get array  Domain
	 */
	private boolean isDomainItem(String url) {
		boolean ret = false;
		// Returns true on the first domainItem entry found in the URL.
		int count = domainItem.length;
		for (int i = 0; i < count; i++) {
			if (url.contains(domainItem[i])) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * out domain
	 * @param url
	 * @return
	 */
	private boolean isOutDomain(String url) {
		boolean ret = true;

		String s = "://";
		int index = url.indexOf(s) + s.length();

		String host = url.substring(index);
		host = host.substring(0, host.indexOf("/"));

		int count = outDomain.length;
		for (int i = 0; i < count; i++) {
			if (host.contains(outDomain[i])) {
				return ret;
			}
		}

		if (!(host.contains(".top.tsite.jp") || host.equals("top.tsite.jp"))) {
			if (!((host.contains(".store-valrovex.tsite.jp") || host.equals("store-valrovex.tsite.jp"))
				&& (url.endsWith("index.html") || url.endsWith("/recycle.html") || url.endsWith("/tm/enq.html")))) {
				if (!((host.contains(".valrovex.tsite.jp") || host.equals("valrovex.tsite.jp"))
					&& (url.endsWith("index.html")))) {
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * for touch onClickHomeButton button
	 * @param v view onClickHomeButton
	 */
	public void onClickHomeButton(View v) {
		finish();
	}
}
