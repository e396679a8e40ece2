/*
 * Builds the app's scrolling home screen from server-configured content blocks, shows a coupon
 * badge, keeps registered stores in line with the server, runs the tutorial overlay and turns edge
 * swipes into page navigation. onCreate wires the layout through configureLayoutView and then
 * calls getData, which starts several requests at once (worker threads and CommonModel callbacks)
 * that append views to container in whatever order they complete. Each block that finishes re-arms
 * loadingHandler, which hides the loading overlay 1.5 seconds after the last completion. The
 * shared state is cancelLoading, numOfShop, favImageMap and the "TOP", "tapAdInit" and
 * "tutorial_init" SharedPreferences files. refresh(true) removes every dynamic block and fetches
 * them again, while refresh(false) only recounts stores and redraws the favourite stars.
 */
package jp.co.valrovex.android.ranking.layouts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adobe.mobile.Config;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.valrovex.android.ranking.ClimorCouponActivity;
import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.FindShopActivity;
import jp.co.valrovex.android.ranking.InformationActivity;
import jp.co.valrovex.android.ranking.ListCouponActivity;
import jp.co.valrovex.android.ranking.MyPageActivity;
import jp.co.valrovex.android.ranking.MyStoreActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.RankingActivity;
import jp.co.valrovex.android.ranking.ReleaseCalendarActivity;
import jp.co.valrovex.android.ranking.SearchActivity;
import jp.co.valrovex.android.ranking.StoreSearchActivity;
import jp.co.valrovex.android.ranking.WebMagazineActivity;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.AdModel;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.ContentsMiddle;
import jp.co.valrovex.android.ranking.api.model.ContentsView;
import jp.co.valrovex.android.ranking.api.model.Image;
import jp.co.valrovex.android.ranking.api.model.Info;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.api.model.Release;
import jp.co.valrovex.android.ranking.api.model.Special01;
import jp.co.valrovex.android.ranking.fragments.ProductSearchFragment;
import jp.co.valrovex.android.ranking.fragments.WebViewFragment;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDataManager;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.HttpUtils;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.CustomList;
import jp.co.valrovex.android.ranking.view.ViewMarquee;
import jp.co.valrovex.android.ranking.view.ViewSlides;
import jp.co.valrovex.android.ranking.view.ViewSlidesRecommend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to AdModel in getAd and to the menu fragments as their callback;
 * several of the menu callbacks below have empty bodies. The deprecation suppression covers calls
 * such as Display.getWidth, setBackgroundDrawable and WebSettings.PluginState made further down.
 */
