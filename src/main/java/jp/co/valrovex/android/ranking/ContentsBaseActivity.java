/*
 * Base screen for the app's content pages and the parent of the top screen. It sets up a WebView
 * page, the side menu and receivers for push alerts and coupon broadcasts, and it runs the push
 * account calls. Those calls chain as encodeDeviceToken, then registerDeviceToken or
 * registerShops, then the onFinish handlers. Each call runs requestAPI on an AsyncTask and turns
 * the reply into a code: 0 for success, -1 for an HTTP or parse failure, -2 for no response. The
 * handlers turn those codes into showError panels. configure() must run before the rest, since it
 * creates the preferences, handler and cookie manager. Screens share static state such as
 * myStoreIdList, AppStoreID and registeredDeviceTokenFlag.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.maps.MapActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.api.model.AdModel;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.ListActivity;
import jp.co.valrovex.android.ranking.gcm.GCMHandler;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.helper.WebViewHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterface;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.slide.MenuAdapter;
import jp.co.valrovex.android.ranking.slide.ScrollerLinearLayout;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.SaveData;
import jp.co.valrovex.android.ranking.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Base of the content screens and of the top screen (MainLayoutActivity): push registration, the
 * shop's account calls, alerts, errors and the side-menu state they share.
 */
@SuppressWarnings("deprecation")
public class ContentsBaseActivity extends MapActivity implements AdModel.AdModelCallbacks {

	/**
	 * Preference key in "pref". isFirstRunOrUpdateApp treats a missing key, or false, as a first
	 * run.
	 */
	public static final String LAUNCHED = "Launched";

	private static final String FILE_SCHEME = "file:///android_asset/";

	// Set by a screen before super.onCreate: true hides the navigation bar (the screen title).
	protected boolean isNoLayaut = false;

	// true asks the pages for their smartphone version (user agent without the app's mark).
	protected boolean ChangeUA = false;

	// true for the screens (login, settings) whose visits count as conversions for the ad partner's LTV
	// tracking; the partner's SDK is not part of the app, so nothing reads it.
	protected boolean isCyberZLtv = false;

	/**
	 * Opened in configure(). The top screen returns from onCreate before configure runs here, so
	 * this field stays null until something calls configure for it.
	 */
	public SharedPreferences preference;

	/**
	 * Comma-separated store ids. registerGCMUpdate reloads it from the "appstoreid" preference,
	 * DeleteAppStoreID splits it, and encodeDeviceToken registers it when no tolid is stored.
	 */
	public static String AppStoreID;

	public static int MTMchkflag;

	/**
	 * Static, so one value is shared by every screen in the process.
	 */
	protected static boolean isCouponViewed = false;

	protected static boolean couponCheckServiceOn = false;

	// Set flag for redirect setting page after push notification
	public static boolean redirectSettingPage = false;

	/**
	 * Reads the static flag, so every screen sees the same value.
	 */
	public boolean isCouponCheckServiceOn() {
		return couponCheckServiceOn;
	}

	/**
	 * The field is static, so setting it on one screen changes it for all screens.
	 */
	public void setCouponCheckServiceOn(boolean couponCheckServiceOn) {
		if (couponCheckServiceOn) {
			this.couponCheckServiceOn = true;
		} else {
			this.couponCheckServiceOn = false;
		}
	}

	public static int LoginSessionFlag;

	/**
	 * Delegates to LoginStatusHelper. onResume treats any value above 0 as logged in.
	 */
	public int getUserLoginStatus() {
		return LoginStatusHelper.getUserLoginStatus();
	}

	public int getAppMyfcMergeStatus() {
		return LoginStatusHelper.getAppMyfcMergeStatus(this);
	}

	/**
	 * URL of the last page the WebView finished loading, set in onPageFinished. It stays null
	 * until the first page finishes, and then onResume's coupon and log branches do nothing.
	 */
	public String finishedUrl = null;

	/**
	 * Domain whose cookie clearClimorCookies overwrites.
	 */
	public static final String COOKIE_DOMAIN = "c.shop.example";

	/**
	 * Local class name. onResume compares it by exact string with the coupon and log screen names
	 * to choose how to handle the returning page.
	 */
	protected String instancedActivity;

	/**
	 * Push alert action. Its extras TITLE and MESSAGE go to showAlert with the page callback on.
	 */
	private static final String ACTION_ALERT = "jp.co.valrovex.android.ranking.ACTION_ALERT";

	/**
	 * Coupon arrival action. Its NEWARRIVALS extra goes to setCouponCount.
	 */
	public static final String ACTION_MTMCPN = "jp.co.valrovex.android.ranking.ACTION_COUPON";

	/**
	 * Created anew in every onResume and unregistered in every onPause, so only one registration
	 * is live while the screen is in front.
	 */
	private BroadcastReceiver mBreceiver;

	/**
	 * 1024 × 1024 bytes.
	 */
	protected static final int MAX_DATABASE_SIZE = 1048576;

	private AlertDialog tutorialError;

	/**
	 * Static count shared by all screens, written by setClimorCouponCount.
	 */
	protected static int climorCouponCount = 0;

	/**
	 * Becomes true only when the server answers 0 in onFinishRegisterDeviceToken.
	 * couponScreenShown then skips registering again for the rest of the process.
	 */
	public static boolean registeredDeviceTokenFlag = false;

	/**
	 * Read by onFinishRegisterDeviceToken to decide whether the store list is registered after the
	 * token.
	 */
	public static boolean couponScreenShownFlag = false; // Set flag for when coupon screen is shown

	/**
	 * Holds the list from the latest couponScreenShown or registerShops call.
	 * onFinishRegisterDeviceToken re-registers it, and onFinishRegisterShop unregisters it after a
	 * connection failure.
	 */
	public static String myStoreIdList = ""; // Store separated string for current registered store id

	public static String myClosedStoreIdList = ""; // Store separated string for current closed store id

	private GCMHandler gcmHandler;

	/**
	 * Inflated layout of the screen. showError looks up its loading and error panels here, and the
	 * top screen leaves onCreate before this is set.
	 */
	protected View rootView;

	public boolean addFavBtnEnable = false;

