package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.List;

import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDataManager;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.Utils;

public class AppRootActivity extends Activity {
	private SharedPreferences preference;
	/**
	 * Extra key that the target activities read their page or web address from;
	 * BeaconAlertDialogActivity uses the same "URL" key.
	 */
	private static final String URL = "URL";
	private static final String VERSION_CODE = "VersionCode";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アプリが立ち上がっているかの判定
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {

			// 起動時のインテントフィルターを取得
			String action = getIntent().getAction();
			if (Intent.ACTION_VIEW.equals(action)) {

				Uri uri = getIntent().getData();
				String urlType = uri.toString();

				if (urlType.equals("tsutayaapp://top/") || urlType.equals("tsutayaapp://run/")) {
					// This early return skips the database move below, so only the store data
					// refresh runs on this path.
					StoreDataManager storeDataManager = new StoreDataManager(this);
					storeDataManager.execute();
					finish();
					return;
				}
			}
		}

		// 待受けているインテントを取得
		Bundle extras = getIntent().getExtras();
		// Stays 0 when there are no extras; getInt also returns 0 when the "COUPON" key is absent,
		// so only an explicit 1 selects the coupon screen.
		int couponNumber = 0;
		if (extras != null) {
			couponNumber = extras.getInt("COUPON");
		}

		// メインレイアウト部に移行（ＴＯＰ用）
		Intent intent;
		// A base screen is always started before the deep link is looked at, so any link screen
		// opens on top of the main or coupon screen.
		if (couponNumber == 1) {
			intent = new Intent(this, ClimorCouponActivity.class);
			intent.putExtra(URL, "climorcoupon.html");
		} else {
			intent = new Intent(getApplication(), MainLayoutActivity.class);
		}
		// REORDER_TO_FRONT moves an existing instance of the target to the top of the stack
		// instead of creating a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// The variable was reused for the new screen, so the launch intent is read again before
		// its action and URI are examined.
		intent = getIntent();

		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// 特定のURIの場合は開く
			String urls = uri.toString();

			// With couponNumber 1 the coupon screen is started a second time here, on top of the
			// one opened above.
			if (couponNumber == 1) {
				intent = new Intent(this, ClimorCouponActivity.class);
				intent.putExtra(URL, "climorcoupon.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://top/") || urls.equals("tsutayaapp://run/")
					|| urls.equals("tsutayaapp://store_search/")) {

				// メインレイアウト部に移行（ＴＯＰ用）
			} else {
				intent = new Intent(getApplication(), MainLayoutActivity.class);
			}