@SuppressWarnings("deprecation")
public class MainLayoutActivity extends ContentsBaseActivity implements
    BaseMenuFragment.MenuCallbacks,
    AdModel.AdModelCallbacks
{
	/**
	 * Public delay in milliseconds, equal to one second.
	 */
	public static final long CAMPAIGN_DELAY_DOWNLOAD_TIME = 1000L;

	/**
	 * Prefix for the application's bundled asset folder; configureLayoutView joins it with
	 * "storage_access.html" to load a local page into the WebView.
	 */
	private static final String FILE_SCHEME = "file:///android_asset/";

	/**
	 * Values of motion_mode, set on ACTION_DOWN from the edge strip the finger landed in; 0 means
	 * the touch began outside both strips and no swipe navigation is evaluated.
	 */
	private static final int MOTION_MODE_RIGHT = 1;

	private static final int MOTION_MODE_LEFT = 2;

	/**
	 * Static, so it outlives a single activity instance: only the first onCreate in a process
	 * resets IS_DISPLAYED_COUPON, and later recreations keep the user's "coupon already seen"
	 * flag.
	 */
	private static boolean isInit = true;

	/**
	 * Guard counter for showRightPage and showLeftPage; 0 means no swipe navigation is in
	 * progress. Every branch of those methods sets it back to 0 before returning.
	 */
	private int called;

	public static final String VERSION_CODE = "VersionCode";

	/**
	 * Created in onCreate with onGestureListener, whose onFling simply defers to the default
	 * implementation.
	 */
	private GestureDetector gd;

	// Swipe thresholds, read from dimension resources in configureLayoutView()
	private static float MOTION_MOVE;

	/**
	 * Width in pixels of the left and right edge strips where a swipe may start; read from a
	 * dimension resource so it scales with screen density.
	 */
	private static float TOUCH_AREA;

	/**
	 * Stored under IS_DISPLAYED_COUPON in the "TOP" preferences: VISIBLE_NEW_COUPON (1) records
	 * that the user opened the coupons, and INVISIBLE_NEW_COUPON (0) lets the coupon fetch show
	 * the badge again.
	 */
	private static int VISIBLE_NEW_COUPON = 1;

	private static int INVISIBLE_NEW_COUPON = 0;

	/**
	 * Intent extra read in onStart: 1 forwards to my page, 2 forwards to my store, and any other
	 * value stays on this screen. onStart writes it back as 0 once it has been handled.
	 */
	public static final String EXT_OPEN_PAGE_TYPE = "OPEN_PAGE_TYPE";

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Start coordinates of the current touch gesture; -1 is the sentinel for "no start recorded",
	 * which ACTION_MOVE replaces with the current position.
	 */
	private float startX = -1.0F;

	private float startY = -1.0F;

	private int motion_mode = 0;

	/**
	 * Set once a swipe has triggered navigation during the current gesture, so later ACTION_MOVE
	 * events are ignored and the closing ACTION_UP is consumed instead of reaching child views.
	 */
	private boolean keepTouching;

	/**
	 * Vertical host for the home-screen content. Its first three children come from the layout and
	 * are kept by refresh(true); every content block from getData is appended after them.
	 */
	private LinearLayout container;

	/**
	 * Maps each favourite-star ImageView in ranking and release rows to that product's urlCd,
	 * which may be null. setFavouriteImage walks it to redraw stars, and refresh(true) replaces it
	 * with a fresh map so rows that were removed are dropped.
	 */
	private Map<ImageView, String> favImageMap;

	/**
	 * Listener contract for being told that new information is available; it has a single
	 * no-argument callback.
	 */
	public interface OnNewInfoListener {

		void onNewInfo();
	}

	private boolean isTimeout = false;

	public boolean isBroughtToBackground = false;


	private ActionBar mActionBar;

	private ImageButton mBackButton;

	private FragmentManager mFragmentManager;

	private LeftMenuFragment mLeftMenuFragment;

	private ProductSearchFragment mProductSearchFragment;

	private RightMenuFragment mRightMenuFragment;

	private OnNewInfoListener onNewInfoListener;

	/**
	 * Count of registered stores. It decides whether shortcuts and swipes open the my-store page
	 * (above 0) or the shop finder (0). getNumStore writes it on the UI thread from the local DB,
	 * and the sync thread in getData writes the server's count.
	 */
	private int numOfShop = 0;

	/**
	 * Set by onLoadingCancel; getData checks it before starting each stage and each content block.
	 * onResume and pull-to-refresh clear it. Requests already in flight still complete and add
	 * their views.
	 */
	private boolean cancelLoading = false;

	/**
	 * When the tutorial has ended and asked for a refresh, this starts a fresh instance of the
	 * home screen and finishes the current one. Otherwise it refreshes without network access and
	 * resumes the tutorial at the page TutorialHelper recorded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!TutorialHelper.isTutorial() && TutorialHelper.isRefresh()) {
			Intent triggerTop = new Intent(this, MainLayoutActivity.class);
			startActivity(triggerTop);
			finish();
			// finish() does not stop this method, so the refresh flag is cleared here; if it
			// stayed set, the new instance's onResume would take this branch again and relaunch in
			// a loop.
			TutorialHelper.setRefresh(false);
		} else {
			cancelLoading = false;
			AAUtils.sendAATag("アプリTOP", "アプリTOP");


			// false means no refetch: only the store count, the scroll position and the favourite
			// stars are updated, so favourites changed on other screens show up on return.
			refresh(false);

			if (TutorialHelper.isTutorial()) {
				findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
				// Coming back on tutorial page 7 advances the flipper to page 8. Coming back on
				// page 4 steps the tutorial back to page 3 and reopens the my-store page in
				// tutorial mode with an empty store id.
				if (TutorialHelper.getPage() == 7) {
					TutorialHelper.setPage(8);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).showNext();
				} else if (TutorialHelper.getPage() == 4) {
					TutorialHelper.setPage(3);
					Intent intent = new Intent(this, MyStoreActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					intent.putExtra("tutorial", true);
					startActivity(intent);
					overridePendingTransition(R.anim.animation_fadein, R.anim.move_out_left);
				}
			} else {
				findViewById(R.id.tutorial).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called on every onCreate, so each new home screen starts with empty saved search state.
	 * commit() writes synchronously before the layout is built.
	 */
	private void clearSearch() {
		SharedPreferences preferences =
				getSharedPreferences("search", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * The order matters here. The theme is set before super.onCreate so it applies to the window,
	 * and rootView must be inflated before any findViewById call in configureLayoutView or
	 * getData. The activity then either finishes at once, hands off to the coupon page, or builds
	 * and loads the home screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.NormalTheme);
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.activity_layout, null);
		setContentView(rootView);

		clearSearch();

		// Init sharedpreference for ad view
		SharedPreferences pref_ad = getSharedPreferences("tapAdInit", Activity.MODE_PRIVATE);
		// All three ad flags are zeroed here so that the first onStart after creation takes the
		// "LoadFlg == 0" branch and fetches an ad once.
		SharedPreferences.Editor editor_ad = pref_ad.edit();
		editor_ad.putInt("LoadFlg", 0);
		editor_ad.putInt("viewFlg", 0);
		editor_ad.putInt("slideViewFlg", 0);
		editor_ad.commit();

		gd = new GestureDetector(this, onGestureListener);
		favImageMap = new HashMap<ImageView, String>();

		// Adobe Mobile library
		Config.setContext(getApplicationContext());
		// Switches off the debug logging of the Adobe Mobile library after giving it the
		// application context.
		Config.setDebugLogging(false);

		// タスクの先頭に戻されたActivityは再生成しない
		int activityCount = getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
		// activityCount holds only the masked FLAG_ACTIVITY_BROUGHT_TO_FRONT bit, not a count; any
		// nonzero value means the task was brought forward, and the new instance finishes without
		// registering receivers or loading data.
		if (activityCount != 0) {
			finish();
		}
		else {
			// Utils is initialised first because configure, the layout and getData rely on it.
			// deviceToken registers gcmReceiver, which onDestroy later unregisters.
			Utils.init(getApplicationContext());
			deviceToken();

			Intent ownIntent = getIntent();
			Bundle b = ownIntent.getExtras();
			int cflag = 0;
			// Bundle.getInt returns 0 for a missing key, so only an explicit COUPON value of 1
			// jumps straight to the coupon page. That path skips configure, configureLayoutView
			// and getData, so this screen is left unbuilt behind the coupon page.
			if (null != b) {
				cflag = b.getInt("COUPON");
			}
			if (cflag == 1) {
				Intent intent = new Intent(this, ClimorCouponActivity.class);
				intent.putExtra("URL", "climorcoupon.html");
				// REORDER_TO_FRONT brings an existing coupon activity forward instead of stacking
				// a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			else {
				configure();

				configureLayoutView();

				// When offline the error is shown but getData still runs; each request then
				// reports through its onFetchFailure, which calls showError(1) again.
				if (!Utils.isConnected(this))
					showError(1);

				getData();

				// onStart reads IS_NOT_INIT with a default of true; storing false here makes the
				// first onStart after creation skip backToRoot.
				ownIntent.putExtra("IS_NOT_INIT", false);

				if (isInit) {
					isInit = false;

					// Initial coupon display flag when activity fire
					Log.d("TAP DEBUG", "reset displayed coupon.");
					// Runs once per process thanks to isInit, clearing the "coupon seen" flag so
					// the badge can appear again in a new session.
					SharedPreferences pref_top = getSharedPreferences(
							"TOP", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref_top.edit();
					editor.putInt("IS_DISPLAYED_COUPON", INVISIBLE_NEW_COUPON);
					editor.commit();
				}

			}

			// Content ID of top page
			String[] GAParams = GAUtils.getGAParams("top.html");
			// Post GA Page view
			GAUtils.postGA(this, GAParams[1]);

			// Started on every path that does not finish early, including the coupon hand-off,
			// after the home screen work above.
			StoreDataManager storeManager = new StoreDataManager(this);
			storeManager.execute();
		}
	}

	/**
	 * Hides the loading overlay and sets cancelLoading. Requests already started still run to
	 * completion; only stages and content blocks that have not yet begun are skipped.
	 */
	public void onLoadingCancel(View view) {
		rootView.findViewById(R.id.loading).setVisibility(View.GONE);
		cancelLoading = true;
	}
	/**
	 * Runs only above API level 8 (FROYO). It prepares the API layer and asks AdModel for the ad
	 * list "tap04", with this activity receiving the result.
	 */
	private void getAd() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			API.setup(getApplicationContext());

			AdModel model = new AdModel();
			model.fetchList("tap04", this);
		}
	}

	/**
	 * Parses the string that the page stored through
	 * WebViewSetupInterface.setInfoLastUpdatedTimeStamp. A missing value or one that fails
	 * Long.parseLong yields 0: "1700000000" gives 1700000000L, while "abc" gives 0.
	 */
	private long getInfoLastUpdateTime() {
		long timestamp = 0;
		SharedPreferences pref = getSharedPreferences("info", Activity.MODE_PRIVATE);
		String lastUpdateTime = pref.getString("last_update_time", null);
		if(lastUpdateTime != null) {
			try {
				timestamp = Long.parseLong(lastUpdateTime);
			} catch (Exception e) {

			}
		}
		return timestamp;
	}

	/**
	 * Returns the coupon data stored under DATA_COUPON in the "TOP" preferences, or an empty
	 * string when none has been saved.
	 */
	private String getLastDataCoupon() {
		SharedPreferences pref = getSharedPreferences("TOP", Activity.MODE_PRIVATE);
		return pref.getString("DATA_COUPON","");
	}

	/**
	 * Formats the current device time as a four-digit year, two-digit month and two-digit day
	 * joined by hyphens, in the default locale and time zone.
	 */
	private String getDate() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(Calendar.getInstance().getTime());
	}

	/**
	 * Starts five loads in sequence: the store sync thread, the info marquee, the coupon badge
	 * thread, the change image and the content-block list. Each stage is gated by cancelLoading,
	 * checked only when the stage is launched. They then run concurrently and update the UI from
	 * their callbacks or through handler.
	 */
	private void getData() {
		// Recounts stores from the local DB first, so the shortcuts have a value before the server
		// sync finishes.
		getNumStore();

		// Created on the calling UI thread, so Runnables posted from the worker threads below run
		// on the UI thread and may touch views.
		final Handler handler = new Handler();
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Used to put each artist name of a ranking entry on its own line.
		final String sep = System.getProperty("line.separator");

		final String apiKey = getString(R.string.apiKey);

		// Shared by almost every appended block: wrap-content size with a top margin of
		// activity_vertical_margin. Only the release-calendar button uses its own half-margin
		// params.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int)getResources().getDimension(R.dimen.activity_vertical_margin);
		layoutParams.setMargins(0, margin, 0, 0);

		API.setup(getApplicationContext());

		if(!cancelLoading) {
			// 0. お気に入り店舗取得
			new Thread() {
				// The sync runs only when the merge status is 1. It fetches the server's store
				// list with the login cookie, registers server stores that are missing locally,
				// then unregisters local stores the server no longer lists. Example: local {A, B}
				// and server {B, C} registers C, drops B from the pending lists, and leaves A to
				// be unregistered.
				@Override
				public void run() {
					// サーバー側の登録店舗とローカルDBの登録状態を合わせる
					if (LoginStatusHelper.getAppMyfcMergeStatus(MainLayoutActivity.this) == 1) {
						StoreDao dao = null;
						try {
							dao = new StoreDao(MainLayoutActivity.this);
							String serverUrl = "https://www.shop.example/SpSearch/app.psgi?c=api_myfc";
							String cookie = CookieManager.getInstance().getCookie("https://www.shop.example/SpSearch/app.psgi?c=api_getLoginStatus");
							String result = HttpUtils.getAscii(serverUrl, "UTF-8", cookie);
							JSONObject rootObject = new JSONObject(result);
							if (rootObject.has("tenpoList")) {
								// idList and nameList are parallel lists and must stay
								// index-aligned; entries are always removed from both at the same
								// index.
								List<String> idList = new ArrayList<String>();
								List<String> nameList = new ArrayList<String>();

								// ローカルに登録済みの店舗
								List<StoreDto> localRegisteredStoreList = dao.getRegisteredStores();
								if (localRegisteredStoreList != null) {
									for (StoreDto dto : localRegisteredStoreList) {
										idList.add(dto.storeId);
										nameList.add(dto.storeName);
									}
								}

								JSONArray array = rootObject.getJSONArray("tenpoList");
								List<StoreDto> serverIdsTemp = null;
								if (array.length() > 0) {
									serverIdsTemp = new ArrayList<StoreDto>();
								}

								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									String storeId = object.getString("fcid");
									String storeName = object.getString("fnam");

									// ローカルDBにない場合は登録
									if (!idList.contains(storeId)) {
										// Third argument 1 registers the store. idList is not
										// updated here, so the indexOf below returns -1 for a
										// store that was just added.
										dao.updateRegisteredStore(storeId, storeName, 1);
									}
									// 残ったものがサーバー側で登録解除された店舗 (名前も同じ位置から外す)
									int localIndex = idList.indexOf(storeId);
									if (localIndex >= 0) {
										idList.remove(localIndex);
										nameList.remove(localIndex);
									}

									StoreDto dto = new StoreDto();
									dto.storeId = storeId;
									dto.storeName = object.getString("fnam");
									serverIdsTemp.add(dto);
								}

								// サーバー側にない店舗は登録解除
								int tempIndex = 0;
								// Unregisters (flag 0) each leftover local store, taking the name
								// from the same position in nameList via tempIndex.
								if (idList.size() > 0) {
									for (String s : idList) {
										dao.updateRegisteredStore(s, nameList.get(tempIndex), 0);
										tempIndex++;
									}
								}
								// Written from this worker thread; the shortcut and swipe handlers
								// read it on the UI thread. An empty server list sets it to 0.
								MainLayoutActivity.this.numOfShop = array.length();
							}
						} catch (Exception e) {
							// json error
						} finally {
							if (dao != null) {
								dao.close();
							}
						}
					}
				}
			}.start();

			// 1. Information
			String requestURL = "/Info?apiKey=" + apiKey;
			// Joins every info item into one marquee string with four-space gaps, as "title    "
			// or "formatted date    title    " when viewTime is set. Tapping the marquee opens
			// InformationActivity; an empty or missing list leaves the marquee hidden.
			new CommonModel<Info>().fetchList(this, Info.class, requestURL, null, new ModelInterface() {
				@Override
				public void onFetchSuccess(Object object, String pageIdentifier) {
					Info info = (Info)object;
					ArrayList<Info> infoList = info.list;
					if(infoList != null && infoList.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for(Info i : infoList) {
							if(i.viewTime == null || i.viewTime.length() == 0) {
								sb.append(i.title).append("    ");
							} else {
								// formatData is given the year, month and day suffix characters to
								// lay out viewTime.
								sb.append(Utils.formatData(i.viewTime, new String[]{"年", "月", "日"})).append("    ").append(i.title).append("    ");
							}
						}
						ViewMarquee textView = (ViewMarquee)container.findViewById(R.id.info);
						textView.setVisibility(View.VISIBLE);
						textView.setTextSize(R.dimen.font_small);
						textView.setText(sb.toString());
						// Stopping before starting makes the marquee restart from the beginning
						// with the new text instead of carrying on from an earlier scroll
						// position.
						textView.stopMarquee();
						textView.startMarquee();
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent();
								intent.setClass(MainLayoutActivity.this, InformationActivity.class);
								startActivity(intent);
							}
						});
					}
				}
				@Override
				public void onFetchFailure(VolleyError error, String pageIdentifier) {
					showError(1);
				}
			});

			if(!cancelLoading) {
				// 2. Coupon
				new Thread() {
					// Removes expired cookies, then asks the login-status endpoint with the
					// current cookie. A non-empty "tolid" other than the text "null" marks the
					// user as logged in. The coupon page is then fetched, with the encoded device
					// token appended for logged-in users, and the badge is decided on the UI
					// thread.
					@Override
					public void run() {
						try {
							CookieManager.getInstance().removeExpiredCookie();
							String cookie = CookieManager.getInstance().getCookie("https://www.shop.example/SpSearch/app.psgi?c=api_getLoginStatus");
							String res = HttpUtils.getAscii("https://www.shop.example/SpSearch/app.psgi?c=api_getLoginStatus", "UTF-8", cookie);
							String loginStatusStr = null;
							// A missing key or a response that is not JSON leaves loginStatusStr
							// null, which is treated as logged out.
							try {
								JSONObject obj = new JSONObject(res);
								loginStatusStr = obj.getString("tolid");
							} catch (Exception e) {

							}
							// The string "null" is rejected too, because org.json's getString
							// returns that text for a JSON null value.
							if (!TextUtils.isEmpty(loginStatusStr) && !loginStatusStr.equalsIgnoreCase("null")) {
								LoginStatusHelper.setUserLoginStatus(1);
							} else {
								LoginStatusHelper.setUserLoginStatus(0);
							}
							String url = "http://c.shop.example/mfl";
							if (LoginStatusHelper.getUserLoginStatus() == 1) {
								// ログインしている場合はdevice tokenを付与
								url = url + "?devicetoken=" + CouponUtils.getPreferenceData(MainLayoutActivity.this, "encoded_device_token");
							}

							// Fetched on this worker thread; only the view changes are posted
							// through handler.
							final String result = HttpUtils.getAscii(MainLayoutActivity.this, url);

							handler.post(
									new Runnable() {
										@Override
										public void run() {
											// クーポンがあり、まだ表示していない場合はバッジを表示
											if (result.contains("/mcl?f=")
													&& getSharedPreferences("TOP", MODE_PRIVATE).getInt("IS_DISPLAYED_COUPON", 0) == 0) {
												// The badge appears only when the returned page
												// contains the "/mcl?f=" marker and the user has not
												// yet opened the coupons (flag 0). Otherwise it is
												// hidden.
												findViewById(R.id.numOfCoupon).setVisibility(View.VISIBLE);
												// Tapping the notification stores flag 1 before
												// opening the coupon page, so later fetches keep the
												// badge hidden until the next per-process reset in
												// onCreate.
												container.findViewById(R.id.coupon_notification).setOnClickListener(new View.OnClickListener() {
													public void onClick(View view) {
														// 表示したことをフラグ保存
														SharedPreferences.Editor editor = getSharedPreferences("TOP", MODE_PRIVATE).edit();
														editor.putInt("IS_DISPLAYED_COUPON", 1);
														editor.commit();

														Intent intent = new Intent(MainLayoutActivity.this, ClimorCouponActivity.class);
														intent.putExtra("URL", "climorcoupon.html");
														startActivity(intent);
													}
												});
											} else {
												findViewById(R.id.numOfCoupon).setVisibility(View.GONE);
											}
										}
									}
							);
						} catch (Exception e) {
							// Any exception in the login or coupon fetch is only logged, and the
							// badge keeps its previous visibility.
							Log.e("Exception coupon", e.toString());
						}
					}
				}.start();

				if(!cancelLoading) {
					// 3. ChangeImage
					requestURL = "/ChangeImage?apiKey=" + apiKey;
					// Shows the banner image only when the response reports exactly one image;
					// otherwise the image view keeps its layout default.
					new CommonModel<Image>().fetchList(this, Image.class, requestURL, null, new ModelInterface() {
						@Override
						public void onFetchSuccess(Object object, String pageIdentifier) {
							if (object != null) {
								final Image img = (Image) object;
								if (img.count == 1) {
									ImageView imageView = (ImageView) container.findViewById(R.id.image);
									imageView.setVisibility(View.VISIBLE);
									new ImageLoader().load(img.imageUrl, imageView, 3);
									imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// Link routing shared by most blocks. A rental-domain
											// link gains the sc_ext tracking parameter, with "?"
											// when it has no query and "&" when it has one. Links
											// the Utils rules accept open in the in-app browser,
											// book-domain links open in-app with Utils.paramBook
											// appended, and anything else goes to an external
											// ACTION_VIEW.
											if (img.linkUrl != null) {
												if (img.linkUrl.indexOf("www.rental.example/") > -1) {
													if (img.linkUrl.indexOf("?") > -1) {
														img.linkUrl = img.linkUrl + "&sc_ext=apsto_movie";
													} else {
														img.linkUrl = img.linkUrl + "?sc_ext=apsto_movie";
													}
												}
												if (Utils.isLoadInWebView(img.linkUrl)) {
													Utils.openInappBrowers(MainLayoutActivity.this, img.linkUrl, false);
												} else if (Utils.isDomainBook(img.linkUrl)) {
													Utils.openInappBrowers(MainLayoutActivity.this, img.linkUrl + Utils.paramBook, true);
												} else {
													String url = img.linkUrl;
													if (url.contains("booklive.jp")) {
														url += Utils.paramBook;
													}
													Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
													startActivity(intent);
												}

											}
										}
									});
								}
							}
						}

						@Override
						public void onFetchFailure(VolleyError error, String pageIdentifier) {
							showError(1);
						}
					});

					if (!cancelLoading) {
						// 4. ContentsView
						requestURL = "/ContentsView?apiKey=" + apiKey + "&v=1";
						// The server returns the ordered list of home-screen blocks, each with a
						// two-digit contentsNo and a viewFlg. Only blocks with viewFlg 1 are
						// built, in list order; unknown numbers are ignored. Most blocks add an
						// empty placeholder view at once and fill it when their own request
						// returns, which keeps the server's order on screen.
						new CommonModel<ContentsView>().fetchList(this, ContentsView.class, requestURL, null,
								new ModelInterface() {
									@Override
									public void onFetchSuccess(Object object, String pageIdentifier) {
										ArrayList<ContentsView> contentsViewList = ((ContentsView) object).contents;
										if (contentsViewList != null && contentsViewList.size() > 0) {
											for (final ContentsView contentsView : contentsViewList) {
												// Block 01 is a slide carousel. The cancel check
												// uses return rather than continue, so a cancel
												// stops every remaining block in the loop, not just
												// this one.
												if (contentsView.contentsNo.equals("01") && contentsView.viewFlg == 1) {
													// Webマガジン
													if (cancelLoading)
														return;

													// Added to the container before its data arrives, so
													// it holds its place even if later blocks finish
													// first. An empty result leaves the empty carousel
													// in place.
													final ViewSlides slides = new ViewSlides(MainLayoutActivity.this);
													container.addView(slides, layoutParams);

													String requestURL = "/Special?apiKey=" + apiKey + "&contentsNo=01";

													new CommonModel<Special01>().fetchList(MainLayoutActivity.this, Special01.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Special01> specialList = ((Special01) object).contents;
															if (specialList != null && specialList.size() > 0) {

																slides.setVisibility(View.VISIBLE);
																slides.setHeaderImage(R.drawable.ic_book);
																slides.setHeaderTitle(contentsView.contentsName);

																// Header and "more" both use a fixed in-app scheme
																// link rather than the block's linkUrl.
																slides.setHeaderLink("tsutayaapp://webmagazin/");
																slides.setMoreLink("tsutayaapp://webmagazin/");

																slides.setOnSlideClickListener(new ViewSlides.OnSlideClickListener() {
																	@Override
																	public void onSlideClick(String url) {
																		if (url != null) {
																			Intent intent = new Intent();
																			intent.setClass(MainLayoutActivity.this, WebMagazineActivity.class);
																			intent.putExtra("URL", url);

																			startActivity(intent);
																		}
																	}
																});

																final Display display = getWindowManager().getDefaultDisplay();
																for (final Special01 record : specialList) {
																	// Each slide is sized to the current display width
																	// in pixels.
																	slides.addSlideItem(record.imageUrl, record.text, record.linkUrl, display.getWidth());
																}

																// Automatic paging starts only with two or more
																// slides; a single slide stays still.
																if (specialList.size() > 1) {
																	slides.startAutoPaging();
																}
															}
															// Debounce: each completed block cancels the pending
															// what=0 message and posts a new one 1500 ms ahead.
															// The overlay therefore disappears 1.5 seconds after
															// the last block to finish, and stays up if none
															// finishes.
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);
														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier) {
															showError(1);
														}
													});
												} else if (contentsView.contentsNo.equals("02") && contentsView.viewFlg == 1) {
													// ボタンエリア
													if (cancelLoading)
														return;

													// ランキング
													View view = inflater.inflate(R.layout.item_btn, null);
													// Block 02 adds two buttons from the same item_btn
													// layout: a ranking button and a release-calendar
													// button whose icon and label are swapped in after
													// inflation. Neither waits on a request, so they do
													// not re-arm the loading timer.
													view.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															Intent intent = new Intent(MainLayoutActivity.this, RankingActivity.class);
															intent.putExtra("URL", "ranking_new.html");
															startActivity(intent);
														}
													});

													container.addView(view, layoutParams);
													// The button image is loaded from a URL kept in a
													// string resource; the trailing 4 is an ImageLoader
													// mode argument.
													new ImageLoader().load(getString(R.string.ranking_btn_url), (ImageView) view.findViewById(R.id.ranking_btn_img), 4);

													// リリースカレンダー
													view = inflater.inflate(R.layout.item_btn, null);
													view.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															Intent intent = new Intent(MainLayoutActivity.this, ReleaseCalendarActivity.class);
															intent.putExtra("URL", "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");

															startActivity(intent);
														}
													});
													((ImageView) view.findViewById(R.id.ranking_img)).setImageResource(R.drawable.ic_calendar);
													((TextView) view.findViewById(R.id.ranking_txt)).setText(R.string.menu_release);

													LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
															LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
													// The release button sits closer to the ranking
													// button: half the normal margin, so 16 px becomes 8
													// px, with integer truncation.
													int margin = (int) getResources().getDimension(R.dimen.activity_vertical_margin) / 2;
													tempParams.setMargins(0, margin, 0, 0);

													container.addView(view, tempParams);

													new ImageLoader().load(getString(R.string.release_btn_url), (ImageView) view.findViewById(R.id.ranking_btn_img), 4);
												} else if (contentsView.contentsNo.equals("03") && contentsView.viewFlg == 1) {
													// 多品目レコメンド
													if (cancelLoading)
														return;

													// Block 03 is a list of recommended items. It fills
													// only when the response's count is above 0 and its
													// contents list is non-empty; otherwise the
													// placeholder stays empty.
													final CustomList list = new CustomList(MainLayoutActivity.this);
													container.addView(list, layoutParams);

													String requestURL = "/Special?apiKey=" + apiKey + "&contentsNo=03";
													new CommonModel<Special01>().fetchList(MainLayoutActivity.this, Special01.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Special01> specialList = ((Special01) object).contents;
															if (((Special01) object).count > 0 && specialList != null && specialList.size() > 0) {

																list.setVisibility(View.VISIBLE);
																// Sets an initial show count of 3 items on the list.
																list.setInitShowCount(3);
																list.setContentNo(3);

																list.setHeaderImage(R.drawable.ic_check);
																list.setHeaderTitle(contentsView.contentsName);

																// Header and "more" links are attached only when the
																// block config supplies a non-empty URL.
																if (contentsView.linkUrl != null && !contentsView.linkUrl.equals("")) {
																	list.setHeaderLink(contentsView.linkUrl);
																}
																if (contentsView.moreLinkUrl != null && !contentsView.moreLinkUrl.equals("")) {
																	list.setMoreLink(contentsView.moreLinkUrl);
																}

																final List<String> urls = new ArrayList<String>();

																for (final Special01 record : specialList) {
																	View v;
																	// contentsSize 1 picks the large row layout and is
																	// added with kind 3; any other size uses the small
																	// layout with kind 1.
																	if (record.contentsSize == 1) {
																		// 大
																		v = inflater.inflate(R.layout.list_item2, null);
																	} else {
																		// 小
																		v = inflater.inflate(R.layout.list_item1, null);
																	}
																	if (record.imageUrl != null) {
																		ImageView img = (ImageView) v.findViewById(R.id.thumbnail_img);

																		// Server URLs under the no-image path are replaced
																		// by a local placeholder drawable. Any other URL is
																		// stored as the view's tag instead of being loaded
																		// here.
																		if (record.imageUrl.startsWith("http://www.shop.example/images/cache/tmb/noimage/")) {
																			// No Image
																			img.setImageResource(R.drawable.no_image1);
																		} else {
																			img.setTag(record.imageUrl);
																		}
																	}
																	if (record.title != null) {
																		((TextView) v.findViewById(R.id.list_item1_text1)).setText(record.title);
																	}
																	if (record.text != null) {
																		((TextView) v.findViewById(R.id.list_item1_text2)).setText(record.text);
																	}
																	if (record.contentsSize == 1) {
																		// 大
																		list.addItem(v, 3);
																	} else {
																		// 小
																		list.addItem(v, 1);
																	}

																	// urls is filled in the same order as addItem, so
																	// the click position indexes the matching link; null
																	// links are skipped on click.
																	urls.add(record.linkUrl);
																}

																list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																	@Override
																	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
																		if (urls.get(position) != null) {
																			String url = urls.get(position);
																			if (url.indexOf("www.rental.example/") > -1) {
																				if (url.indexOf("?") > -1) {
																					url = url + "&sc_ext=apsto_movie";
																				} else {
																					url = url + "?sc_ext=apsto_movie";
																				}
																			}
																			if (Utils.isLoadInWebView(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url, false);
																			} else if (Utils.isDomainBook(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url + Utils.paramBook, true);
																			} else {
																				if (url.contains("booklive.jp")) {
																					url = url + Utils.paramBook;
																				}
																				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
																				startActivity(intent);
																			}
																		}
																	}
																});

															}
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);
														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier) {
															showError(1);
														}
													});
												} else if (contentsView.contentsNo.equals("04") && contentsView.viewFlg == 1) {
													// ランキング
													if (cancelLoading)
														return;

													final CustomList list = new CustomList(MainLayoutActivity.this);
													container.addView(list, layoutParams);

													Calendar cal = Calendar.getInstance();
													cal.add(Calendar.DATE, -1);

													// ランキング種別をランダムに選定
													String[] codes = {"D045", "D001", "D002", "D055", "D050", "D060", "D033", "D032", "D088"};

													// Picks one of the nine ranking codes uniformly at
													// random on every load, so each refresh may show a
													// different ranking.
													Random rnd = new Random();
													int ran = rnd.nextInt(codes.length);

													// Absolute URL rather than a CommonModel path: first
													// page, ten entries, for the chosen ranking code.
													final String requestURL = "http://tws.shop.example/media/v0/works/rankingresult.json?api_key=" + apiKey + "&tolPlatformCode=00&dispPageNo=1&dispNums=10&rankingConcentrationCd=" + codes[ran];

													new Thread() {
														@Override
														public void run() {

															try {
																// Network access and JSON parsing happen on this
																// worker thread; all view building is posted to the
																// UI thread through handler.
																final JSONObject rootObject = new JSONObject(HttpUtils.getAscii(MainLayoutActivity.this, requestURL));

																String tmp = "";

																if (rootObject.has("rankingTitle")) {
																	tmp = rootObject.getString("rankingTitle");
																}
																final String tmpRankingTitle = tmp;
																handler.post(
																		new Runnable() {
																			@Override
																			public void run() {

																				try {
																					String rankingTitle = "";
																					// Maps the server's ranking title to a short
																					// category label. The two CD rankings are split
																					// further by rankingConcentrationCd: D001 and D002
																					// for rental album and single, D032 and D033 for
																					// sale album and single. An unmatched title or code
																					// leaves the label empty.
																					if (tmpRankingTitle.equals("DVDレンタルランキング")) {
																						rankingTitle = "レンタルＤＶＤ";
																					} else if (tmpRankingTitle.equals("CDレンタルランキング")) {
																						if (rootObject.getString("rankingConcentrationCd").equals("D001")) {
																							rankingTitle = "レンタルＣＤアルバム";
																						} else if (rootObject.getString("rankingConcentrationCd").equals("D002")) {
																							rankingTitle = "レンタルＣＤシングル";
																						}
																					} else if (tmpRankingTitle.equals("コミックレンタルランキング")) {
																						rankingTitle = "レンタルコミック";
																					} else if (tmpRankingTitle.equals("DVDセルランキング")) {
																						rankingTitle = "販売ＤＶＤ";
																					} else if (tmpRankingTitle.equals("CDセルランキング")) {
																						if (rootObject.getString("rankingConcentrationCd").equals("D032")) {
																							rankingTitle = "販売ＣＤアルバム";
																						} else if (rootObject.getString("rankingConcentrationCd").equals("D033")) {
																							rankingTitle = "販売ＣＤシングル";
																						}
																					} else if (tmpRankingTitle.equals("ゲームセルランキング")) {
																						rankingTitle = "販売ゲーム";
																					} else if (tmpRankingTitle.equals("ブックセルランキング")) {
																						rankingTitle = "販売本";
																					}

																					list.setVisibility(View.VISIBLE);
																					list.setInitShowCount(3);
																					list.setHeaderImage(R.drawable.ic_ranking);
																					list.setHeaderTitle(contentsView.contentsName);
																					list.setHeaderLink("tsutayaapp://ranking/");

																					list.setCategoryText(rankingTitle);

																					// The totaling period is shown with a suffix meaning
																					// "totaled"; it is omitted when absent.
																					if (rootObject.has("totalingPeriod")) {
																						list.setDateText(rootObject.getString("totalingPeriod") + " 集計");
																					}

																					String lastRankTmp;

																					final List<String> urls = new ArrayList<String>();
																					if (rootObject.has("entry")) {
																						JSONArray entry = rootObject.getJSONArray("entry");

																						for (int i = 0; i < entry.length(); i++) {
																							JSONObject record = entry.getJSONObject(i);
																							View view = inflater.inflate(R.layout.list_item3, null);

																							if (record.has("productImage") && record.getJSONObject("productImage").has("large")) {
																								ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail_img);
																								// No-image thumbnails use no_image2 for the four CD
																								// labels and no_image1 for everything else. Real
																								// URLs are stored as the view tag.
																								if (record.getJSONObject("productImage").getString("large").startsWith("http://www.shop.example/images/cache/tmb/noimage/")) {
																									if(rankingTitle.equals("レンタルＣＤアルバム")
																											|| rankingTitle.equals("レンタルＣＤシングル")
																											|| rankingTitle.equals("販売ＣＤアルバム")
																											|| rankingTitle.equals("販売ＣＤシングル")){
																										imageView.setImageResource(R.drawable.no_image2);
																									}else {
																										// No Image
																										imageView.setImageResource(R.drawable.no_image1);
																									}
																								} else {
																									imageView.setTag(record.getJSONObject("productImage").getString("large"));
																								}
																							}

																							// The rank is converted to full-width digits and
																							// given a place suffix, so "3" is shown in
																							// full-width form followed by the suffix.
																							if (record.has("rankNo")) {
																								((TextView) view.findViewById(R.id.list_item3_rank)).setText(Utils.hankakuNumberToZenkakuNumber(record.getString("rankNo")) + "位");
																							}
																							if (record.has("lastRankNo")) {
																								lastRankTmp = record.getString("lastRankNo");
																								// A previous rank of "0" marks a new entry: the
																								// transition arrow is blanked and the NEW marker is
																								// shown. Any other value shows the previous rank in
																								// parentheses and then the transition.
																								if (lastRankTmp.equals("0")) {
																									((TextView) view.findViewById(R.id.list_item3_ranktransition)).setText("");
																									((TextView) view.findViewById(R.id.list_item3_ranktransition)).setTextColor(getResources().getColor(R.color.blue));
																									view.findViewById(R.id.list_item3_new).setVisibility(View.VISIBLE);
																								} else {
																									view.findViewById(R.id.list_item3_new).setVisibility(View.GONE);
																									((TextView) view.findViewById(R.id.list_item3_prevrank)).setText("（" + record.getString("lastRankNo") + "）");

																									if (record.has("transition")) {
																										String transition = record.getString("transition");
																										// Transition "0" shows an up arrow, "1" a flat arrow
																										// in gray, and any other value a down arrow, each
																										// with its own text color.
																										if (transition.equals("0")) {
																											transition = "↑";
																											((TextView) view.findViewById(R.id.list_item3_ranktransition)).setTextColor(Color.parseColor("#ff33cc"));
																										} else if (transition.equals("1")) {
																											transition = "→";
																											((TextView) view.findViewById(R.id.list_item3_ranktransition)).setTextColor(Color.GRAY);
																										} else {
																											transition = "↓";
																											((TextView) view.findViewById(R.id.list_item3_ranktransition)).setTextColor(Color.parseColor("#0D7AFF"));
																										}

																										((TextView) view.findViewById(R.id.list_item3_ranktransition)).setText(transition);
																									}
																								}
																							}

																							String castTmp = null;
																							// artistInfo may be an array, whose artistName
																							// values are joined with line separators, or a
																							// single object. Entries without artistInfoList fall
																							// back to modelName; with neither the cast text
																							// becomes null and the row shows no text.
																							if (record.has("artistInfoList")) {
																								JSONObject obj = record.getJSONObject("artistInfoList");
																								JSONArray ary = obj.optJSONArray("artistInfo");
																								if (ary != null) {
																									StringBuilder sbud = new StringBuilder();
																									for (int j = 0; j < ary.length(); j++) {
																										sbud.append(ary.getJSONObject(j).getString("artistName"));
																										if (j < ary.length() - 1)
																											sbud.append(sep);
																									}
																									castTmp = sbud.toString();
																								} else {
																									castTmp = obj.getJSONObject("artistInfo").getString("artistName");
																								}
																							} else if (record.has("modelName")) {
																								castTmp = "" + record.getString("modelName");
																							}

																							((TextView) view.findViewById(R.id.list_item3_cast)).setText(castTmp);
																							((TextView) view.findViewById(R.id.list_item3_cat)).setText(rankingTitle);

																							TextView title = (TextView) view.findViewById(R.id.list_item3_name);
																							title.setEllipsize(TextUtils.TruncateAt.END);
																							title.setMaxLines(2);
																							if (record.has("productTitle")) {
																								title.setText(record.getString("productTitle"));
																							}

																							// These finals capture per-row values for the
																							// favourite dialog. optString returns an empty
																							// string for a missing "large" image.
																							final String urlCd;
																							if (record.has("urlCd")) {
																								urlCd = record.getString("urlCd");
																							} else {
																								urlCd = null;
																							}
																							final String imageUrl;
																							if (record.has("productImage")) {
																								imageUrl = record.getJSONObject("productImage").optString("large");
																							} else {
																								imageUrl = null;
																							}
																							final String productTitle;
																							if (record.has("productTitle")) {
																								productTitle = record.getString("productTitle");
																							} else {
																								productTitle = null;
																							}
																							final String cast = castTmp;

																							// Registers the star so setFavouriteImage can redraw
																							// it; a null urlCd is stored as is.
																							favImageMap.put((ImageView) view.findViewById(R.id.list_item3_fav), urlCd);

																							view.findViewById(R.id.list_item3_fav).setOnClickListener(new View.OnClickListener() {
																								@Override
																								public void onClick(View view) {
																									// Tapping the star asks for confirmation. Items
																									// already saved are offered for removal, others for
																									// addition, and only the positive button acts. On
																									// success a confirmation is shown and every star is
																									// redrawn; on failure only the error text is shown.
																									if (ProductHelper.isAdded(MainLayoutActivity.this, urlCd)) {
																										// 削除
																										showAlert(getString(R.string.fav_title),
																												getString(R.string.fav_delete), new DialogInterface.OnClickListener() {
																													@Override
																													public void onClick(DialogInterface dialogInterface, int i) {
																														if (i == DialogInterface.BUTTON_POSITIVE) {
																															boolean ret = ProductHelper.removeProduct(MainLayoutActivity.this, urlCd);
																															if (ret) {
																																showAlert(getString(R.string.fav_title),
																																		getString(R.string.fav_delete_done), false);
																																setFavouriteImage();
																															} else {
																																showAlert(getString(R.string.fav_title),
																																		getString(R.string.fav_delete_error), false);
																															}
																														}
																													}
																												});
																									} else {
																										// 登録
																										showAlert(getString(R.string.fav_title),
																												getString(R.string.fav_add), new DialogInterface.OnClickListener() {
																													@Override
																													public void onClick(DialogInterface dialogInterface, int i) {
																														if (i == DialogInterface.BUTTON_POSITIVE) {
																															boolean ret = ProductHelper.addProduct(MainLayoutActivity.this, urlCd, imageUrl, productTitle, cast, null);
																															if (ret) {
																																showAlert(getString(R.string.fav_title),
																																		getString(R.string.fav_add_done), false);
																																setFavouriteImage();
																															} else {
																																showAlert(getString(R.string.fav_title),
																																		getString(R.string.fav_add_error), false);
																															}
																														}

																													}
																												});
																									}

																								}
																							});
																							// getString throws when productKey is missing; the
																							// JSONException catch below then ends the loop, so
																							// the rows after it are not added.
																							urls.add("product_detail.html?productKey=" + record.getString("productKey"));

																							// CD categories add rows with kind 2 and everything
																							// else with kind 1.
																							if (rankingTitle.equals("レンタルＣＤアルバム")
																									|| rankingTitle.equals("レンタルＣＤシングル")
																									|| rankingTitle.equals("販売ＣＤアルバム")
																									|| rankingTitle.equals("販売ＣＤシングル")){
																								list.addItem(view, 2);

																							} else {
																								list.addItem(view, 1);
																							}
																						}

																						// Each row click opens the product detail page at
																						// the matching index in urls.
																						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																							@Override
																							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

																								Intent intent = new Intent();
																								intent.setClass(MainLayoutActivity.this, ContentsBaseActivity.class);
																								intent.putExtra("URL", urls.get(position));
																								startActivity(intent);

																							}
																						});
																						// Stars are drawn once after all rows have been
																						// registered in favImageMap.
																						setFavouriteImage();

																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}

																				if (loadingHandler.hasMessages(0)) {
																					loadingHandler.removeMessages(0);
																				}
																				loadingHandler.sendEmptyMessageDelayed(0, 1500L);
																			}
																		}
																);
															} catch (final Exception e) {
																// Network or parse failures on the worker thread are
																// reported on the UI thread through mUiHandler. This
																// path does not re-arm the loading timer.
																mUiHandler.post(
																		new Runnable() {

																			@Override
																			public void run() {
																				showError(1);
																			}
																		}
																);

															}
														}
													}.start();

												} else if (contentsView.contentsNo.equals("05") && contentsView.viewFlg == 1) {
													// 今週のリリース
													if (cancelLoading)
														return;

													// Block 05 lists this week's releases for one
													// randomly chosen category.
													final CustomList list = new CustomList(MainLayoutActivity.this);
													container.addView(list, layoutParams);

													// 今週の月曜日から日曜日まで
													Calendar cal = Calendar.getInstance();
													// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7;
													// Sunday is remapped to 8 so it counts as the end of
													// the week. Adding (2 − day) lands on Monday:
													// Wednesday (4) moves back 2 days and Sunday (8)
													// back 6. Adding 6 more then gives Sunday, and both
													// ends are formatted as yyyyMMdd.
													int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
													if (dayofweek == Calendar.SUNDAY) {
														dayofweek = 8;
													}

													cal.add(Calendar.DATE, -dayofweek + 2);
													SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
													final String releaseDateFrom = format.format(cal.getTime());

													cal.add(Calendar.DATE, 6);
													final String releaseDateTo = format.format(cal.getTime());

													// リリース
													final String[][] categories = {
															{"01", "レンタルＤＶＤ"},
															{"02", "レンタルＣＤ"},
															{"03", "レンタルコミック"},
															{"04", "販売ＤＶＤ"},
															{"05", "販売ＣＤ"},
															{"06", "販売ゲーム"},
															{"07", "販売本・コミック"}
													};

													// One of the seven categories is chosen uniformly at
													// random on every load; categories 02 and 05 are the
													// CD ones.
													Random rnd = new Random();
													final int ran = rnd.nextInt(categories.length);

													// Requests the first 20 releases of that category
													// whose release date falls between this Monday and
													// Sunday.
													String requestURL = "/Release?"
															+ "apiKey=" + apiKey
															+ "&count=20"
															+ "&page=1"
															+ "&category=" + categories[ran][0]
															+ "&releaseDateFrom=" + releaseDateFrom
															+ "&releaseDateTo=" + releaseDateTo;

													new CommonModel<Release>().fetchList(MainLayoutActivity.this, Release.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Release> releaseList = ((Release) object).release;
															if (releaseList != null && releaseList.size() > 0) {

																list.setVisibility(View.VISIBLE);
																list.setHeaderLink("tsutayaapp://rels_top/");
																list.setInitShowCount(3);
																list.setHeaderImage(R.drawable.ic_calendar);
																list.setHeaderTitle(contentsView.contentsName);

																String tmpCat = "";
																final List<String> urls = new ArrayList<String>();
																for (final Release record : releaseList) {
																	View v = inflater.inflate(R.layout.list_item4, null);

																	if (record.imageUrl != null) {
																		// A no-image URL gets the CD placeholder for
																		// categories 02 and 05 and the general one
																		// otherwise; real URLs are stored as the view tag.
																		if (record.imageUrl.startsWith("http://www.shop.example/images/cache/tmb/noimage/")) {
																			// No Image
																			if (categories[ran][0].equals("02") || categories[ran][0].equals("05")) {
																				((ImageView) v.findViewById(R.id.thumbnail_img)).setImageResource(R.drawable.no_image2);
																			} else {
																				((ImageView) v.findViewById(R.id.thumbnail_img)).setImageResource(R.drawable.no_image1);
																			}
																		} else {
																			v.findViewById(R.id.thumbnail_img).setTag(record.imageUrl);
																		}
																	}
																	if (record.category != null) {
																		((TextView) v.findViewById(R.id.list_item4_cat)).setText(record.category);
																	}
																	if (record.releaseDate != null) {
																		((TextView) v.findViewById(R.id.list_item4_date)).setText(Utils.formatData(record.releaseDate, new String[]{"年", "月", "日"}));
																		((TextView) v.findViewById(R.id.list_item4_label)).setText(R.string.release_date_label);
																	}

																	TextView nameTxt = (TextView) v.findViewById(R.id.list_item4_name);
																	nameTxt.setEllipsize(TextUtils.TruncateAt.END);
																	nameTxt.setMaxLines(2);

																	if (record.productName != null) {
																		nameTxt.setText(record.productName);
																	}

																	final String castTmp;
																	// The model name takes precedence over the cast; if
																	// both are null the cast text is blank.
																	if (record.model != null) {
																		castTmp = record.model;
																	} else {
																		castTmp = record.cast;
																	}
																	((TextView) v.findViewById(R.id.list_item4_cast)).setText(castTmp);
																	final String urlCd = record.urlCd;
																	final String productTitle = record.productName;
																	final String imageUrl = record.imageUrl;
																	final String cast = castTmp;

																	favImageMap.put((ImageView) v.findViewById(R.id.list_item4_fav), urlCd);

																	v.findViewById(R.id.list_item4_fav).setOnClickListener(new View.OnClickListener() {
																		@Override
																		public void onClick(View view) {
																			if (ProductHelper.isAdded(MainLayoutActivity.this, urlCd)) {
																				// 削除
																				showAlert(getString(R.string.fav_title),
																						getString(R.string.fav_delete), new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialogInterface, int i) {
																						if (i == DialogInterface.BUTTON_POSITIVE) {
																							boolean ret = ProductHelper.removeProduct(MainLayoutActivity.this, urlCd);

																							if (ret) {
																								showAlert(getString(R.string.fav_title),
																										getString(R.string.fav_delete_done), false);
																								setFavouriteImage();
																							} else {
																								showAlert(getString(R.string.fav_title),
																										getString(R.string.fav_delete_error), false);

																							}
																						}
																					}
																				});
																			} else {
																				// 登録
																				showAlert(getString(R.string.fav_title),
																						getString(R.string.fav_add), new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialogInterface, int i) {
																						if (i == DialogInterface.BUTTON_POSITIVE) {
																							boolean ret = ProductHelper.addProduct(MainLayoutActivity.this, urlCd, imageUrl, productTitle, cast, null);

																							if (ret) {
																								showAlert(getString(R.string.fav_title),
																										getString(R.string.fav_add_done), false);
																								setFavouriteImage();
																							} else {
																								showAlert(getString(R.string.fav_title),
																										getString(R.string.fav_add_error), false);
																							}
																						}
																					}
																				});
																			}

																		}
																	});

																	// The detail link uses productId here, while the
																	// ranking block uses productKey.
																	urls.add("product_detail.html?productKey=" + record.productId);

																	// CD categories add rows with kind 2 and others with
																	// kind 1, as in the ranking block.
																	if (categories[ran][0].equals("02") || categories[ran][0].equals("05")) {
																		list.addItem(v, 2);

																	} else {
																		list.addItem(v, 1);
																	}

																	// After the loop tmpCat holds the last record's
																	// category, which becomes the list's category text.
																	tmpCat = record.category;
																}
																list.setCategoryText(getString(R.string.this_week) + tmpCat);

																list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																	@Override
																	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
																		Intent intent = new Intent();
																		intent.setClass(MainLayoutActivity.this, ContentsBaseActivity.class);
																		intent.putExtra("URL", urls.get(i));

																		startActivity(intent);

																	}
																});

																setFavouriteImage();

															}
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);
														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier) {
															showError(1);
														}
													});
												} else if (contentsView.contentsNo.equals("06") && contentsView.viewFlg == 1) {
													// 関連アプリ
													if (cancelLoading)
														return;

													// Block 06 is a list of related apps; the request
													// includes osType=2. It fills only when count is
													// above 0 and the contents are non-empty.
													final CustomList list = new CustomList(MainLayoutActivity.this);
													container.addView(list, layoutParams);

													String requestURL = "/RelationalService?"
															+ "apiKey=" + apiKey
															+ "&osType=2";

													new CommonModel<Special01>().fetchList(MainLayoutActivity.this, Special01.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Special01> releaseList = ((Special01) object).contents;
															if (((Special01) object).count > 0 && releaseList != null && releaseList.size() > 0) {

																list.setVisibility(View.VISIBLE);
																list.setInitShowCount(3);
																list.setHeaderImage(R.drawable.ic_app);
																list.setHeaderTitle(contentsView.contentsName);

																final List<String> urls = new ArrayList<String>();
																for (final Special01 record : releaseList) {
																	View v;
																	if (record.contentsSize == 1) {
																		// 大
																		v = inflater.inflate(R.layout.list_item2, null);
																	} else {
																		// 小
																		v = inflater.inflate(R.layout.list_item1, null);
																	}

																	if (record.imageUrl != null) {
																		ImageView img = (ImageView) v.findViewById(R.id.thumbnail_img);
																		img.setTag(record.imageUrl);
																	}
																	((TextView) v.findViewById(R.id.list_item1_text1)).setText(record.title);
																	((TextView) v.findViewById(R.id.list_item1_text2)).setText(record.text);
																	urls.add(record.linkUrl);

																	// Large items are added with kind 3 and small ones
																	// with kind 2, which differs from block 03.
																	if (record.contentsSize == 1) {
																		list.addItem(v, 3);
																	} else {
																		list.addItem(v, 2);
																	}
																}

																list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																	@Override
																	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
																		if (urls.get(position) != null) {
																			String url = urls.get(position);
																			if (url.indexOf("www.rental.example/") > -1) {
																				if (url.indexOf("?") > -1) {
																					url = url + "&sc_ext=apsto_movie";
																				} else {
																					url = url + "?sc_ext=apsto_movie";
																				}
																			}
																			if (Utils.isLoadInWebView(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url, false);
																			} else if (Utils.isDomainBook(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url + Utils.paramBook, true);
																			} else {
																				if (url.contains("booklive.jp")) {
																					url = url + Utils.paramBook;
																				}
																				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
																				startActivity(intent);
																			}

																		}

																	}
																});
															}
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);

														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier) {
															showError(1);
														}
													});
												} else if (contentsView.contentsNo.equals("07") && contentsView.viewFlg == 1) {
													// フェイスブック
													final CustomList list = new CustomList(MainLayoutActivity.this);
													// Block 07 is static: no request, no cancel check
													// and no loading-timer update. Clicking the list
													// opens the page's link, while the like button opens
													// a different address.
													container.addView(list, layoutParams);

													list.setVisibility(View.VISIBLE);
													list.setHeaderImage(R.drawable.ic_facebook);
													list.setHeaderTitle(contentsView.contentsName);

													list.setHeaderLink("https://facebook.com/example.page");

													View v = inflater.inflate(R.layout.list_item_fb, null);

													v.findViewById(R.id.fb_like).setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page?_rdr"));
															startActivity(intent);
														}
													});

													list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
															Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/example.page"));
															startActivity(intent);
														}
													});
													list.addItem(v, 2);
												} else if (contentsView.contentsNo.equals("08") && contentsView.viewFlg == 1) {
													// おすすめ商品＆スペシャルコーナー
													if (cancelLoading)
														return;

													// Block 08 works like block 03 but uses
													// special_list_item1 for small items and content
													// number 8. The image tag is set even when imageUrl
													// is null.
													final CustomList list = new CustomList(MainLayoutActivity.this);
													container.addView(list, layoutParams);

													String requestURL = "/Special?"
															+ "apiKey=" + apiKey
															+ "&contentsNo=" + "08";

													new CommonModel<Special01>().fetchList(MainLayoutActivity.this, Special01.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Special01> specialList = ((Special01) object).contents;
															if (((Special01) object).count > 0 && specialList != null && specialList.size() > 0) {

																list.setVisibility(View.VISIBLE);
																list.setInitShowCount(3);
																list.setContentNo(8);

																list.setHeaderImage(R.drawable.ic_check);
																list.setHeaderTitle(contentsView.contentsName);

																if (contentsView.linkUrl != null && !contentsView.linkUrl.equals("")) {
																	list.setHeaderLink(contentsView.linkUrl);
																}
																if (contentsView.moreLinkUrl != null && !contentsView.moreLinkUrl.equals("")) {
																	list.setMoreLink(contentsView.moreLinkUrl);
																}

																final List<String> urls = new ArrayList<String>();

																for (final Special01 record : specialList) {
																	View v;
																	if (record.contentsSize == 1) {
																		// 大
																		v = inflater.inflate(R.layout.list_item2, null);
																	} else {
																		// 小
																		v = inflater.inflate(R.layout.special_list_item1, null);
																	}

																	ImageView img = (ImageView) v.findViewById(R.id.thumbnail_img);
																	img.setTag(record.imageUrl);
																	((TextView) v.findViewById(R.id.list_item1_text1)).setText(record.title);
																	((TextView) v.findViewById(R.id.list_item1_text2)).setText(record.text);

																	if (record.contentsSize == 1) {
																		// 大
																		list.addItem(v, 3);
																	} else {
																		// 小
																		list.addItem(v, 1);
																	}

																	urls.add(record.linkUrl);
																}

																list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																	@Override
																	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
																		if (urls.get(position) != null) {
																			String url = urls.get(position);
																			if (url.indexOf("www.rental.example/") > -1) {
																				if (url.indexOf("?") > -1) {
																					url = url + "&sc_ext=apsto_movie";
																				} else {
																					url = url + "?sc_ext=apsto_movie";
																				}
																			}
																			if (Utils.isLoadInWebView(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url, false);
																			} else if (Utils.isDomainBook(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url + Utils.paramBook, true);
																			} else {
																				if (url.contains("booklive.jp")) {
																					url = url + Utils.paramBook;
																				}
																				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
																				startActivity(intent);
																			}

																		}
																	}
																});
															}
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);

														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier){
															showError(1);
														}
													});

												} else if (contentsView.contentsNo.equals("09") && contentsView.viewFlg == 1) {
													// 企画コーナー（大）
													if (cancelLoading)
														return;

													// Block 09 is a carousel like 01, but it takes
													// header and "more" links from the block config and
													// opens slide links through the shared routing. It
													// removes its placeholder when the result is empty
													// or the request fails.
													final ViewSlides slides = new ViewSlides(MainLayoutActivity.this);
													container.addView(slides, layoutParams);

													String requestURL = "/Special?"
															+ "apiKey=" + apiKey
															+ "&contentsNo=" + "09";

													new CommonModel<Special01>().fetchList(MainLayoutActivity.this, Special01.class, requestURL, null, new ModelInterface() {
														@Override
														public void onFetchSuccess(Object object, String pageIdentifier) {
															ArrayList<Special01> specialList = ((Special01) object).contents;
															if (specialList != null && specialList.size() > 0) {

																slides.setVisibility(View.VISIBLE);
																slides.setHeaderImage(R.drawable.ic_book);
																slides.setHeaderTitle(contentsView.contentsName);

																if (contentsView.linkUrl != null && !contentsView.linkUrl.equals("")) {
																	slides.setHeaderLink(contentsView.linkUrl);
																}
																if (contentsView.moreLinkUrl != null && !contentsView.moreLinkUrl.equals("")) {
																	slides.setMoreLink(contentsView.moreLinkUrl);
																}

																slides.setOnSlideClickListener(new ViewSlides.OnSlideClickListener() {
																	@Override
																	public void onSlideClick(String url) {
																		if (url != null) {
																			if (url.indexOf("www.rental.example/") > -1) {
																				if (url.indexOf("?") > -1) {
																					url = url + "&sc_ext=apsto_movie";
																				} else {
																					url = url + "?sc_ext=apsto_movie";
																				}
																			}
																			if (Utils.isLoadInWebView(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url, false);
																			} else if (Utils.isDomainBook(url)) {
																				Utils.openInappBrowers(MainLayoutActivity.this, url + Utils.paramBook, true);
																			} else {
																				// A separate variable holds the external URL so the
																				// routed url is not changed again.
																				String url2 = url.contains("booklive.jp") ? url + Utils.paramBook : url;
																				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
																				startActivity(intent);
																			}

																		}
																	}
																});

																final Display display = getWindowManager().getDefaultDisplay();
																for (final Special01 record : specialList) {
																	slides.addSlideItem(record.imageUrl, record.text, record.linkUrl, display.getWidth());
																}

																if (specialList.size() > 1) {
																	slides.startAutoPaging();
																}
															} else {
																container.removeView(slides);
															}
															if (loadingHandler.hasMessages(0)) {
																loadingHandler.removeMessages(0);
															}
															loadingHandler.sendEmptyMessageDelayed(0, 1500L);
														}

														@Override
														public void onFetchFailure(VolleyError error, String pageIdentifier){
															container.removeView(slides);
															showError(1);
														}
													});

												} else if ((contentsView.contentsNo.equals("10") || contentsView.contentsNo.equals("11"))
														&& contentsView.viewFlg == 1) {
													// レコメンドスライド
													if (cancelLoading)
														return;

													// Blocks 10 and 11 fetch recommendations with an
													// AsyncTask. Unlike the other blocks, the view is
													// created and added in onPostExecute, so its
													// position depends on when the response arrives
													// rather than on list order.
													new AsyncTask<Void, String, String>() {
														@Override
														protected String doInBackground(Void... voids) {
															String url = "https://app.api.shop.example/appapi/Recommend?apiKey=" + getString(R.string.apiKey) +
																	"&contentsNo=" + contentsView.contentsNo;

															return HttpUtils.connect(url);
														}

														@Override
														protected void onPostExecute(String response) {

															try {
																JSONObject data = new JSONObject(response);
																// optInt returns 0 when "result" is missing, so a
																// response without that key is handled the same as a
																// successful one.
																int result = data.optInt("result");

																if (result == 0) {
																	ViewSlidesRecommend slides = new ViewSlidesRecommend(MainLayoutActivity.this);
																	container.addView(slides, layoutParams);

																	Display display = getWindowManager().getDefaultDisplay();

																	slides.setVisibility(View.VISIBLE);
																	slides.setHeaderImage(R.drawable.ic_check);
																	slides.setHeaderTitle(contentsView.contentsName);

																	if (contentsView.linkUrl != null && !contentsView.linkUrl.equals("")) {
																		slides.setHeaderLink(contentsView.linkUrl);
																	}

																	ArrayList<ContentsMiddle> list;
																	JSONArray recommendList = data.optJSONArray("recommend");

																	// Only a non-empty recommend array adds slides;
																	// otherwise the carousel is added with just its
																	// header.
																	if (recommendList.length() > 0) {
																		list = parceContent(recommendList);

																		for (int i = 0; i < list.size(); i++) {
																			slides.addSlideItem(list.get(i), display.getWidth());
																		}

																		if (list.size() > 1) {
																			slides.startAutoPaging();
																		}
																	}
																	// The loading timer is re-armed only when the result
																	// is 0; a failed result or a JSON error leaves it
																	// alone.
																	if (loadingHandler.hasMessages(0)) {
																		loadingHandler.removeMessages(0);
																	}
																	loadingHandler.sendEmptyMessageDelayed(0, 1500L);
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}.execute();

												}
											}
										}
									}

									@Override
									public void onFetchFailure(VolleyError error, String pageIdentifier){
										showError(1);
									}

								});
					}
				}
			}
		}
	}

	/**
	 * Reads only the first element of the array and wraps each entry of its "contentsMiddle" array
	 * in a ContentsMiddle. For [{contentsMiddle:[a,b]}, {...}] the result is two items built from
	 * the first element, and later elements are ignored.
	 */
	private ArrayList<ContentsMiddle> parceContent(JSONArray jsonArray) {
		ArrayList<ContentsMiddle> productDetailList = new ArrayList<ContentsMiddle>();
		JSONObject jsRecommendRank = jsonArray.optJSONObject(0);
		JSONArray jsContentsMiddle = jsRecommendRank.optJSONArray("contentsMiddle");
		for (int i = 0; i < jsContentsMiddle.length(); i++) {
			productDetailList.add(new ContentsMiddle(jsContentsMiddle.optJSONObject(i)));
		}

		return productDetailList;
	}

	/**
	 * Constructed while the activity is being created, so the handler is bound to the UI thread's
	 * looper and can touch views.
	 */
	private LoadingHandler loadingHandler = new LoadingHandler();

	// Hides the loading overlay once the content requests have settled
	private class LoadingHandler extends Handler {
		/**
		 * Any message hides the overlay; the callers in getData only ever send what=0.
		 */
		@Override
		public void handleMessage(Message msg) {
			rootView.findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The "tapAdInit" flags form a small state machine. After onCreate all are 0, so the first
	 * start sets LoadFlg to 1 and fetches an ad unless the tutorial is active. Later starts with
	 * LoadFlg 1 only clear slideViewFlg, and a nonzero viewFlg is simply reset to 0. Ads are
	 * therefore fetched once per creation rather than on every start.
	 */
	@Override
	public void onStart() {
		reloadMenu();

		// Init sharedpreference for ad view
		SharedPreferences pref_ad = getSharedPreferences("tapAdInit", Activity.MODE_PRIVATE);
		if(pref_ad.getInt("viewFlg", 0) == 0) {
			if(pref_ad.getInt("slideViewFlg", 0) == 0) {
				if(pref_ad.getInt("LoadFlg", 0) == 0) {
					// Set load sharedpreference for ad view
					SharedPreferences.Editor editor_ad = pref_ad.edit();
					editor_ad.putInt("LoadFlg", 1);
					editor_ad.commit();

					if(!TutorialHelper.isTutorial()){
						getAd();
					}
				} else {
					// Set view sharedpreference for ad view
					SharedPreferences.Editor editor_ad = pref_ad.edit();
					editor_ad.putInt("slideViewFlg", 0);
					editor_ad.commit();
				}
			}
		} else {
			// Set view sharedpreference for ad view
			SharedPreferences.Editor editor_ad = pref_ad.edit();
			editor_ad.putInt("viewFlg", 0);
			editor_ad.commit();
		}

		// IS_NOT_INIT finishes as false after every onStart (the true stored below is overwritten
		// before super.onStart), so backToRoot runs only when the intent reaches onStart without
		// that extra set to false.
		Intent intent = getIntent();

		// if no need to re-init page
		if(intent.getBooleanExtra("IS_NOT_INIT", true)) {
			backToRoot();
		}
		intent.putExtra("IS_NOT_INIT", true);

		boolean isHandled = false;
		// Page forwarding reuses this activity's own intent, retargeted at the requested class.
		// The type is reset to 0 first, so the forwarded intent and any later start of this screen
		// do not forward again.
		switch (intent.getIntExtra(EXT_OPEN_PAGE_TYPE, 0)) {
			case 1:
				// マイページへ
				isHandled = true;
				intent.setClass(this, MyPageActivity.class);
				break;
			case 2:
				// マイストアへ
				isHandled = true;
				intent.setClass(this, MyStoreActivity.class);
				intent.putExtra("STORE_ID", "");
				intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
				break;
			default:
				break;
		}
		intent.putExtra(EXT_OPEN_PAGE_TYPE, 0);

		intent.putExtra("IS_NOT_INIT", false);
		super.onStart();
		if (isHandled) {
			// The activity is started only after super.onStart has run.
			startActivity(intent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends analytics tracking for this activity.
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Releases what this screen holds: it unregisters gcmReceiver, detaches the list adapter,
	 * drops the image drawables and cleans up one view per id. The IllegalArgumentException catch
	 * covers an instance that finished in onCreate before deviceToken registered the receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gcmReceiver != null) {
			try {
				unregisterReceiver(gcmReceiver);
			}
			catch (IllegalArgumentException e) {
			}

		}

		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}

		if (sclearView != null) {
			sclearView.setImageDrawable(null);
			sclearView.setBackgroundDrawable(null);
			sclearView.destroyDrawingCache();
		}

		// findViewById returns only the first view with each id, so only that one of several
		// repeated rows is cleaned up.
		if (findViewById(R.id.ranking_btn_img) != null) {
			cleanupView(findViewById(R.id.ranking_btn_img));
		}

		if (findViewById(R.id.ranking_img) != null) {
			cleanupView(findViewById(R.id.ranking_img));
		}

		if (findViewById(R.id.thumbnail_img) != null) {
			cleanupView(findViewById(R.id.thumbnail_img));
		}

		if (findViewById(R.id.list_item3_fav) != null) {
			cleanupView(findViewById(R.id.list_item3_fav));
		}
		if (findViewById(R.id.list_item4_fav) != null) {
			cleanupView(findViewById(R.id.list_item4_fav));
		}
		if (findViewById(R.id.image) != null) {
			cleanupView(findViewById(R.id.image));
		}

		// Only a request to the VM to run garbage collection; it may be ignored.
		System.gc();
	}
	/**
	 * Reads the swipe thresholds, sets up pull-to-refresh, container and the WebView, decides
	 * whether the tutorial is shown and wires its buttons, then configures the shortcut bar. It
	 * must run before getData because getData and the callbacks use container.
	 */
	private void configureLayoutView() {
		MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
		TOUCH_AREA = getResources().getDimension(R.dimen.touch_area);

		rootView.findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The pull spinner is dismissed at once; refresh(true) shows the loading overlay
				// as progress instead.
				mSwipeRefreshLayout.setRefreshing(false);

				cancelLoading = false;

				// Online, a pull fetches an ad and rebuilds every block. Offline it only shows the
				// error and keeps the existing content.
				if (Utils.isConnected(MainLayoutActivity.this)){
					getAd();
					refresh(true);
				}
				else {
					showError(1);
				}

			}
		});

		container = (LinearLayout)rootView.findViewById(R.id.container);

		WebView webView = configureWebView(rootView);

		// isFirstTime flips its flag on the first call, so the bundled storage_access page loads
		// only on the very first launch.
		if(isFirstTime()) {
			webView.loadUrl(FILE_SCHEME + "storage_access.html");
		}

		ImageButton searchBtn = (ImageButton) rootView.findViewById(R.id.actionbar_search);
		searchBtn.setImageResource(R.drawable.ic_search_b2);

		// An explicit tutorial extra wins and starts at tutorial_page (default 1). Otherwise the
		// tutorial starts at page 1 only when online and never shown before. Offline launches
		// always hide it.
		if(getIntent() != null && getIntent().getBooleanExtra("tutorial", false)) {
			rootView.findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
			TutorialHelper.setTutorial(true);
			final int page = getIntent().getIntExtra("tutorial_page", 1);
			TutorialHelper.setPage(page);
		} else if(Utils.isConnected(this)) {
			if(!getSharedPreferences("tutorial_init", Activity.MODE_PRIVATE).getBoolean("tutorial_shown", false)) {
				rootView.findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
				TutorialHelper.setTutorial(true);
				TutorialHelper.setPage(1);
			} else {
				rootView.findViewById(R.id.tutorial).setVisibility(View.GONE);
				TutorialHelper.setTutorial(false);
			}
		} else {
			rootView.findViewById(R.id.tutorial).setVisibility(View.GONE);
			TutorialHelper.setTutorial(false);
		}

		// Closing marks the tutorial as shown. A pending refresh relaunches the home screen;
		// otherwise the overlay is hidden. If the tutorial was running, TutorialHelper still
		// reports it as active inside this branch because it is switched off only afterwards, so
		// the ad fetch happens only when the flag was already off.
		rootView.findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences pref =
						getSharedPreferences("tutorial_init", Context.MODE_PRIVATE);
				if(!pref.getBoolean("tutorial_shown", false)) {
					pref.edit().putBoolean("tutorial_shown", true).commit();
				}

				if(TutorialHelper.isRefresh()){
					TutorialHelper.setRefresh(false);
					Intent triggerTop = new Intent(getApplicationContext(), MainLayoutActivity.class);
					startActivity(triggerTop);
					MainLayoutActivity.this.finish();
				} else {
					rootView.findViewById(R.id.tutorial).setVisibility(View.GONE);
					if(!TutorialHelper.isTutorial()){
						getAd();
					}
				}
				TutorialHelper.setTutorial(false);
			}
		});
		// Moves from page 1 to page 2 with right-to-left animations; on any other page the click
		// only marks the tutorial as shown.
		rootView.findViewById(R.id.tutorial_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences pref =
						getSharedPreferences("tutorial_init", Context.MODE_PRIVATE);
				if(!pref.getBoolean("tutorial_shown", false)) {
					pref.edit().putBoolean("tutorial_shown", true).commit();
				}

				if(TutorialHelper.isTutorial() && TutorialHelper.getPage() == 1) {
					TutorialHelper.setPage(2);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).setInAnimation(MainLayoutActivity.this, R.anim.move_in_right);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).setOutAnimation(MainLayoutActivity.this, R.anim.move_out_left);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).showNext();
				}
			}
		});

		// Both this control and tutorial2_next move the tutorial to page 3 on the shop finder,
		// opened with an empty store id. This one does so even when the tutorial is inactive.
		rootView.findViewById(R.id.coupon_tutorial).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TutorialHelper.setPage(3);
				Intent intent = new Intent(MainLayoutActivity.this, FindShopActivity.class);
				intent.putExtra("STORE_ID", "");
				intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
			}
		});

		rootView.findViewById(R.id.tutorial2_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(TutorialHelper.isTutorial()) {
					TutorialHelper.setPage(3);
					Intent intent = new Intent(MainLayoutActivity.this, FindShopActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
				}
			}
		});
		// Steps back from page 2 to page 1 with the reverse animations.
		rootView.findViewById(R.id.tutorial2_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(TutorialHelper.isTutorial() && TutorialHelper.getPage() == 2) {
					TutorialHelper.setPage(1);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).setInAnimation(MainLayoutActivity.this, R.anim.move_in_left);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).setOutAnimation(MainLayoutActivity.this, R.anim.move_out_right);
					((ViewFlipper) rootView.findViewById(R.id.tutorial_flipper)).showPrevious();
				}
			}
		});
		rootView.findViewById(R.id.tutorial7_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TutorialHelper.setPage(8);
				((ViewFlipper)rootView.findViewById(R.id.tutorial_flipper)).setInAnimation(MainLayoutActivity.this, R.anim.move_in_right);
				((ViewFlipper)rootView.findViewById(R.id.tutorial_flipper)).setOutAnimation(MainLayoutActivity.this, R.anim.move_out_left);
				((ViewFlipper)rootView.findViewById(R.id.tutorial_flipper)).showNext();
			}
		});
		// The last page relaunches the home screen if a refresh is pending and otherwise hides the
		// overlay, then rebuilds the content and switches the tutorial off.
		rootView.findViewById(R.id.tutorial8_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(TutorialHelper.isRefresh()) {
					Intent triggerTop = new Intent(MainLayoutActivity.this, MainLayoutActivity.class);
					startActivity(triggerTop);
					MainLayoutActivity.this.finish();
					TutorialHelper.setRefresh(false);
				} else {
					rootView.findViewById(R.id.tutorial).setVisibility(View.GONE);
				}

				refresh(true);

				TutorialHelper.setTutorial(false);
			}
		});

		// Picasso loads the tutorial illustrations from drawable resources into their image views.
		Picasso.with(this).load(R.drawable.tutorial1).into((ImageView) findViewById(R.id.tutorial_img));
		Picasso.with(this).load(R.drawable.tutorial7).into((ImageView) findViewById(R.id.tutorial7_img));
		Picasso.with(this).load(R.drawable.tutorial8).into((ImageView) findViewById(R.id.tutorial8_img));

		configShortcut();
	}

	/**
	 * Wires the bottom shortcut bar and highlights the top button as the current page. My store
	 * and coupons both depend on numOfShop: with no registered store they open the shop finder
	 * instead.
	 */
	private void configShortcut() {
		rootView.findViewById(R.id.top).setBackgroundResource(R.drawable.btn_top_on);

		rootView.findViewById(R.id.myStore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(numOfShop > 0) {
					Intent intent = new Intent(MainLayoutActivity.this, MyStoreActivity.class);
					// CLEAR_TOP reuses an existing my-store activity in the task and removes any
					// activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
				} else {
					Intent intent = new Intent(MainLayoutActivity.this, FindShopActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
				}
			}
		});

		rootView.findViewById(R.id.myPage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainLayoutActivity.this, MyPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.move_in_left, R.anim.animation_fadeout);
			}
		});

		rootView.findViewById(R.id.coupon_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening coupons while the badge is visible records them as seen, so the coupon
				// fetch keeps the badge hidden afterwards.
				if(findViewById(R.id.numOfCoupon).getVisibility() == View.VISIBLE) {
					// 表示フラグを更新
					SharedPreferences pref_top = getSharedPreferences("TOP", MODE_PRIVATE);
					SharedPreferences.Editor editor1 = pref_top.edit();
					editor1.putInt("IS_DISPLAYED_COUPON", VISIBLE_NEW_COUPON);
					editor1.commit();
				}

				if(numOfShop > 0) {
					Intent intent = new Intent(MainLayoutActivity.this, ListCouponActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainLayoutActivity.this, FindShopActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
				}
			}
		});
	}

	/**
	 * true rebuilds the content: it shows the overlay, removes every child after the first three,
	 * replaces favImageMap and calls getData. For example, 7 children means four removals at index
	 * 3, leaving 3. false only recounts stores, scrolls to the top and redraws the stars.
	 */
	private void refresh(boolean isGetData) {
		if(isGetData) {
			rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			// keep the first three fixed children, remove the dynamic content
			while(3 < container.getChildCount()) {
				container.removeViewAt(3);
			}
			favImageMap = new HashMap<ImageView, String>();
			getData();
		} else {
			getNumStore();
			((ScrollView)rootView.findViewById(R.id.scroller)).scrollTo(0, 0);
			setFavouriteImage();
		}
	}

	/**
	 * Sets each registered star to on or off by asking ProductHelper whether its urlCd is saved.
	 * HashMap iteration order is arbitrary, and the loop stops at the first null key it meets.
	 */
	private void setFavouriteImage() {
		Iterator<ImageView> iterator = favImageMap.keySet().iterator();
		while(iterator.hasNext()){
			ImageView img = iterator.next();
			if(img != null) {
				if(ProductHelper.isAdded(this, favImageMap.get(img))) {
					img.setImageResource(R.drawable.star_on);
				} else {
					img.setImageResource(R.drawable.star_off);
				}
			} else {
				break;
			}
		}
	}

	private void reloadMenu() {

	}

	private void backToRoot() {
		rootView.findViewById(R.id.scroller).scrollTo(0, 0);
	}

	public void setActionBarTitle(String title) {

	}

	/**
	 * Registers gcmReceiver for the device-token broadcast, then compares the installed
	 * versionCode with the stored "chkCode" (default 0). A difference, such as the first run with
	 * nothing stored, takes the update registration and saves the new code; an equal code takes
	 * the normal registration.
	 */
	private void deviceToken() {
		IntentFilter intentFilter = new IntentFilter("GET_DEVICE_TOKEN_ACTION");
		registerReceiver(gcmReceiver, intentFilter);

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			int chkCode = pInfo.versionCode;
			int tempCode = CouponUtils.getNotificationSetting(MainLayoutActivity.this, "chkCode", 0);

			// Upgrade version case
			if (chkCode != tempCode) {
				registerGCMUpdate();

				// Update new version code on system
				CouponUtils.putNotificationSetting(MainLayoutActivity.this, "chkCode", chkCode);

			} else {
				// Register GCM
				registerGCM();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts only to the GET_DEVICE_TOKEN_ACTION broadcast; an empty or different action is
	 * ignored.
	 */
	public BroadcastReceiver gcmReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && action.equals("GET_DEVICE_TOKEN_ACTION")) {
				encodeDeviceToken();
			}
		}
	};

	private void displayBackButtonInActionBar(boolean isDisplay) {
		mBackButton.setVisibility(isDisplay ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * True when either side menu reports itself open.
	 */
	public boolean isMenuOpend() {
		return mLeftMenuFragment.isOpened() || mRightMenuFragment.isOpened();
	}

	public void onProductSearch(View v){
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Both the click handler and the menu callback only scroll the home screen back to the top.
	 */
	public void onClickHomeButton(View view) {
		backToRoot();
	}

	@Override
	public void onClickHomeButton() {
		backToRoot();
	}

	/**
	 * Looks up the analytics parameters for the page id and posts its page view.
	 */
	@Override
	public void onStartWebViewFragment(WebViewFragment fragment, String pageId) {
		String url = GAUtils.getGAParams(pageId)[1];
		GAUtils.postGA(this, url);
	}

	@Override
	public void onWebViewPageFinished(WebViewFragment fragment) {

	}

	@Override
	public void onMenuItemSelected(int menuId) {

	}

	/**
	 * Takes the last path segment without query and fragment as the page id:
	 * "a/b/page.html?x=1#top" gives "page.html". A new WebViewFragment replaces the container
	 * content on the back stack, and executePendingTransactions applies it at once.
	 */
	@Override
	public void onUpdateContent(String url, WebViewFragment fragment) {
		String[] split = url.split("/");
		String pageId = split[split.length - 1].split("\\?")[0].split("#")[0];
		mFragmentManager.beginTransaction().replace(R.id.container, WebViewFragment.newInstance(url, null, pageId)).addToBackStack(null).commitAllowingStateLoss();
		mFragmentManager.executePendingTransactions();
	}

	@Override
	public void onMenuOpend(BaseMenuFragment menu) {
		// The condition holds unless both menus are open; it then scrolls both menus down and back
		// to the top.
		if(!mLeftMenuFragment.isOpened() || !mRightMenuFragment.isOpened()) {
			mLeftMenuFragment.scrollTo(0, 100);
			mRightMenuFragment.scrollTo(0, 100);

			mLeftMenuFragment.scrollToTop();
			mRightMenuFragment.scrollToTop();
		}

		if(menu instanceof LeftMenuFragment) {
			setActionBarTitle("マイページ");
		} else {
			setActionBarTitle("マイストア");
		}
		displayBackButtonInActionBar(false);
	}

	@Override
	public void onMenuClosed(BaseMenuFragment menu) {

	}

	/**
	 * While the tutorial is active every key event is consumed, including back, so the user cannot
	 * leave the overlay that way. An IllegalStateException from normal dispatch is swallowed and
	 * the event reported as unhandled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		if (TutorialHelper.isTutorial()) {
			// key events are swallowed while the tutorial is shown
			ret = true;
		} else {
			try {
				ret = super.dispatchKeyEvent(event);
			} catch (IllegalStateException e) {
				// Suppress exception: Fragment already added
			}
		}

		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key/value pair into the outgoing bundle before the superclass saves its own
		// state, so the bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true only when a page was started. During the tutorial both branches just reset the
	 * guard and return false. Otherwise numOfShop chooses the my-store page (above 0) or the shop
	 * finder.
	 */
	private boolean showRightPage() {
		boolean rcode = false;
		if (called == 0) {
			called++;
			// Prevent page loop
			if(TutorialHelper.isTutorial() && TutorialHelper.getPage() != 2) {
				called = 0;
			} else if(TutorialHelper.isTutorial() && TutorialHelper.getPage() == 2) {
				called = 0;
			} else {
				if(numOfShop > 0) {
					Intent intent = new Intent(this, MyStoreActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.animation_fadein, R.anim.move_out_left);
					called = 0;
				} else {
					Intent intent = new Intent(this, FindShopActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", StoreSearchActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
					called = 0;
				}
				rcode = true;

			}

		}
		return rcode;
	}

	/**
	 * Returns false during the tutorial; otherwise opens my page with a fade-in and right
	 * slide-out and returns true.
	 */
	private boolean showLeftPage() {
		boolean rcode = false;
		if (called == 0) {
			called++;
			if(TutorialHelper.isTutorial()) {
				called = 0;
			} else {
				Intent intent = new Intent(this, MyPageActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.animation_fadein, R.anim.move_out_right);
				called = 0;
				rcode = true;
			}
		}
		return rcode;
	}

	// Edge swipes: from the right edge opens the store page, from the left edge opens my page
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// ACTION_DOWN classifies the edge. ACTION_MOVE triggers once horizontal travel toward the
		// centre exceeds MOTION_MOVE, unless vertical drift passed it first. Example with width
		// 1080, TOUCH_AREA 40 and MOTION_MOVE 100: a press at x=1050 is a right-edge start, and
		// moving to x=940 (110 > 100) opens the right page.
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {

				if(ev.getX() > rootView.getWidth() - TOUCH_AREA) {
					motion_mode = MOTION_MODE_RIGHT;
				} else if(ev.getX() < TOUCH_AREA) {
					motion_mode = MOTION_MODE_LEFT;
				} else {
					motion_mode = 0;
				}

				startX = ev.getX();
				startY = ev.getY();
				keepTouching = false;
				break;
			}
			case MotionEvent.ACTION_UP: {
				// The ACTION_UP that ends a triggering swipe is consumed, so child views do not
				// treat it as a click.
				if(keepTouching){
					keepTouching = false;
					startX = -1;
					startY = -1;
					return true;
				} else {
					keepTouching = false;
					startX = -1;
					startY = -1;
					break;
				}
			}
			case MotionEvent.ACTION_MOVE: {
				// Once vertical travel exceeds MOTION_MOVE, or a swipe has already triggered,
				// moves are passed straight to the normal dispatch.
				if(Math.abs(startY - ev.getY()) > MOTION_MOVE || keepTouching)
					break;
				if(startX == -1) {
					startX = ev.getX();
				}
				if(startY == -1) {
					startY = ev.getY();
				}

				if(motion_mode == MOTION_MODE_RIGHT) {
					if(startX - ev.getX() > MOTION_MOVE) {
						keepTouching = true;
						// The result is returned directly: a triggered swipe never reaches
						// super.dispatchTouchEvent, even when the tutorial blocks navigation and
						// false is returned.
						return showRightPage();
					}
				} else if(motion_mode == MOTION_MODE_LEFT) {
					if(ev.getX() - startX > MOTION_MOVE) {
						keepTouching = true;
						return showLeftPage();
					}
				}
				break;
			}
			default:

				break;
		}

		boolean rcode = false;
		try {
			// An IllegalArgumentException from normal dispatch is swallowed and the event reported
			// as unhandled.
			rcode = super.dispatchTouchEvent(ev);
		}
		catch (IllegalArgumentException e) {
		}
		return rcode;
	}

	/**
	 * Counts registered stores in the local DB, querying getRegisteredStores twice. A null result
	 * leaves numOfShop unchanged, an exception sets it to 0, and the DAO is always closed.
	 */
	private int getNumStore() {

		StoreDao dao = null;
		try {
			dao = new StoreDao(this);
			if (dao.getRegisteredStores() != null) {
				numOfShop = dao.getRegisteredStores().size();
			}
		} catch (Exception e) {
			numOfShop = 0;
		} finally {
			if (dao != null) {
				dao.close();
			}
		}

		return numOfShop;
	}

	/**
	 * Configures the layout's WebView: overlay scrollbars, file access, JavaScript with automatic
	 * window opening, no zoom, geolocation, DOM storage and a database path. The user agent gains
	 * the " STORE-APP" suffix. WebViewSetupInterface is exposed to page scripts under the name
	 * "android".
	 */
	protected WebView configureWebView(View rootView) {
		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);

		WebSettings setting = webView.getSettings();
		setting.setAllowFileAccess(true);
		setting.setBlockNetworkImage(false);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		setting.setGeolocationEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);

		String userAgentString = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(userAgentString + " STORE-APP");

		setting.setDomStorageEnabled(true);
		File databasePath = getDatabasePath("dbchache");
		setting.setDatabasePath(databasePath.toString());

		WebViewSetupInterface jo = new WebViewSetupInterface(this);
		webView.addJavascriptInterface(jo, "android");

		return webView;
	}

	/**
	 * Bridge methods for page scripts. They store info data and the last-update timestamp in the
	 * "info" preferences and hand saved products and stores back to local storage.
	 */
	public class WebViewSetupInterface {

		private Context context;

		public WebViewSetupInterface(Context context) {
			this.context = context;
		}

		/**
		 * Stored as the raw string; getInfoLastUpdateTime parses it later and treats unparsable
		 * text as 0.
		 */
		public void setInfoLastUpdatedTimeStamp(String timestamp) {
			SharedPreferences pref = context.getSharedPreferences("info", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("last_update_time", timestamp);
			editor.commit();
		}

		public void restoreProducts(String json) {
			ProductHelper.restoreProducts(MainLayoutActivity.this, json);
		}

		public void setInfo(String json) {
			SharedPreferences pref = context.getSharedPreferences("info", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("data", json);
			editor.commit();
		}

		/**
		 * Expects a JSON array of objects with storeId and storeName and registers each one (flag
		 * 1). Parsing stops at the first bad element: in [{ok}, {missing storeName}, {ok}] only
		 * the first is registered. The DAO is closed either way.
		 */
		public void restoreStores(String json) {
			StoreDao dao = null;
			try {
				dao = new StoreDao(MainLayoutActivity.this);
				JSONArray array = new JSONArray(json);
				for(int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String storeId = object.getString("storeId");
					String storeName = object.getString("storeName");
					dao.updateRegisteredStore(storeId, storeName, 1);
				}
			} catch(Exception e) {

			} finally {
				if(dao != null) {
					dao.close();
				}
			}
		}
	}

	/**
	 * Returns true exactly once per install, flipping the "first" flag in the "config" preferences
	 * on that call.
	 */
	private boolean isFirstTime() {
		SharedPreferences pref = getSharedPreferences("config", Activity.MODE_PRIVATE);
		boolean ret = pref.getBoolean("first", true);
		if(ret) {
			pref.edit().putBoolean("first", false).commit();
		}
		return ret;
	}
	/**
	 * onFling defers to the default implementation, which reports the fling as unhandled.
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	};
}
