package jp.co.valrovex.android.ranking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.mobile.Config;

import java.util.ArrayList;

import jp.co.valrovex.android.ranking.adapter.HomePagerAdapter;
import jp.co.valrovex.android.ranking.helper.LocationHelper;
import jp.co.valrovex.android.ranking.helper.WebViewHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterfaceOverlay;
import jp.co.valrovex.android.ranking.model.StoreDataManager;
import jp.co.valrovex.android.ranking.view.WebPageView;

public class HomeActivity extends ContentsBaseActivity {

	private int pageStartedCount;
	public static final int READY_ID_JSI = 0x00000001;
	public static final int READY_ID_FINISHED = 0x0000000A;
	/** ファイルスキーム */
	public static final String FILE_SCHEME = "file:///android_asset/";
	public static final String URL_TOP        = FILE_SCHEME;//ホーム
	public static final String URL_SEARCH     = FILE_SCHEME;
	public static final String URL_MY_STORE   = FILE_SCHEME;
	public static final String URL_MY_PAGE    = FILE_SCHEME;
	/** バックキー押下時の挙動切替用 */
	public static final int BACK_KEY_LOGIC_CLOSE_OVERLAY_AFTER_LEFT = 1;
	public static final int BACK_KEY_LOGIC_CLOSE_OVERLAY_AFTER_RIGHT = 2;
	public static final int BACK_KEY_LOGIC_CLOSE_OVERLAY = 3;
	public static final int BACK_KEY_LOGIC_BROWSER_BACK = 4;
	public static final int BACK_KEY_LOGIC_APPLICATION_FINISH = 5;
	public int backKeySelector = 0;
	/** アプリ内に表示されるViewPager */
	private ViewPager viewPager = null;
	/** アプリ内に表示されるページアダプタ（ViewPagerで使用） */
	private HomePagerAdapter homePagerAdapter = null;
	/** アプリ内に表示されるWebPageViewリスト（ViewPagerで使用） */
	private ArrayList<WebPageView> webViews = null;
	/** 位置情報取得クラス（Activity 内1 インスタンス） */
	private LocationHelper locationHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		pageStartedCount = 0;

		// Cookie を保持させるよう設定
		WebViewHelper.acceptCookie(this);

		// オーバーレイ表示で利用するWebViewの設定
		final WebView webviewOverlay = (WebView) findViewById(R.id.activity_home_webview_overlay);

		// 背景透過設定
		webviewOverlay.setBackgroundColor(0x000000);

		// WebView設定
		WebViewHelper.setWebSettings(webviewOverlay);

		// 端末の情報を取得するjavascriptの追加
		JsInterfaceOverlay jsInterface = new JsInterfaceOverlay(this, webviewOverlay);
		webviewOverlay.addJavascriptInterface(jsInterface, "android");

		// 初期表示時は非表示としておく。
		webviewOverlay.setVisibility(View.INVISIBLE);

