/*
 * Shows a map of stores around either the device's current location or one chosen store, then
 * colours the store pins and sends the user on to other screens. onCreate reads the STORE_ID extra
 * to pick the mode. initStoreMap then fills storePoint, and startStoreSearchWithPoint centres the
 * map and asks the base class to search; endStoreSearch receives the rows and builds red and
 * purple pin overlays. In current-location mode onResume re-checks the network and location
 * providers, and showAlert can send the user to the system location settings, with
 * goToSettingsFlag telling the next onResume to restart the location search. Tutorial mode from
 * TutorialHelper suppresses the map tap, the error alerts and the current-location button.
 */
package jp.co.valrovex.android.ranking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;
import java.util.List;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.AdModel;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.overlay.StoreOverlay;
import jp.co.valrovex.android.ranking.util.Utils;

/**
 * 店舗検索マップ
 * STORE_ID が空のとき：searchStoreByCurrentLocation == true（現在地周辺を検索）
 * STORE_ID が指定されたとき：その店舗の周辺を検索
 */
public class FindShopActivity extends MapBaseActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; this activity finishes right after each launch.
	 */
	private static final int INTENT_SEARCH = 1;
	private static final int INTENT_NEXT = 2;
	
	// 現在位置検索の場合
	private boolean searchStoreByCurrentLocation = false;
	// 位置情報プロバイダの状態
	private enum GpsState {ON, OFF, GPS_PROVIDER, NETWORK_PROVIDER};
	/**
	 * Set by checkGps from the two provider checks; in checkConditions only OFF stops the search,
	 * and every other value lets it go on.
	 */
	private GpsState gpsState = GpsState.OFF;
	// GPS設定画面に飛んだかフラグ
	private boolean goToSettingsFlag = false;
	
	/* 特定の店舗に対する店舗検索 */
	private String storeId;
	/**
	 * Centre of the store search: the store's coordinates from the database in store mode, or the
	 * last known location or the map centre saved in onPause in current-location mode. While it is
	 * null, startStoreSearchWithPoint does nothing.
	 */
	private GeoPoint storePoint;
	
	/* ダイアログ */
	private Dialog errorDialog;
	/**
	 * Value of touchDownX meaning no tap is being tracked.
	 */
	private static final int TOUCH_RESET = -100;
	/**
	 * X position of the last ACTION_DOWN on the map, compared with the ACTION_UP position to tell
	 * a tap from a drag.
	 */
	int touchDownX = TOUCH_RESET;
	
	/* 選択後、マップ戻る時の一時的処理管理 */
	private boolean isGoingToMap = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNaviTitle(R.string.find_shop_emap_title);
		
		// The null checks let this code run against a layout that lacks the header button, search
		// box or GPS title.
		if (findViewById(R.id.header_button_right) != null) {
			findViewById(R.id.header_button_right).setVisibility(View.GONE);
		}
		if (findViewById(R.id.search_wrapper) != null) {
			findViewById(R.id.search_wrapper).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.gps_title) != null) {
			findViewById(R.id.gps_title).setVisibility(View.VISIBLE);
		}
		
		/* マップの配置など基本設定 */
		initInfoView(R.layout.map_store_overlay);
		
		// マップの準備
		storeId = getIntent().getExtras().getString("STORE_ID");
		// An empty or missing STORE_ID selects current-location mode. The launching intent must
		// carry extras, since getExtras() is used without a null check.
		if (TextUtils.isEmpty(storeId)) {
			// 現在位置検索フラグをON
			searchStoreByCurrentLocation = true;
			
			// 凡例と検索ボタンの表示
			((TextView) findViewById(R.id.infoText1)).setText(R.string.registered);
			((TextView) findViewById(R.id.infoText2)).setText(R.string.unregistered);
			// The header button hidden above is shown again only in current-location mode, as a
			// search icon.
			findViewById(R.id.header_button_right).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.header_button_right)).setImageResource(R.drawable.ic_search);
		}
		
		// マップの各種初期化（選択店舗処理なども）
		initStoreMap();
		
		// リスナーの登録
		findViewById(R.id.search_submit).setOnClickListener(this);
		
		// 移動の少ないタップでマップ画面へ遷移する
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// During the tutorial the map touch listener ignores every event.
				if (!TutorialHelper.isTutorial()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchDownX = (int) event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Only horizontal movement counts. If touch_detect resolves to 20 px, down
						// at x=100 and up at x=110 is a tap and opens the full map, while up at
						// x=130 is not.
						if (Math.abs(event.getX() - touchDownX) < getResources()
								.getDimension(R.dimen.touch_detect)) {
							touchDownX = TOUCH_RESET;
							// Stops a second tap from queueing another delayed launch; onResume
							// and goToMap clear the flag again.
							if (isGoingToMap == false) {
								isGoingToMap = true;
								goToMap();
							}
						}
					} else {
						// Once the finger drifts past the threshold, touchDownX becomes -100, so
						// an ordinary later ACTION_UP lies far from it and the gesture is not
						// taken as a tap.
						if (Math.abs(event.getX() - touchDownX) > getResources()
								.getDimension(R.dimen.touch_detect)) {
							touchDownX = TOUCH_RESET;
						}
					}
				}
				// Returning false leaves the event to the map view, so panning and zooming keep
				// working.
				return false;
			}
		});

		// 計測
		trackState();
		
		setupTutorial();
	}

	/**
	 * In the tutorial the explanation, the close button and the no-shop notice are shown. Closing
	 * hides the first two, turns the tutorial off and re-checks the database for the notice.
	 */
	private void setupTutorial() {
		if (TutorialHelper.isTutorial()) {
			findViewById(R.id.tutorial_explain).setVisibility(View.VISIBLE);
			findViewById(R.id.tutorial_close).setVisibility(View.VISIBLE);
			findViewById(R.id.noShop).setVisibility(View.VISIBLE);
		} else {
			checkNumofShop();
		}
		
		findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TutorialHelper.setTutorial(false);
				findViewById(R.id.tutorial_close).setVisibility(View.GONE);
				findViewById(R.id.tutorial_explain).setVisibility(View.GONE);
				
				checkNumofShop();
			}
		});
	}
	
	/**
	 * Shows the noShop view when the database returns no registered stores; it never hides it. Any
	 * exception is swallowed and leaves the view as it was, and the DAO is closed in every case.
	 */
	private void checkNumofShop() {
		StoreDao dao = null;
		try {
			dao = new StoreDao(this);
			List<StoreDto> list = dao.getRegisteredStores();
			if (list == null || list.isEmpty()) {
				findViewById(R.id.noShop).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
	}

	/**
	 * Sends a page-view state to Adobe Analytics, with page name and channel both set to the
	 * store-search label.
	 */
	private void trackState() {
		HashMap<String, Object> scSndData = new HashMap<String, Object>();
		scSndData.put("pn", "店舗検索");
		scSndData.put("ch", "店舗検索");
		scSndData.put("scAppFlg", "android");
		Analytics.trackState("scappPageTrack", scSndData);
	}

	/**
	 * The 500 ms delay gives a tap on a pin time to set onPinTapping. When it is set, isGoingToMap
	 * is cleared and no screen opens; otherwise StoreMapActivity opens with an empty STORE_ID.
	 */
	private void goToMap() {
		getMUiHandler().postDelayed(new Runnable() {
			public void run() {
				if (onPinTapping == true) {
					isGoingToMap = false;
				} else {
					Intent intent = new Intent(FindShopActivity.this,
							StoreMapActivity.class);
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
					startActivity(intent);
				}
			}
		}, 500);
	}

	// マップの各種初期化
	private void initStoreMap() {
		// startSearchLocation begins the location lookup. The following search runs only if
		// storePoint is already set, for example by goToCurrentLocation or by onPause.
		if (searchStoreByCurrentLocation) {
			startSearchLocation();
			
			// 検索の開始
			startStoreSearchWithPoint();
		} else {// 特定の店舗のみ
			StoreDao dao = null;
			try {
				dao = new StoreDao(this);
				// 座標を設定
				storePoint = dao.getStoreGeoData(storeId);

				// タイトルの設定
				String title = dao.getStoreName(storeId);
				// The store name from the database becomes the header title, shown in red.
				setTitleText(title);
				setTitleTextRed();
			} catch (SQLException e) {
				// While the database cannot be read, the title shows an updating message and
				// initStoreMap retries every second. The return skips the search, and the finally
				// block still closes the DAO before the retry.
				setTitleTextRed(getString(R.string.error_storedata_updating));
				
				// 少し待ってから初期化をやり直す
				Runnable runnable = new Runnable() {
					public void run() {
						initStoreMap();
					}
				};
				mUiHandler.postDelayed(runnable, 1000);
				return;
			} finally {
				if (dao != null)
					dao.close();
			}
			
			// 検索の開始
			startStoreSearchWithPoint();
		}
	}

	/*
	 * 店舗検索のリクエストをかける
	 */
	public void startStoreSearchWithPoint() {
		// A null point, meaning no fix yet or no coordinates for the store, leaves the map and
		// title untouched.
		if (storePoint != null) {
			animateToWithZoom(storePoint);

			// 店舗検索
			setTitleTextRed(getString(R.string.searching_storedata));
			// The search result comes back through endStoreSearch.
			startStoreSearch(storePoint);
		}
	}
	
	/*
	 * GPSの設定がOnかどうかのチェック
	 */
	public void checkGps() {
		// 「設定」の確認
		boolean gpsEnabled = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager
				.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

		// Both providers on gives ON, network only gives NETWORK_PROVIDER, GPS only gives
		// GPS_PROVIDER, and neither gives OFF.
		if (networkEnabled) {
			if (gpsEnabled) {
				gpsState = GpsState.ON;
			} else {
				gpsState = GpsState.NETWORK_PROVIDER;
			}
		} else {
			if (gpsEnabled) {
				gpsState = GpsState.GPS_PROVIDER;
			} else {
				gpsState = GpsState.OFF;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 選択後、マップフリックでマップ戻ってきたとき、flagをfalseに戻す
		isGoingToMap = false;
		
		// 最後に入力された店舗検索キーを再セット
		String lastKeyword  =  getSharedPreferences("store_search",0).getString("keyword",null);
		// Restores the keyword that onClick saved in the store_search preferences.
		if (lastKeyword != null)
		((EditText)findViewById(R.id.search_keyword)).setText(lastKeyword);

		// Store mode skips these checks because its point comes from the database.
		if (searchStoreByCurrentLocation) {
			if (checkConditions()){
				// After a return from the settings screen, the location search restarts behind a
				// progress indicator. The flag is cleared so later resumes reuse storePoint
				// instead.
				if (goToSettingsFlag == true) {// 前にGPS未設定で、設定画面に飛ばしてからリターンしたとき
					startProgress();
					// 現在地検索の開始
					startSearchLocation();
					goToSettingsFlag = false;
				} else {// 前のマップのままいけるとき
					// 検索の開始
					startStoreSearchWithPoint();
				}
			}
		}
	}

	@Override
	public void onPause() {
		if (searchStoreByCurrentLocation) {
			// Keeps the map centre so that a return to this screen searches around where the user
			// left the map.
			storePoint = mapView.getMapCenter();
		}
		super.onPause();
	}

	/**
	 * Returns true only when the network is connected and at least one provider is on. Otherwise
	 * it stops location updates, turns the title red and shows an alert. The network is checked
	 * first, so without a connection only the network alert appears.
	 */
	public boolean checkConditions() {
		boolean conditions = false;
		if (Utils.isConnected(this)) {
			checkGps();
			switch (gpsState) {
			// GPSがOFFの時
			case OFF:
				stopRequestUpdateLocation();
				
				setTitleTextRed(getString(R.string.title_error_location));
				showAlert(R.string.title_to_setting, R.string.mes_to_setting);
				break;
			default:
				conditions = true;
				break;
			}
		}else {
			stopRequestUpdateLocation();
			
			setTitleTextRed(getString(R.string.title_error_network));
			showAlert(R.string.title_error_network, R.string.mes_error_network);
		}
		return conditions;
	}

	// 位置の更新タイムアウト
	@Override
	public void onGetLocationFailed() {
		// A timeout is reported to the user only while a move to the current location was
		// requested.
		if (goToMyLocationFlg == true) {
			stopRequestUpdateLocation();
			
			setTitleTextRed(getString(R.string.title_error_location));
			showAlert(R.string.title_error_location, R.string.mes_error_location);
		}
		super.onGetLocationFailed();
	}

	// 現在地を取得して移動処理まで
	@Override
	public void goToCurrentLocation() {
		// A fix converts degrees to the integer microdegrees GeoPoint takes: latitude 35.681236
		// becomes 35681236, with the cast truncating. Clearing goToMyLocationFlg makes later fixes
		// only move the location marker.
		if (searchStoreByCurrentLocation && locationManager != null) {
			Location loc = locationManager.getLastKnownLocation(locationProvider);
			if (loc != null) {
				myLocationOverlay.setCurrentLocation(loc);
				
				if (goToMyLocationFlg == true) {
					storePoint = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
					// 検索の開始
					initStoreMap();
					setTitleText(getString(R.string.current_location_updated));
					setTitleTextBlack();
					goToMyLocationFlg = false;
				}
			} else {// 最後の位置が無いときは
				// startProgress()をかましてから、普通に現在地を取得する
				startProgress();
				// 現在地検索の開始
				startSearchLocation();
				startRequestUpdateLocation();
			}
		}
	}
	
	// アラートを表示する
	public void showAlert(int titleId, int mesId) {
		// In the tutorial no alert is shown. Otherwise the pending move to the current location
		// and the progress indicator are cancelled before the dialog is built.
		if (!TutorialHelper.isTutorial()) {
			goToMyLocationFlg = false;
			
			endProgress();
			
			try {
				// At most one error dialog is shown; a call while one is open returns early.
				if (errorDialog != null && errorDialog.isShowing()) {
					return;
				}
			} catch (Exception e) {
			}
	
			View layout = LayoutInflater.from(this).inflate(
					R.layout.alert_error_map, null);
	
			try {
				errorDialog = new Dialog(this);
				errorDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
				errorDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				errorDialog.setContentView(layout);
	
				// An id of zero leaves that text empty.
				if (titleId != 0) {
					((TextView) layout.findViewById(R.id.alert_title)).setText(titleId);
				} else {
					((TextView) layout.findViewById(R.id.alert_title)).setText("");
				}
	
				if (mesId != 0) {
					((TextView) layout.findViewById(R.id.alert_mes)).setText(mesId);
				} else {
					((TextView) layout.findViewById(R.id.alert_mes)).setText("");
				}
	
				// Settings-related titles get a close button and a settings button; every other
				// title gets a single OK button.
				Button btn1 = (Button) layout.findViewById(R.id.dialog_btn_1);
				Button btn2 = (Button) layout.findViewById(R.id.dialog_btn_2);
	
				// 設定画面への遷移の場合、2ボタンの表記を変更
				// dialog_btn_1：閉じる or OK
				// dialog_btn_2：設定画面へ
				if (titleId == R.string.title_to_setting || titleId == R.string.title_error_location) {
					btn1.setText(R.string.close);
					btn2.setText(R.string.settings);
					btn2.setVisibility(View.VISIBLE);
				} else {
					btn1.setText(R.string.ok);
					btn2.setVisibility(View.GONE);
				}
	
				// 現在地取得中止
				btn1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Closing also stops location updates and sets FLAG_GET_CURRENT_LOCATION
						// in the base class.
						errorDialog.cancel();
						
						stopRequestUpdateLocation();
						FLAG_GET_CURRENT_LOCATION = true;
						
						// ネットワークエラーの時は、前のアクティビティに戻る
						if (titleId == R.string.title_error_network) {
							// For the network error, the screen finishes after 200 ms and returns
							// to the previous activity.
							mUiHandler.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 200);
						} 
					}
				});
	
				// 設定画面へ遷移
				btn2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						errorDialog.cancel();
						stopRequestUpdateLocation();
						FLAG_GET_CURRENT_LOCATION = true;
						
						// These flags make the next onResume restart the location search and let
						// goToCurrentLocation recentre and search once a fix arrives.
						goToSettingsFlag = true;
						goToMyLocationFlg = true;
	
						// GPS設定画面へ遷移
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
	
				// 外枠と中の違いを出す
				layout.findViewById(R.id.alert_bg).setBackgroundColor(
						(int) 0xffffffff);
	
				// 枠外タッチをCancelにする機能が欲しい場合は、以下をtrueにする
				errorDialog.setCancelable(true);
				errorDialog.show();
			} catch (Exception e) {
			}
		}
	}

	// 店舗検索の終了
	@Override
	public boolean endStoreSearch(String[][] array) {
		// Base-class failure is passed through and no pins are drawn. Each row holds the store id,
		// the name, then latitude and longitude as integer microdegrees. A non-numeric coordinate
		// throws out of the loop, but the DAO still closes.
		boolean success = super.endStoreSearch(array);
		if (!success) {
			return false;
		} else {
			List<Overlay> mapOverlays = mapView.getOverlays();
			StoreOverlay clickedStoreOverlay = createStoreOverlay(R.drawable.pinred);
			StoreOverlay notClickedStoreOverlay = createStoreOverlay(R.drawable.pinpurple);

			boolean bClicked = false;
			boolean bNotClicked = false;

			StoreDao dao = null;
			try {
				dao = new StoreDao(this);
				for (String[] data : array) {
					GeoPoint pt;
					StoreOverlay o;
					// In current-location mode, stores registered in the database are red and the
					// others purple. In store mode, the chosen store is red at storePoint and
					// every other store is purple.
					if (searchStoreByCurrentLocation) {
						if (dao.checkRegisteredStore(data[0])) {// 既登録店舗は赤
							pt = new GeoPoint(Integer.valueOf(data[2]), Integer.valueOf(data[3]));
							o = clickedStoreOverlay;
							bClicked = true;
						} else {// 未登録店舗は紫
							pt = new GeoPoint(Integer.valueOf(data[2]), Integer.valueOf(data[3]));
							o = notClickedStoreOverlay;
							bNotClicked = true;
						}
					} else if (data[0].equals(storeId)) {// 指定店舗は赤
						pt = storePoint;
						o = clickedStoreOverlay;
						bClicked = true;
					} else {// それ以外の店舗は紫
						pt = new GeoPoint(Integer.valueOf(data[2]), Integer.valueOf(data[3]));
						o = notClickedStoreOverlay;
						bNotClicked = true;
					}

					// The name is the item title and the store id its snippet.
					OverlayItem overlay = new OverlayItem(pt, data[1], data[0]);
					o.addPoint(overlay);
				}
			} finally {
				if (dao != null)
					dao.close();
			}
			// An overlay is added only if at least one pin went into it.
			if (bClicked)
				mapOverlays.add(clickedStoreOverlay);
			if (bNotClicked)
				mapOverlays.add(notClickedStoreOverlay);
			mapView.invalidate();

		}
		return true;
	}

	/***********************************************************************************/
	// overid 現在地登録ボタンなど
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClickCurrentLocation(View view) {
		// Ignored in the tutorial; otherwise it opens SearchActivity and closes this screen with
		// the slide animation.
		if (!TutorialHelper.isTutorial()) {
			Intent intent = new Intent();
			intent.setClass(this, SearchActivity.class);
			startActivityForResult(intent, INTENT_SEARCH);
			
			finishWithAnim();
		}
	}
	
	/**
	 * 別Actに飛ぶとき、アニメーションを入れつつ、finishをする
	 */
	private void finishWithAnim() {
		// The transition is overridden right after finish so it applies to this closing screen.
		finish();
		overridePendingTransition(R.anim.move_in_left, R.anim.animation_fadeout);
	}
	
	/**
	 * Runs only on API level 9 or higher. It prepares the API client with the application context
	 * and asks AdModel to fetch the list for pageID with this activity.
	 */
	void getAd(String pageID) {
		if (Build.VERSION.SDK_INT > 8) {
			API.setup(this.getApplicationContext());

			AdModel adModel = new AdModel();
			adModel.fetchList(pageID, FindShopActivity.this);
		}
	}

	/***********************************************************************************/
	// ソースインタフェース・メソッド
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// 店舗検索
		case R.id.search_submit:
	        // An empty keyword shows a dialog and returns without navigating.
	        String keyword = ((EditText)findViewById(R.id.search_keyword)).getText().toString();
	        if (keyword == null || keyword.length() < 1) {
	            
	            // 検索キーワードがありません
	            AlertDialog.Builder dialog  = new AlertDialog.Builder(this);
	            dialog.setMessage(R.string.error_no_keyword);
	            dialog.setPositiveButton(R.string.ok, null);
	            dialog.show();

	            return;
	            
	        } else { 
	            // SharedPreferencesにデータの保存 
	            SharedPreferences pref = getSharedPreferences("store_search",0); 
	            // commit writes synchronously, so the next onResume reads the new keyword.
	            SharedPreferences.Editor editor = pref.edit(); 
	            editor.putString("keyword",keyword); 
	            // 変更を保存 
	            editor.commit();

	        	// The keyword is percent-encoded, so "coffee shop" gives
	        	// "store_search_result.html?k=coffee%20shop".
	        	String productListURL = "store_search_result.html" 
	        								+ "?k=" + Uri.encode(keyword);
				intent  = new Intent();
				intent.setClass(this, StoreSearchActivity.class);
				intent.putExtra("URL", productListURL);
				
				if (TutorialHelper.isTutorial()) {
				    // In the tutorial, submitting the search moves the tutorial to page 4.
				    TutorialHelper.setPage(4);
				}
	        }
	        break;
	        default:
                break;
		}
		
		if (intent != null) {
		    // Outside the tutorial, the top screen is brought forward first, with no animation, so
		    // the results screen opens above it.
		    if (!TutorialHelper.isTutorial()) {
    			startActivity(getTopIntent());
    			overridePendingTransition(0, 0);
		    }
			startActivityForResult(intent, INTENT_NEXT);
			
			finishWithAnim();
		}
	}
	
	/*
	 * トップに飛ぶインテント作成
	 */
	private Intent getTopIntent() {
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainLayoutActivity instead
		// of stacking a new one.
		Intent top = new Intent();
		top.setClass(this, MainLayoutActivity.class);
		top.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//既に履歴があれば、その履歴まで戻す
		return top;
	}
}