	/**
	 * Keys whose values arrive already URL-encoded. requestAPI decodes them first so the URI
	 * builder encodes them only once. For example, devicetoken "a%2Bb" is decoded to "a+b" and
	 * sent as "a%2Bb", not "a%252Bb".
	 */
	private final String[] doNotEncodeParameterList = { "devicetoken" };

	protected String requestURL = "";

	/**
	 * Sent as the "key" parameter on the device-token and shop calls.
	 */
	private final String API_KEY = "YOUR_API_KEY";

	/**
	 * doLogOut sets this to LOGOUT, and a successful token unregister in
	 * onFinishUnregisterDeviceToken returns it to DEFAULT.
	 */
	private States state = States.DEFAULT;

	/**
	 * Set in configure(). updateCouponIcon uses it to skip the menu refresh on the top screen,
	 * where this class never sets listView.
	 */
	public boolean isHome = false;

	/** A screen that its logout page tells when the logout is done. */
	public interface OnLogoutListener {
		void onLogout();
	}

	public String getRequestURL() {
		return requestURL;
	}

	public void setClimorCouponCount(int count) {
		climorCouponCount = count;
	}

	/** Opens the page ad of the screen (AdActivity) when the server has one. */
	void getAd(String pageId) {
		API.setup(getApplicationContext());
		new AdModel().fetchList(pageId, this);
	}

	/** Called when the side menu opens or closes. */
	protected void onChangeMenuState(boolean isOpenSideMenu) {
	}

	public void setRequestURL(String selectedURL){

		requestURL = selectedURL;
	}

	/**
	 * Needs preference from configure(), or it throws. It stays true until LAUNCHED is stored as
	 * true.
	 */
	public boolean isFirstRunOrUpdateApp(){

		return !preference.getBoolean(LAUNCHED, false);
	}

	private static enum States {
		DEFAULT, LOGOUT
	}
	/**
	 * Built in configure() on the thread that creates the screen. call and showAlert post their
	 * dialogs through it, so callers on other threads still get the dialog built on that thread.
	 */
	protected Handler mUiHandler;

	protected SaveData mData;

	protected WebView navitator;

	/**
	 * Reassigned on every setSideMenuOpneFlag call.
	 */
	private SharedPreferences pref;

	protected ImageView sclearView;

	protected ScrollerLinearLayout sideSlideLayout;

	protected WebView tabContents;

	private Tracker tracker;

	protected EditText keywordEditText;

	protected Spinner genreSpinner;

	protected ListView listView;