		webviewOverlay.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.indexOf("tsutayaapp://") == 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					HomeActivity.this.startActivity(i);
					return true;
				} else if(url.startsWith("app::safari::")){
					Uri uri = Uri.parse(url.replaceAll("app::safari::", "")); 
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					HomeActivity.this.startActivity(intent);
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		
		openLoadingOverlay(true);
		init();
	}

	public void init() {
		// Viewpagerの準備
		viewPager = (ViewPager) findViewById(R.id.activity_home_viewpager);

		// HTMLファイル定義
		String[] strUrls = { URL_MY_STORE, URL_TOP, URL_MY_PAGE };
		int[] resIds = { R.drawable.tap15_bg, -1, R.drawable.tap30_bg };

		// アプリ内に表示されるWebPageViewリストを生成
		webViews = new ArrayList<WebPageView>();
		for (int i = 0; i < strUrls.length; i++) {
			WebPageView webPageView = new WebPageView(this, strUrls[i], resIds[i], false);

			// 左右ボタンの表示非表示フラグを設定
			switch (i) {
        case 0:
            webPageView.setOverlayButtonVisibility(true, false, true);
            break;
        case 1: // ホーム
            webPageView.setOverlayButtonVisibility(true, true, true);
            break;
        case 2: // メニュー
            webPageView.setOverlayButtonVisibility(true, true, false);
            break;
        default:
            webPageView.setOverlayButtonVisibility(true, true, true);
            break;
			}
			webViews.add(webPageView);
		}

		// Viewpagerで使用するアダプターを生成して値を設定
		homePagerAdapter = new HomePagerAdapter(this, webViews);
		viewPager.setAdapter(homePagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 表示されたページを取得してフォーカスを当てる
				webViews.get(position).getWebView().requestFocus();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		// 位置情報のリセット。
		locationHelper = null;

		//今の位置情報の一番近い店舗を同期する。
		StoreDataManager storeDataManager =  new StoreDataManager(this);
		storeDataManager.execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 各々でリスタートのjavascriptを呼ぶ
		for (int i = 0; i < webViews.size(); i++) {
			webViews.get(i).getWebView().loadUrl("javascript:onRestart();");
		}
		// オーバーレイのWebViewにもJavaScript登録
		getWebViewOverlay().loadUrl("javascript:onRestart();");
	}

	@Override
	public void onResume() {
		super.onResume();

		// 位置情報取得開始
		if (locationHelper != null) {
			locationHelper.startRequestUpdateLocation();
		}

		Config.collectLifecycleData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// 位置情報取得停止
		if (locationHelper != null) {
			locationHelper.stopRequestUpdateLocation();
		}

		// Adobe Mobile
		Config.pauseCollectingLifecycleData();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (int i = 0; i < webViews.size(); i++) {
			WebView webView = webViews.get(i).getWebView();
			WebViewHelper.destroy(this, webView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		// Back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyLogic();
			return true;
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}

	public int getPageCount() {
		return viewPager.getChildCount();
	}

	public WebPageView getCurrentWebPageView() {
		return webViews.get(viewPager.getCurrentItem());
	}

	public WebPageView getLeftWebPageView() {
		return webViews.get(0);
	}

	public WebPageView getCenterWebPageView() {
		return webViews.get(1);
	}

	public WebPageView getRightWebPageView() {
		return webViews.get(2);
	}

	public WebView getWebViewOverlay() {
		return (WebView) findViewById(R.id.activity_home_webview_overlay);
	}

	//
	// UI settings
	//

	public void openLoadingOverlay(final boolean showCancelButton) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.loading)).findViewById(R.id.loading_button_cancel).setVisibility(showCancelButton ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	public void closeLoadingOverlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 左にページ移動(WebViewの移動)
	 */
	public void pageToLeft() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int now = viewPager.getCurrentItem();
				if (now > 0) {
					viewPager.setCurrentItem(now - 1);
					webViews.get(now - 1).getWebView().requestFocus(View.FOCUS_DOWN);
				}
			}
		});
	}

	/**
	 * 右にページ移動(WebViewの移動)
	 */
	public void pageToRight() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int now = viewPager.getCurrentItem();
				if (now < 2) {
					viewPager.setCurrentItem(now + 1);
					webViews.get(now + 1).getWebView().requestFocus(View.FOCUS_DOWN);
				}
			}
		});
	}

	/**
	 * ホームに戻る(表示WebViewをホームに設定)
	 */
	public void pageToHome() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webViews.get(1).getWebView().loadUrl(URL_TOP);
				viewPager.setCurrentItem(1);
				webViews.get(1).getWebView().requestFocus(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * 中央にページロード
	 * 
	 * @param urlOrPath
	 */
	public void loadUrlCenter(final String urlOrPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = urlOrPath;
				if (url.indexOf("://") <= 0) {
					url = FILE_SCHEME + url;
				}
				webViews.get(1).getWebView().loadUrl(url);
				viewPager.setCurrentItem(1);
				webViews.get(1).getWebView().requestFocus(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * LocationHelperを提供。クライアントは、startRequestUpdateLocation()の呼び出し、 stopRequestUpdateLocation()の呼び出し
	 * を行うこと。
	 */
	public LocationHelper getLocationHelper() {
		if (locationHelper == null) {
			locationHelper = new LocationHelper(this);
		}
		return locationHelper;
	}

	public void callbackPageFinished(final int id) {
		pageStartedCount = pageStartedCount + id;
		// すべての必要な読み込みが終了した場合、ローディング画面を閉じる
		if (pageStartedCount % 10 == 3 || pageStartedCount/10 == 3) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ViewPager) findViewById(R.id.activity_home_viewpager)).setCurrentItem(1);
					closeLoadingOverlay();
				}
			});
		}
	}

	private void backKeyLogic() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(backKeySelector){
				case BACK_KEY_LOGIC_CLOSE_OVERLAY_AFTER_LEFT:
				case BACK_KEY_LOGIC_CLOSE_OVERLAY_AFTER_RIGHT:
				case BACK_KEY_LOGIC_CLOSE_OVERLAY:
					break;
				case BACK_KEY_LOGIC_BROWSER_BACK:
					break;
				case BACK_KEY_LOGIC_APPLICATION_FINISH:
					break;
				default:
					// オーバーレイの表示コントロール
					if (getWebViewOverlay().getVisibility() == View.VISIBLE) {
						// WebViewのオーバーレイが見えている場合は非表示にする
						getWebViewOverlay().setVisibility(View.INVISIBLE);

						if (viewPager.getChildCount() > 1) {
							viewPager.setCurrentItem(1);
						}
					}
					// すでにオーバーレイが非表示の場合は、現在のWebViewの「戻る」処理を呼び出す
					else {
						if (getCurrentWebPageView().getWebView().canGoBack()) {
							// WebView履歴があれば戻る
							getCurrentWebPageView().getWebView().goBack();
						} else {
							// 履歴のない場合は、位置しているtabに関わらず一旦ホームに戻る
							if (viewPager.getCurrentItem() != 1) {
								if (viewPager.getChildCount() > 1) {
									viewPager.setCurrentItem(1);
								}
							} else {
								// そして、アプリケーションを終了
								HomeActivity.this.finish();
							}
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * デバッグ用メニュー
	 */
	public void openDebugMenu() {
		final CharSequence[] items = { "表示", "ソース表示", "ブラウザバック", "リロード" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選択して下さい。");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WebPageView wp = getCurrentWebPageView();
				switch (which) {
				case 0:
					wp.getWebView().loadUrl(URL_TOP);
					return;
				case 1:
					wp.getWebView().loadUrl("javascript:alert(document.documentElement.outerHTML.toString());");
					return;
				case 2:
					wp.getWebView().goBack();
					return;
				case 3:
					wp.getWebView().reload();
					return;
				}
			}
		});
		builder.setNegativeButton("キャンセル", null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