			// メインレイアウト部に移行
			if (urls.equals("tsutayaapp://top/") || urls.equals("tsutayaapp://run/")) { // TOP画面
				intent = new Intent(getApplication(), MainLayoutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (urls.equals("tsutayaapp://store_search/")) {

				// 店舗検索画面
				intent = new Intent(getApplication(), MainLayoutActivity.class);
				// CLEAR_TOP finishes any activities above an existing main screen; OPEN_PAGE_TYPE
				// 2 picks the store search page, while 1 is sent for settings and 0 for top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_PAGE_TYPE", 2);
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://run/")) {
				// TOP画面

			} else if (urls.equals("tsutayaapp://rels_top/")) { // リリースカレンダーTOP画面
				// レンタルDVD・ブルーレイにDVDを設定
				intent = new Intent(getApplication(), ReleaseCalendarActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");
				startActivity(intent);
			} else if (urls.equals("tsutayaapp://rels_dvd/")) { // リリースカレンダーDVD画面
																// レンタルDVD・ブルーレイにDVDを設定
				intent = new Intent(getApplication(), ReleaseCalendarActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");
				startActivity(intent);
			} else if (urls.equals("tsutayaapp://rels_cd/")) { // リリースカレンダーCD画面
				// レンタルCDにCDを設定
				intent = new Intent(getApplication(), ReleaseCalendarActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/cd_rental.html");
				startActivity(intent);
			} else if (urls.equals("tsutayaapp://rels_game/")) { // リリースカレンダーゲーム画面
				intent = new Intent(getApplication(), ReleaseCalendarActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/game_sell.html");
				startActivity(intent);
			} else if (urls.equals("tsutayaapp://rels_comic/")) { // リリースカレンダーコミック画面
				intent = new Intent(getApplication(), ReleaseCalendarActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/comic_rental.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://ranking/")) { // ランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://coupon/")) { // クーポン画面
				intent = new Intent(getApplication(), ClimorCouponActivity.class);
				intent.putExtra(URL, "climorcoupon.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://special/")) { // スペシャル画面
				intent = new Intent(getApplication(), SpecialActivity.class);
				intent.putExtra(URL, "http://www.shop.example/movie/ms/t-hr/iphone/index_for_app_ranking.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://favorite/")) { // お気に入り画面
				intent = new Intent(getApplication(), FavoriteActivity.class);
				intent.putExtra(URL, "favorites.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://history/")) { // 履歴画面
				intent = new Intent(getApplication(), ValrovexLogActivity.class);
				intent.putExtra(URL, "tsutayalogapp.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://ar/")) { // AR画面
				intent = new Intent(getApplication(), CameraActivity.class);
				// NEW_TASK starts the camera screen in a new task rather than on this activity's
				// stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(URL, "valrovex_ar");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://service/")) { // サービス画面
				intent = new Intent(getApplication(), RelatedLinkActivity.class);
				intent.putExtra(URL, "http://www.shop.example/smartphone/ap/search/service.html");
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://setting/")) { // 設定画面
				intent = new Intent(getApplication(), MainLayoutActivity.class);
				intent.putExtra("OPEN_PAGE_TYPE", 1);
				startActivity(intent);

			} else if (urls.equals("tsutayaapp://fb/")) { // Facebookを開く
				// The address comes from the string resource and goes to whichever installed app
				// handles ACTION_VIEW for it, hence NEW_TASK.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_facebook)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (urls.startsWith("tsutayaapp://product/")) { // タイトルIDから商品画面
				String[] splitedURli = urls.split("/");
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "product_detail.html?productKey=" + (splitedURli.length > 3 ? splitedURli[3] : ""));
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_dvdrental/")) { // リリースカレンダレンタルDVD画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_cdrental/")) { // リリースカレンダレンタルCD画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/cd_rental.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_comicrental/")) { // リリースカレンダレンタルコミック画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/comic_rental.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_dvdsell/")) { // リリースカレンダ販売DVD画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_sell.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_cdsell/")) { // リリースカレンダ販売CD画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/cd_sell.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_booksell/")) { // リリースカレンダ販売本画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/book_sell.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rels_gamesell/")) { // リリースカレンダ販売ゲーム画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://s.shop.example/smartphone/ap/search/rels_v6/game_sell.html");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_dvdrental/")) { // レンタルDVDランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D045");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_cdrental_albam/")) { // アルバムCDレンタルランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D001");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_comicrental/")) { // レンタルコミックランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D055");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_dvdsell/")) { // 販売DVDランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D050");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_cdsell_albam/")) { // 販売アルバムCDランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D032");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_booksell/")) { // 販売書籍ランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D060");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_gamesell/")) { // 販売ゲームランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=W090");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://rank/")) { // サイトランキング画面
				intent = new Intent(getApplication(), ContentsBaseActivity.class);
				intent.putExtra(URL, "http://portal.example/site_rank/");
				startActivity(intent);
			} else if (urls.startsWith("tsutayaapp://webcatalog")) { // WEBマガジン画面
				intent = new Intent(getApplication(), WebMagazineListActivity.class);
				startActivity(intent);
			} else if (urls.startsWith("tsutayaapp://appinfo")) { // アプリ情報画面
				intent = new Intent(getApplication(), InformationActivity.class);
				startActivity(intent);
			} else if (urls.startsWith("tsutayaapp://used_purchase")) { // 中古買取画面（登録店舗をパラメータに付与）
				// Builds the used-purchase address from the stores saved in StoreDao; the DAO is
				// closed in the finally block whether or not starting the screen succeeds.
				StoreDao selecteDao = null;
				try {
					selecteDao = new StoreDao(this);
					List<StoreDto> registeredStores = selecteDao.getRegisteredStores();
					StringBuilder url = new StringBuilder("http://s.shop.example/smartphone/ap/search/recycle_top.html");
					// The query is added only when at least one store is saved; with none the
					// plain recycle_top.html address is sent.
					if (registeredStores != null && registeredStores.size() > 0) {
						url.append("?");
						StringBuilder storeId = new StringBuilder("storeId=");
						StringBuilder storeName = new StringBuilder("storeName=");
						for (StoreDto shop : registeredStores) {
							storeId.append(shop.storeId).append(",");
							storeName.append(shop.storeName).append(",");
						}
						// Each loop pass leaves a trailing comma, so one character is removed from
						// each list; the size check above guarantees there is one to remove.
						// Stores 1/"A" and 2/"B" give "?storeId=1,2&storeName=A,B".
						storeId.deleteCharAt(storeId.length() - 1);
						storeName.deleteCharAt(storeName.length() - 1);
						url.append(storeId.toString()).append("&").append(storeName.toString());
					}
					intent = new Intent(this, ContentsBaseActivity.class);
					intent.putExtra(URL, url.toString());
					startActivity(intent);
				} finally {
					selecteDao.close();
				}
			} else if (urls.startsWith("tsutayaapp://ranking_cdrental_single/")) { // シングルCDレンタルランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D002");
				startActivity(intent);

			} else if (urls.startsWith("tsutayaapp://ranking_cdsell_single/")) { // 販売シングルCDランキング画面
				intent = new Intent(getApplication(), RankingActivity.class);
				intent.putExtra(URL, "ranking_new.html?rankingConcentrationCd=D033");
				startActivity(intent);

			} else if (uri.toString().startsWith("tsutayaapp://top")) { // top
				jumpToTop();
			} else if (uri.toString().startsWith("tsutayaapp://store_detail/")) { // 店舗の詳細画面
				gotoStoreDetails(uri);
			} else {
				String[] splitedURl = urls.split("\\?");

				if (splitedURl[0].equals("tsutayaapp://store_search_result/")) { // 在庫検索結果画面

					intent = new Intent(getApplication(), StockSearchActivity.class);
					intent.putExtra(URL, "store_search_result.html?" + (splitedURl.length > 1 ? splitedURl[1] : ""));
					startActivity(intent);

				} else if (splitedURl[0].equals("tsutayaapp://search_result/")) { // 検索結果画面
					intent = new Intent(getApplication(), StockSearchActivity.class);
					intent.putExtra(URL, "search_result.html?" + (splitedURl.length > 1 ? splitedURl[1] : ""));
					startActivity(intent);

				} else if (splitedURl[0].startsWith("tsutayaapp://store_detail/")) { // 店舗の詳細画面
					intent = new Intent(getApplication(), StoreSearchActivity.class);
					String[] splitedURli = urls.split("/");
					// Uses the same "/" split as product links, so the store id is the fourth
					// part.
					intent.putExtra(URL, "store_detail.html?storeId=" + splitedURli[3]);
					startActivity(intent);

				} else if (splitedURl[0].equals("tsutayaapp://login/")) { // ログイン画面
					intent = new Intent(getApplication(), LoginActivity.class);
					intent.putExtra(URL, "https://www.shop.example/smartphone/ap/search/cp_login/login.html");
					startActivity(intent);

				} else if (splitedURl[0].equals("tsutayaapp://storemap/")) {
					intent = new Intent(getApplication(), StoreMapActivity.class);
					// The store map gets an empty store id and the StoreSearchActivity class name
					// as its CLASSNAME extra.
					intent.putExtra("STORE_ID", "");
					intent.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
					startActivity(intent);

				}
			}
		}

		// DB移動
		try {
			// Moves the "dbchache" file from the cache folder to the database folder once. It runs
			// only when the old file exists and the new one does not, so an existing database is
			// never replaced; the renameTo result is not checked.
			File oldFile = new File(getCacheDir(), "dbchache");
			File newFile = getDatabasePath("dbchache");
			if (oldFile.exists() && !newFile.exists()) {
				oldFile.renameTo(newFile);
			}
		} catch (Exception e) {
			// Any failure is only logged, so the store data refresh and finish still run.
			Log.w("AppRootActivity", e);
		}
		// Every full path ends here, so this activity only dispatches and never stays on screen.
		StoreDataManager storeDataManager = new StoreDataManager(this);
		storeDataManager.execute();
		finish();
	}

	/**
	 * The base intent comes from Utils.getMoveTopIntent; OPEN_PAGE_TYPE 0 is the value this class
	 * sends for the top page.
	 */
	private void jumpToTop() {
		// TOP画面を開く
		Intent intent = Utils.getMoveTopIntent(this);
		intent.putExtra("OPEN_PAGE_TYPE", 0);
		startActivity(intent);
	}

	private void gotoStoreDetails(Uri uri) {
		Log.v("", "-------------  123456 gotoStoreDetails ");

		List<String> paths = uri.getPathSegments();
		if (paths != null && paths.size() > 0) {
			String storeId = paths.get(0);
			Log.v("", "123456 storeId " + storeId);

			Intent intent = new Intent(this, ContentsBaseActivity.class);
			String url = "store_detail.html?storeId=" + storeId;
			intent.putExtra(URL, url);
			startActivity(intent);
		}
	}
}