	/**
	 * phoneへ
	 * 
	 * @param telno
	 *            電話番号
	 */
	public void call(String telno) {
		// telno is expected as a "tel:" URI. Dashes are removed from the number that is dialled,
		// and "tel:" is removed from the text that is shown. For example, "tel:12-34" dials
		// "tel:1234" and shows "12-34".
		final String telno_ = telno.replace("-", "");
		final String title_ = getString(R.string.call_title);
		final String message_ = telno.replace("tel:", "");
		final String yesTitle_ = getString(R.string.call_yes_text);
		final String noTitle_ = getString(R.string.call_no_text);

		LayoutInflater factory = LayoutInflater.from(this);
		View messageView = factory.inflate(R.layout.alert, null);
		((TextView) messageView.findViewById(R.id.alert_message))
		    .setText(message_);

		final View messageView_ = messageView;
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telno_));

		// If no activity can take ACTION_CALL, an error alert is shown and no confirmation dialog
		// opens.
		List<ResolveInfo> callInfo = getPackageManager().queryIntentActivities(
		    callIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (callInfo == null || callInfo.size() == 0) {
			showAlert(getString(R.string.error_title),
					getString(R.string.error_call_unuse), false);
			return;
		}
		mUiHandler.post(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder buildr = new AlertDialog.Builder(
					    ContentsBaseActivity.this);
					buildr.setTitle(title_);
					buildr.setView(messageView_);
					// The positive slot carries the "no" label and only closes the dialog.
					buildr.setPositiveButton(noTitle_,
					    new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,
						        int which) {

						    }
					    });
					// The negative slot carries the "yes" label and places the call.
					buildr.setNegativeButton(yesTitle_,
					    new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,
						        int which) {

							    Intent intent = new Intent(
							        Intent.ACTION_CALL, Uri
							            .parse(telno_));
							    startActivity(intent);
						    }
					    });
					buildr.create();
					buildr.show();

				}
				catch (Exception e) {
					// ダイアログが表示できない場合は諦める
				}

			}
		});

	}

	/**
	 * ナビタイトルの設定
	 * 
	 * @param id
	 *            id名
	 */
	public void setNaviTitle(int id) {
		// The current layout must contain title_text, or the lookup returns null and setText
		// throws.
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(id);
	}

	/**
	 * 外部に出すリンクを開く
	 * 
	 * @param url
	 *            リンク先
	 */
	public void goToOutsideByUrl(String url) {
		if (url != null) {
			if (url.indexOf("http://") > -1
			    || url.indexOf("https://") > -1) {
				Uri uri = Uri.parse(url.replaceAll("app::safari::", ""));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
			else if (url.startsWith("app::coupon")) {
				goToUrlWithNewClass("climorcoupon.html",
				    R.integer.menu_coupon);
			}
		}
	}

	/**
	 * 対象URLへ
	 * 
	 * @param url
	 *            対象URL
	 * @param id
	 *            ID
	 */
	protected void goToUrlWithNewClass(String url, int id) {
		// Maps the side-menu ids listed below to their screens.
		Class<?> newClass = null;
		switch (id) {

			case R.integer.menu_ranking:
				newClass = RankingActivity.class;
				break;
			case R.integer.menu_release:
				newClass = ReleaseCalendarActivity.class;
				break;
			case R.integer.menu_storesearch:
				newClass = StoreSearchActivity.class;
				break;
			case R.integer.menu_favorite:
				newClass = FavoriteActivity.class;
				break;
			case R.integer.menu_coupon:
				newClass = ClimorCouponActivity.class;
				break;
			case R.integer.menu_related:
				newClass = RelatedLinkActivity.class;
				break;
			case R.integer.menu_settings:
				newClass = SettingActivity.class;
				break;
			default:
				break;
		}
		Intent intent = new Intent(this, newClass);
		// onPostCreate of the new screen reads this extra and loads it.
		intent.putExtra("URL", url);
		startActivity(intent);

	}

	/**
	 * coupontextのセッティング
	 * 
	 * @param arrivals
	 *            coupontext
	 */
	public void setCouponCount(String arrivals) {
		// Null or "0" clears the text. Any other count is shown after a label, so "3" becomes
		// "未読:3".
		final String couponCount;
		if (arrivals != null && !"0".equals(arrivals)) {
			couponCount = "未読:" + arrivals;
		}
		else {
			couponCount = "";
		}
		// Not every layout has this view, hence the null check.
		final TextView tv = (TextView) findViewById(R.id.coupontextView1);
		if (tv != null) {
			tv.setText(couponCount);
		}
	}

	/**
	 * initialize some instance
	 */
	protected void configure() {
		instancedActivity = getLocalClassName();

		// Mode 0 is MODE_PRIVATE.
		preference = getSharedPreferences("pref", 0);

		isHome = this instanceof MainLayoutActivity;

		mData = SaveData.getInstance(this);

		// The sync manager must exist before onResume and onPause call
		// CookieSyncManager.getInstance(), so configure has to run first.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		EasyTracker.getInstance().setContext(getApplicationContext());
		tracker = EasyTracker.getTracker();
		getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mUiHandler = new Handler();
	}

	/**
	 * The screen of a content page (the top screen makes its own): its layout, the side menu and
	 * the WebView that shows the page of the "URL" extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The top screen builds its own layout, so none of the setup below runs for it.
		if (this instanceof MainLayoutActivity) {
			return;
		}
		// Runs before the inflate because the lookups and listeners below rely on the handler and
		// preferences it creates.
		configure();
		rootView = getLayoutInflater().inflate(screenLayout(), null);
		setContentView(rootView);
		findViewById(R.id.navi_bar).setVisibility(isNoLayaut ? View.GONE : View.VISIBLE);

		sideSlideLayout = (ScrollerLinearLayout) findViewById(R.id.side_slide);
		keywordEditText = (EditText) findViewById(R.id.side_keyword);
		genreSpinner = (Spinner) findViewById(R.id.side_genre);
		sclearView = (ImageView) findViewById(R.id.keyword_clear_text);
		listView = (ListView) findViewById(R.id.side_menu_list);
		listView.setAdapter(new MenuAdapter(this));
		// Closes the menu first, then navigates by the row id through
		// Utils.defaultMenuItemSelected with no extra parameters.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sidemenuClose();
				setContent((int) id, null);
			}
		});
		// Any editor action, including the enter key, runs the search. Returning true consumes the
		// action.
		keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				doSearch();
				return true;
			}
		});
		// Null for layouts without a tabContents WebView. Later methods check it before use.
		tabContents = (WebView) findViewById(R.id.tabContents);
	}

	/** The layout of the screen: its own for the native screens, the web page screen for the others. */
	private int screenLayout() {
		// Uses instanceof, so a subclass of a listed screen gets that screen's layout.
		if (this instanceof FavoriteActivity) {
			return R.layout.activity_favorite;
		} else if (this instanceof SettingActivity) {
			return R.layout.activity_setting;
		} else if (this instanceof InformationActivity) {
			return R.layout.activity_information;
		} else if (this instanceof ValrovexLogListActivity) {
			return R.layout.activity_log_list;
		} else if (this instanceof WebMagazineListActivity) {
			return R.layout.activity_web_magazine_list;
		} else if (this instanceof MapBaseActivity) {
			return R.layout.activity_map;
		} else if (this instanceof CameraActivity) {
			return R.layout.activity_camera;
		} else if (this instanceof ListActivity) {
			return R.layout.activity_ar_list;
		}
		return R.layout.activity_contents;
	}

	/** Loads the page once the screen (and its flags) is set up: a page name is an asset page. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		// Screens without a WebView, or started without a URL extra, load nothing.
		if (tabContents == null || url == null) {
			return;
		}
		WebViewHelper.setWebSettings(tabContents);
		if (ChangeUA) {
			// the shop's smartphone pages, not the ones for the app
			tabContents.getSettings().setUserAgentString(null);
		}
		// The page's scripts reach this activity through the object named "android".
		tabContents.addJavascriptInterface(new JsInterface(this), "android");
		tabContents.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with this custom scheme go to the system. "app::" links go through
				// goToOutsideByUrl. Returning false lets the WebView load every other URL itself.
				if (url.startsWith("tsutayaapp://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else if (url.startsWith("app::")) {
					goToOutsideByUrl(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Kept for the next onResume, which decides from it whether to reload, redirect or
				// close.
				finishedUrl = url;
			}
		});
		tabContents.loadUrl(url.matches("^[a-z]+:.*") ? url : FILE_SCHEME + url);
	}

	/** The back key closes the side menu when it is open. */
	@Override
	public void onBackPressed() {
		if (sideSlideLayout != null && sideSlideLayout.isMenuOpened()) {
			sidemenuClose();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * クーポン状態を保存
	 * 
	 * @param status
	 *            ステータス
	 */
	public void updateCouponIcon(boolean status) {
		// Stores the status first. Screens other than the top one then redraw the side-menu list
		// so it reflects the new status.
		CouponUtils.putCouponStatus(this, status);
		if (!isHome) {
			((MenuAdapter) listView.getAdapter()).updateMenuList();
		}
	}

	/**
	 * open side menu
	 */
	protected void sidemenuOpen() {
		// Focus moves to the keyword box, and onChangeMenuState lets a subclass react.
		sideSlideLayout.openSidemenu();
		keywordEditText.requestFocus();
		onChangeMenuState(true);
	}

	/**
	 * close side menu
	 */
	protected void sidemenuClose() {
		sideSlideLayout.closeSidemenu();
		keywordEditText.clearFocus();
		onChangeMenuState(false);
	}

	/**
	 * show side menu
	 * 
	 * @param view
	 *            current layout view
	 */
	public void showStockSearch(View view) {
		// Opens the menu only when it is closed, then clicks the keyword box.
		if (!sideSlideLayout.isMenuOpened()) {
			sidemenuOpen();
		}
		keywordEditText.performClick();
	}

	// for resizing searchbox
	private void setSearchBoxLayout(boolean isFullSize) {
		// Full size is the screen width minus 70 px, so 1080 gives 1010. Otherwise
		// slide_base_width is scaled by density and subtracted: with 50 and density 3.0, 1080 −
		// 150 = 930.
		DisplayMetrics metrics = Utils.getDisplayMetrics(getBaseContext());
		// ClearButton setting
		View clearText = findViewById(R.id.keyword_clear_text);

		int layoutWidth;
		if (isFullSize) {
			layoutWidth = metrics.widthPixels - 10 - 60; // 10: paddingRight,
			                                             // 60: width for
			                                             // search button
			clearText.setVisibility(View.VISIBLE);
		}
		else {
			layoutWidth = (int) (metrics.widthPixels - getResources()
			    .getInteger(R.integer.slide_base_width) * metrics.density);
			clearText.setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		    layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		keywordEditText.setLayoutParams(params);
	}

	/**
	 * clear side menu connection
	 */
	public void destroySidemenu() {
		// Leaves the side-menu fields null, so the menu methods cannot be used on this screen
		// afterwards.
		keywordEditText.removeCallbacks(null);
		keywordEditText = null;
		genreSpinner.setAdapter(null);
		genreSpinner.removeAllViewsInLayout();
		genreSpinner.removeCallbacks(null);
		genreSpinner = null;

		sclearView.removeCallbacks(null);
		sclearView = null;

		listView.setAdapter(null);
		listView.removeAllViewsInLayout();
		listView.removeCallbacks(null);
		listView = null;
	}

	/**
	 * Does nothing on an empty keyword. The genre id is the genre_value entry at the spinner's
	 * position, so that array must follow the spinner's order. It saves keyword and genre to the
	 * "search" preferences and resets LAST_menuID to 0. It then closes the menu directly, without
	 * the focus clear or the onChangeMenuState call of sidemenuClose, and opens stock search with
	 * k and item.
	 */
	private void doSearch() {
		// 検索キーワード取得
		String keyword = keywordEditText.getText().toString();

		if (keyword == null || keyword.length() < 1)
			return;

		// 検索ジャンル取得
		String[] genreIdArray = getResources().getStringArray(
		    R.array.genre_value);
		String genreId = genreIdArray[genreSpinner.getSelectedItemPosition()];

		Map<String, String> params = new HashMap<String, String>();
		params.put("k", keyword);
		params.put("item", genreId);

		// localへsave
		SharedPreferences preference = getSharedPreferences("search",
		    MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("k", keyword);
		editor.putString("item", genreId);
		editor.commit();

		editor = getSharedPreferences("save_menuID", MODE_PRIVATE).edit();
		editor.putInt("LAST_menuID", 0);
		editor.commit();

		setSearchBoxLayout(false);

		listView.setVisibility(View.VISIBLE);
		sideSlideLayout.closeSidemenu();

		Utils.defaultMenuItemSelected(R.integer.menu_stocksearch, this,
		    getClass(), params);
	}

	private void setSideMenuOpneFlagUrlChk(String urlstr) {
		if (urlstr.indexOf("s.shop.example/smartphone/ap/search/rels_all") > 0) {
			setSideMenuOpneFlag(1);
		}
		else {
			setSideMenuOpneFlag(0);
		}

	}

	/**
	 * サイドメニューの表示フラグを保存
	 * 
	 * @param flg
	 *            0 : 通常表示 1 : 在庫検索
	 */
	private void setSideMenuOpneFlag(int flg) {
		// commit() writes synchronously, so the flag is on disk when this returns.
		pref = getSharedPreferences("sideMenuFlag", MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("sideMenuOpneFlag", flg);
		editor.commit();
	}

	private void addItems(ArrayAdapter<String> adapter, String[] items) {
		for (int i = 0; i < items.length; i++) {
			adapter.add(items[i]);
		}
	}

	// 選択状態の変更
	private void setSelect(int menuID) {
		// Only visible rows are reset to grey. The row whose view id is menuID must be among them,
		// or the lookup returns null.
		for (int count = 0; count < listView.getChildCount(); count++) {
			View listItem = listView.getChildAt(count);
			listItem.setBackgroundDrawable(getResources().getDrawable(
			    R.drawable.bg_sidemenu));
			((TextView) listItem.findViewById(R.id.menu_title))
			    .setTextColor(Color.GRAY);
		}
		listView.findViewById(menuID).setBackgroundDrawable(
		    getResources().getDrawable(R.drawable.bg_sidemenu_selected));
		((TextView) listView.findViewById(menuID).findViewById(R.id.menu_title))
		    .setTextColor(Color.WHITE);
	}

	/**
	 * Navigation goes through Utils with this screen's class and optional query parameters.
	 */
	public void setContent(int menuID, Map<String, String> params) {
		Utils.defaultMenuItemSelected(menuID, this, getClass(), params);
	}

	public void onClickMoveTop(View view) {
		// CLEAR_TOP finishes the screens above an existing top screen instead of stacking a new
		// one on them.
		Intent intent = new Intent(getApplication(), MainLayoutActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onClickMoveBack(View view) {
		finish();
	}

	@Override
	public void onResume() {
		// Cookie sync starts before super.onResume. Config then resumes lifecycle data collection.
		CookieSyncManager.getInstance().startSync();
		super.onResume();
			Config.collectLifecycleData();

		if (tabContents != null) {
			String curl = finishedUrl;
			instancedActivity = getLocalClassName();

			if ("ClimorCouponActivity".equals(instancedActivity)) {
				if (curl != null) {
					if (LoginStatusHelper.getUserLoginStatus() > 0) {
						// ログイン済の場合
						if (curl.indexOf("shop.example") > 0) {
							if (curl.indexOf("c.shop.example/mc?") < 0) {
								tabContents.reload();
							}
						} else if (curl.equals("file:///android_asset/climorcoupon.html")) {
							finish();
						}
					} else {
						// ログインしてない場合
						if (curl.indexOf("shop.example/smartphone/ap/") < 0
								&& curl.indexOf("shop.example/tm/login.html") < 0) {
							if (curl.equals("file:///android_asset/climorcoupon.html")) {
								finish();
							} else {
								tabContents.loadUrl("file:///android_asset/climorcoupon.html");
							}
						}
					}
				}
			} else if ("ValrovexLogActivity".equals(instancedActivity)) {
				if (curl != null) {
					if (LoginStatusHelper.getUserLoginStatus() > 0) {
						// ログイン済の場合
						if (curl.equals("file:///android_asset/tsutayalogapp.html")) {
							finish();
						} else if (curl.indexOf("shop.example/smartphone/ap/tlog") > 0
								|| curl.indexOf("shop.example/tm/login.html") > 0) {
							finish();
						}
					} else {
						// ログインしてない場合
						if (curl.indexOf("shop.example/smartphone/ap/tlog") < 0
								&& curl.indexOf("shop.example/tm/login.html") < 0) {
							if (curl.equals("file:///android_asset/tsutayalogapp.html")) {
								finish();
							} else {
								tabContents.loadUrl("file:///android_asset/tsutayalogapp.html");
							}
						}
					}
				}
			} else {
				// Other screens ask the page to refresh itself if it defines refreshView.
				// evaluateJavascript needs API 19, so older systems load the script as a
				// javascript: URL.
				if (Build.VERSION.SDK_INT >= 19) { // 4.4.x
					tabContents.evaluateJavascript("javascript:if(typeof refreshView == 'function') window.refreshView();", null);
				} else {
					tabContents.loadUrl("javascript:if(typeof refreshView == 'function') window.refreshView();");
				}
			}

			// Uses the WebView's current URL, which can differ from finishedUrl while a page is
			// still loading.
			String urlstr = tabContents.getUrl();
			if (urlstr != null) {
				setSideMenuOpneFlagUrlChk(urlstr);
			}
		}

		// A new receiver is registered on every resume. Removing the sticky broadcast after
		// handling keeps it from being delivered again at the next registration.
		mBreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context con, Intent intent) {
				String action = intent.getAction();
				Bundle bundle = intent.getExtras();

				// Without extras nothing is shown, but the broadcast is still removed.
				if (bundle != null) {
					// PUSHの情報によって処理分岐
					if (action.equals(ACTION_ALERT))
						showAlert(bundle.getString("TITLE"),
								bundle.getString("MESSAGE"),
								true);
					else if (action.equals(ACTION_MTMCPN))
						setCouponCount(bundle.getString("NEWARRIVALS"));
				}
				removeStickyBroadcast(intent);
			}

		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ALERT);
		filter.addAction(ACTION_MTMCPN);
		registerReceiver(mBreceiver, filter);

		// Register has coupon broadcast
		IntentFilter couponFilter = new IntentFilter();
		// Coupon broadcasts go to couponReceiver, which turns the coupon status on.
		couponFilter.addAction("HAS_COUPON_ACTION");
		registerReceiver(couponReceiver, couponFilter);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * push時のalert表示
	 */
	protected void showAlert(String title, String message, boolean isCallback) {
		final String title_ = title;
		final String message_ = message;
		final boolean isCallback_ = isCallback;

		LayoutInflater factory = LayoutInflater.from(this);
		View messageView = factory.inflate(R.layout.alert, null);
		((TextView) messageView.findViewById(R.id.alert_message))
		    .setText(message_);

		final View messageView_ = messageView;

		mUiHandler.post(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder buildr = new AlertDialog.Builder(
					    ContentsBaseActivity.this);
					buildr.setTitle(title_).setView(messageView_);
					buildr.setPositiveButton("OK",
					    new DialogInterface.OnClickListener() {

						    public void onClick(DialogInterface dialog,
						        int id) {

							    if (isCallback_) {
								    if (tabContents != null)
									    tabContents
									        .loadUrl("javascript:app.alertCallback();");
								    if (getString(R.string.error_internet_offline).equals(message_))
										ContentsBaseActivity.this.finish();
							    }

						    }

					    });
					buildr.setCancelable(true);
					buildr.show();

				}
				catch (Exception e) {
					// ダイアログが表示できない場合は諦める
				}

			}
		});
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);

	}

	/**
	 * When a child screen returns OK with a "close" extra, this screen passes the same data to its
	 * own caller and finishes, so a chain of screens closes together.
	 */
	@Override
	public void onActivityResult(int reqcode, int res, Intent data) {

		if (res == Activity.RESULT_OK && data.hasExtra("close")) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	public void postGA2(String[] GAParams) {
		if (GAParams != null && GAParams[1] != null) {
		}
	}

	/**
	 * Clear cookie for climor
	 */
	public void clearClimorCookies() {

		// Overwrites only the cookie named cookieName on COOKIE_DOMAIN with ''. Other cookies
		// stay.
		String cookieString = "cookieName=''";
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(COOKIE_DOMAIN, cookieString);
	}

	/**
	 * Clear all cookie
	 */
	public void clearCookies() {
		// Removes every WebView cookie, including the site login.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * setUserLoginStatus sets user login status
	 * 
	 * @param status
	 */
	public void setUserLoginStatus(int status) {
		// Any status other than 1 is stored as 0, so 2 becomes 0.
		if (status == 1) {
			LoginStatusHelper.setUserLoginStatus(1);
		}
		else {
			LoginStatusHelper.setUserLoginStatus(0);
		}

	}

	/**
	 * setAppMyfcMergeStatus sets merging status
	 * 
	 * @param status
	 */
	public void setAppMyfcMergeStatus(int status) {
		// Same rule as setUserLoginStatus: only 1 is kept, anything else becomes 0.
		if (status == 1) {
			LoginStatusHelper.setAppMyfcMergeStatus(this, 1);
		}
		else {
			LoginStatusHelper.setAppMyfcMergeStatus(this, 0);
		}
	}

	/**
	 * getDisplayInfo
	 * 
	 * @return int - height (hw == 0) or width of the android device.
	 */
	public int getDisplayInfo(int hw) {
		// hw 0 gives the default display's height in pixels, and any other value gives its width.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (hw == 0) {
			return display.getHeight();

		}
		else {
			return display.getWidth();
		}

	}

	/**
	 * 外部アプリを起動します。
	 * 
	 * @param appid
	 *            外部アプリの識別子です。
	 */
	public void startExternalApplication(String appid) {
		Intent appInt = Utils.getCallableIntent(getPackageManager(), appid);

		if (appInt == null) {
			// 該当アプリが無い場合はマーケットを開く
			Uri uri = Uri.parse("market://details?id=" + appid);
			appInt = new Intent(Intent.ACTION_VIEW, uri);
		}

		try {
			startActivity(appInt);
		}
		catch (ActivityNotFoundException a) {
		}

	}

	/**
	 * Blocking call, run from the AsyncTasks below. It returns null when offline (after
	 * showError(1)) or on any exception, and callers turn null into -2. Connecting and reading
	 * each time out after 5000 ms.
	 */
	private HttpResponse requestAPI(String baseUrl, Map<String, String> params) {

		HttpResponse executed = null;
		HttpClient baseClient = null;

		if (!Utils.isConnected(this)) {
			showError(1);
			return executed;
		}

		try {
			baseClient = new DefaultHttpClient();

			// Timeout設定
			HttpParams httpParams = baseClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000); // 接続 timeout
			HttpConnectionParams.setSoTimeout(httpParams, 5000); // データ取得 timeout

			// Each parameter is appended to the query string in HashMap iteration order.
			Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();

			// GET parameterのセット
			if (params != null) {
				Iterator<Map.Entry<String, String>> i = params.entrySet()
				    .iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> entry = i.next();
					String key = entry.getKey();
					String value = entry.getValue();

					// already-encoded values are decoded so the builder does not encode them twice
					if (Arrays.asList(doNotEncodeParameterList).contains(key)) {
						uriBuilder.appendQueryParameter(key, URLDecoder
						    .decode(value, "UTF-8"));
					}
					else {
						uriBuilder.appendQueryParameter(key, value);
					}
				}
			}
			String queryUrl = uriBuilder.toString();
			HttpGet get = new HttpGet(queryUrl);
			get.addHeader("Content-Type", "application/json; charset=UTF-8");

			// 通信実行
			executed = baseClient.execute(get);
			// the body is read now, as the connection is shut down below before the callers read it
			if (executed.getEntity() != null) {
				// BufferedHttpEntity keeps the body in memory so callers can read it after the
				// shutdown below.
				executed.setEntity(new BufferedHttpEntity(executed.getEntity()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (baseClient != null) {
				// Shutdown runs on success and on failure, so every call gets a fresh client.
				baseClient.getConnectionManager().shutdown();
			}

		}

		return executed;
	}

	/**
	 * Stores the list, then on the handler's thread clears the coupon status and cancels all of
	 * this app's notifications. It registers the device token only if no registration has
	 * succeeded yet in this process.
	 */
	public void couponScreenShown(String storeIdList) {
		myStoreIdList = storeIdList;
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				updateCouponIcon(false);
				// 通知をclearする
				NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nManager.cancelAll();
				if (!registeredDeviceTokenFlag) {
					registerDeviceToken();
				}
			}
		});

	}

	public void registerGCM() {
		// The handler is obtained for this activity and then asked to register.
		gcmHandler = GCMHandler.getInstance(this);
		gcmHandler.registerGCM();
	}

	/**
	 * When an encoded token is stored, the token and every stored store id are unregistered before
	 * the new registration is requested. AppStoreID is reloaded from preferences on the way.
	 */
	public void registerGCMUpdate() {
		// 登録済みの場合は一度削除
		if (!TextUtils.isEmpty(CouponUtils.getPreferenceData(this,
		    "encoded_device_token"))) {
			unregisterDeviceToken();

			AppStoreID = CouponUtils.getPreferenceData(this,
			    "appstoreid");

			if (!TextUtils.isEmpty(AppStoreID)) {
				DeleteAppStoreID();
			}
		}

		gcmHandler = GCMHandler.getInstance(this);
		gcmHandler.registerGCMUpdate();
	}

	/**
	 * 登録済み店舗ID（4桁）ごとにマイストア登録を解除する
	 */
	public void DeleteAppStoreID() {
		// The -1 limit keeps empty entries, and only four-character ids are sent, one async call
		// each. For example, "1234,56,,7890" unregisters 1234 and 7890.
		String[] SID;
		if (AppStoreID != null) {
			SID = AppStoreID.split(",", -1);

			// 一店舗ずつに対しての処理
			for (int i = 0; i < SID.length; i++) {
				if (SID[i].length() == 4) {
					unregisterShop(SID[i]);
				}
			}
		}
	}

	/**
	 * Sends the raw device_token to the encoding API and stores the JSON "token" as
	 * encoded_device_token. Without a stored tolid, AppStoreID is registered with replace true;
	 * otherwise the device token is registered. A null, non-200 or unparsable reply, or an empty
	 * token, ends in showError(1).
	 */
	public void encodeDeviceToken() {
		final String deviceToken = CouponUtils.getPreferenceData(this,
		    "device_token");

		AsyncTask<Void, Void, String> mGetEncodedDeviceToken = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Device tokenをエンコードするAPIを叩いてエンコードされたtokenを取得する
				try {
					String url = getString(R.string.api_encode_device_token);
					Map<String, String> map = new HashMap<String, String>();
					map.put("c", "api_encDeviceToken");
					map.put("token", deviceToken);

					HttpResponse response = requestAPI(url, map);

					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						HttpEntity resEntity = response.getEntity();
						if (resEntity != null) {
							String resString = EntityUtils.toString(resEntity);
							JSONObject jsonObj = new JSONObject(resString);
							return jsonObj.getString("token"); // encoded token
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!TextUtils.isEmpty(result)) {
					CouponUtils.putPreferenceData(ContentsBaseActivity.this, "encoded_device_token", result);

					String tolid = CouponUtils.getPreferenceData(ContentsBaseActivity.this, "tolid");
					if (TextUtils.isEmpty(tolid)) {
						// tolid未設定状態
						registerShops(AppStoreID, true);
					} else {
						registerDeviceToken();
					}
				} else {
					showError(1);
				}
			}

		};

		mGetEncodedDeviceToken.execute();
	}

	/**
	 * Does nothing when no raw device_token is stored. Otherwise it sends tolid and the encoded
	 * token, and onFinishRegisterDeviceToken gets the result code.
	 */
	public void registerDeviceToken() {
		Log.d("@@@@@@@@@@@@@@@@@@@@", "registerDeviceToken");
		String deviceToken;
		deviceToken = CouponUtils.getPreferenceData(this,
		    "device_token");

		if (!TextUtils.isEmpty(deviceToken)) {
			AsyncTask<Void, Void, Integer> mRegisterDeviceToken = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... s) {
					String url = Utils.API_REGISTER_DEVICE_TOKEN;
					String tolid = CouponUtils.getPreferenceData(
					    ContentsBaseActivity.this, "tolid");
					String encodedDeviceToken = CouponUtils
					    .getPreferenceData(ContentsBaseActivity.this,
					        "encoded_device_token");
					Map<String, String> map = new HashMap<String, String>();
					map.put("key", API_KEY);
					map.put("tolid", tolid);
					map.put("devicetoken", encodedDeviceToken);
					HttpResponse response = requestAPI(url, map);

					// the server's answer, as onFinishRegisterDeviceToken reads it
					if (response == null) {
						return -2;
					}
					try {
						if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
							// A missing or non-integer "result" throws and falls through to -1.
							return new JSONObject(EntityUtils.toString(response.getEntity())).getInt("result");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return -1;
				}

				@Override
				protected void onPostExecute(Integer result) {
					onFinishRegisterDeviceToken(result);
				}
			};
			mRegisterDeviceToken.execute();
		}
	}

	/**
	 * 店舗をマイストアに登録する処理
	 * 
	 * @param storeIdList
	 *            店舗idのカンマ区切り文字列
	 * @param replace
	 *            trueで既存情報を置き換える
	 */
	public void registerShops(final String storeIdList, final boolean replace) {
		// myStoreIdList is updated before the task starts. The task returns 0 without a request
		// when the list or the encoded token is empty, the server's "result" on a parsed 200
		// reply, -1 for other statuses or parse failures, and -2 with no response. Any parsed 200
		// reply stores the list as appstoreid, whatever result it carries.
		myStoreIdList = storeIdList;
		final String encodedDeviceToken = CouponUtils.getPreferenceData(this,
		    "encoded_device_token");
		final String url = Utils.API_REGISTER_SHOP;

		AsyncTask<Void, Void, Integer> mRegisterShops = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... s) {
				int result;
				if (TextUtils.isEmpty(storeIdList)
				    || TextUtils.isEmpty(encodedDeviceToken)) {
					// 通信前の引数チェック
					result = 0;
				}
				else {
					try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("key", API_KEY);
						map.put("devicetoken", encodedDeviceToken);
						map.put("fcid", storeIdList);
						// Sent as the text "true" or "false".
						map.put("replace", Boolean
						    .toString(replace));
						HttpResponse response = requestAPI(url, map);

						if (response != null) {
							switch (response.getStatusLine().getStatusCode()) {
								case 200:
									HttpEntity resEntity = response.getEntity();

									if (resEntity != null) {
										String resString = EntityUtils
										    .toString(resEntity);
										JSONObject jsonObj = new JSONObject(
										    resString);
										result = jsonObj
										    .getInt("result");
										CouponUtils.putPreferenceData(
										    ContentsBaseActivity.this,
										    "appstoreid", storeIdList);
									}
									else {
										result = -1;
									}
									break;
								default:
									// HTTP通信エラー
									result = -1;
									break;
							}
						}
						else {
							// 通信エラー
							result = -2;
						}
					}
					catch (Exception e) {
						result = -1;
					}

				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				onFinishRegisterShop(result);
			}
		};
		mRegisterShops.execute();
	}

	/**
	 * fcid takes whatever id string it is given. DeleteAppStoreID passes single ids, while
	 * onFinishRegisterShop passes the whole myStoreIdList. The result codes follow registerShops,
	 * without storing anything.
	 */
	public void unregisterShop(final String id) {
		final String encodedDeviceToken = CouponUtils.getPreferenceData(this,
		    "encoded_device_token");

		final String url = Utils.API_UNREGISTER_SHOP;

		AsyncTask<Void, Void, Integer> mUnregisterShop = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... s) {
				int result;
				if (TextUtils.isEmpty(id)
				    || TextUtils.isEmpty(encodedDeviceToken)) {
					// 通信前の引数チェック
					result = 0;
				}
				else {
					try {

						Map<String, String> map = new HashMap<String, String>();
						map.put("key", API_KEY);
						map.put("devicetoken", encodedDeviceToken);
						map.put("fcid", id);
						HttpResponse response = requestAPI(url, map);

						if (response != null) {
							switch (response.getStatusLine().getStatusCode()) {
								case 200:
									HttpEntity resEntity = response.getEntity();

									if (resEntity != null) {
										String resString = EntityUtils
										    .toString(resEntity);
										JSONObject jsonObj = new JSONObject(
										    resString);
										result = jsonObj
										    .getInt("result");
									}
									else {
										result = -1;
									}
									break;
								default:
									// HTTP通信エラー
									result = -1;
									break;
							}
						}
						else {
							// 通信エラー
							result = -2;
						}
					}
					catch (Exception e) {
						result = -1;
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				onFinishUnregisterShop(result);
			}
		};
		mUnregisterShop.execute();
	}

	public void doLogIn() {
		registerDeviceToken();
	}

	/**
	 * tolid is cleared before the calls, so later token handling sees the user as logged out. The
	 * list is registered with replace true, then the device token is unregistered.
	 */
	public void doLogOut(String idList) {
		state = States.LOGOUT;
		CouponUtils.putPreferenceData(this, "tolid", "");
		registerShops(idList, true);
		unregisterDeviceToken();
	}

	public void unregisterDeviceToken() {

		// Any 200 reply counts as 0 without reading the body. Other statuses give -1, and no
		// response gives -2.
		AsyncTask<Void, Void, Integer> mUnregisterDeviceToken = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... s) {
				String url = Utils.API_UNREGISTER_DEVICE_TOKEN;

				String encodedDeviceToken = CouponUtils.getPreferenceData(
				    ContentsBaseActivity.this, "encoded_device_token");

				Map<String, String> map = new HashMap<String, String>();
				map.put("key", API_KEY);
				map.put("devicetoken", encodedDeviceToken);

				HttpResponse response = requestAPI(url, map);
				Integer result = null;

				if (response != null) {
					switch (response.getStatusLine().getStatusCode()) {
						case 200:
							result = 0;
							break;
						default:
							// HTTP通信エラー
							result = -1;
							break;
					}
				}
				else {
					// 通信エラー
					result = -2;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				onFinishUnregisterDeviceToken(result);
			}
		};
		mUnregisterDeviceToken.execute();
	}

	/**
	 * 0 marks the token as registered. If no tolid is stored and either the coupon screen was
	 * shown or this is a first run, myStoreIdList is added without replace. -3 clears the flag
	 * silently, -2 shows the connection error, and any other code (such as a server result of 1)
	 * shows the general error.
	 */
	public void onFinishRegisterDeviceToken(int result) {
		String tolid = CouponUtils.getPreferenceData(this, "tolid");
		if (result == 0) {
			registeredDeviceTokenFlag = true;

			if (TextUtils.isEmpty(tolid) && (couponScreenShownFlag || isFirstRunOrUpdateApp())) {
				registerShops(myStoreIdList, false);
			}
		} else if (result == -2) {
			// 通信エラー
			registeredDeviceTokenFlag = false;
			showError(1);
		} else if (result == -3) {
			registeredDeviceTokenFlag = false;
		} else {
			registeredDeviceTokenFlag = false;
			showError(0);
		}
	}

	public void onFinishUnregisterDeviceToken(int result) {
		// Only a success returns state to DEFAULT.
		if (result == 0) {
			state = States.DEFAULT;
		}
		else if (result == -2) {
			// 通信エラー
			showError(1);
		}
		else {
			showError(0);
		}
	}

	/**
	 * 0 shows nothing, including the 0 that registerShops returns when it skips the request. -2
	 * shows the connection error and unregisters myStoreIdList. Other codes show the general
	 * error.
	 */
	public void onFinishRegisterShop(int result) {
		if (result != 0) {
			if (result == -2) {
				// 通信エラー
				showError(1);
				unregisterShop(myStoreIdList);
			} else {
				showError(0);
			}
		}
	}

	/**
	 * Same mapping as onFinishRegisterShop, without the follow-up unregister.
	 */
	public void onFinishUnregisterShop(int result) {
		if (result != 0) {
			if (result == -2) {
				// 通信エラー
				showError(1);
			} else {
				showError(0);
			}
		}

	}

	/**
	 * Static flag shared by all screens.
	 */
	public static boolean isRedirectSettingPage() {
		return redirectSettingPage;
	}

	public static void setRedirectSettingPage(boolean redirectSettingPage) {
		ContentsBaseActivity.redirectSettingPage = redirectSettingPage;
	}


	/**
	 * During the tutorial it only asks TutorialHelper to refresh. Otherwise it hides the loading
	 * view and shows a panel in rootView, so it must run where views can be touched and after
	 * rootView is set.
	 */
	protected void showError(final int error) {
		if(TutorialHelper.isTutorial()) {
			TutorialHelper.setRefresh(true);
		} else {
			rootView.findViewById(R.id.loading).setVisibility(View.GONE);
			if(TutorialHelper.isTutorial()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_internet_offline);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = new Intent(ContentsBaseActivity.this, MainLayoutActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
				);

				if (tutorialError == null || !tutorialError.isShowing()) {
					tutorialError = builder.create();
					tutorialError.show();
				}

			} else {
				int resourceID;
				// 1 selects the connection panel, which its cancel button just hides. Any other
				// code selects the general panel, sends an analytics tag, and its cancel button
				// returns to the top screen.
				if(error == 1) {
					resourceID = R.id.error_access;
				} else {
					resourceID = R.id.error;
					AAUtils.sendAATag("エラーページ:アプリTOP", "エラーページ");
				}

				final View errorView = rootView.findViewById(resourceID);
				errorView.setVisibility(View.VISIBLE);

				errorView.findViewById(R.id.loading_button_cancel).setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								if(error == 1) {
									errorView.setVisibility(View.GONE);
								} else {
									Intent intent = new Intent();
									intent.setClass(ContentsBaseActivity.this, MainLayoutActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}
						});
			}
		}
	}


	/**
	 * The same listener gets both buttons and can tell them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	protected void showAlert(String title, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);

		builder.show();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pause collecting application lifecycle data
		Config.pauseCollectingLifecycleData();
		// Stops any page load so a background screen does not keep loading.
		if(tabContents != null){
			tabContents.stopLoading();
		}
		CookieSyncManager.getInstance().stopSync();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so both calls ignore failures.
		try {
			// receiver解除
			unregisterReceiver(mBreceiver);
		}
		catch (IllegalArgumentException e) {
		}
		try{
			unregisterReceiver(couponReceiver);
		}catch (Exception ex){

		}
	}

	/**
	 * Clears image and background drawables through the whole view tree, recursing into every
	 * ViewGroup child.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; ++i) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Required by MapActivity. false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onFetchAdListSuccess(ArrayList<Ad> ads, String pageId) {

		// The ad screen opens only after the tutorial has been marked shown and the list is
		// non-empty.
		SharedPreferences pref =
				getSharedPreferences("tutorial_init", Context.MODE_PRIVATE);

		// If app is not in tutorial & has ad data, then show ad activity
		if (pref.getBoolean("tutorial_shown", false) && ads != null && !ads.isEmpty()) {

			Intent adIntent = new Intent(ContentsBaseActivity.this, AdActivity.class);
			adIntent.putParcelableArrayListExtra("ADs", ads);
			adIntent.putExtra("PAGE_ID", pageId);
			startActivity(adIntent);

		}

	}

	/**
	 * Failures are ignored, so the screen stays as it is.
	 */
	@Override
	public void onFetchAdListFailure(VolleyError error, String pageId) {

	}


	/**
	 * One instance per screen, registered in onResume and unregistered in onPause. It turns the
	 * coupon status on through updateCouponIcon(true).
	 */
	public BroadcastReceiver couponReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("HAS_COUPON_ACTION")) {
				updateCouponIcon(true);
			}
		}
	};

}
