/*
 * Static helpers with no state beyond constants. The side-menu pair works both ways:
 * defaultMenuItemSelected maps a menu id to an activity and the page it loads, and getMenuID maps
 * a page back to its id, so the page names in both must stay in step. The link checks decide, by
 * host and query text, whether a link loads in the app's WebView.
 */
package jp.co.valrovex.android.ranking.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Map;

import jp.co.valrovex.android.ranking.ClimorCouponActivity;
import jp.co.valrovex.android.ranking.FavoriteActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.RankingActivity;
import jp.co.valrovex.android.ranking.RelatedLinkActivity;
import jp.co.valrovex.android.ranking.ReleaseCalendarActivity;
import jp.co.valrovex.android.ranking.SettingActivity;
import jp.co.valrovex.android.ranking.StockSearchActivity;
import jp.co.valrovex.android.ranking.StoreSearchActivity;
import jp.co.valrovex.android.ranking.WebViewActivity;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;

/**
 * Shared helpers: network state, the push API addresses, the side-menu destinations, link rules and
 * date text.
 */
public class Utils {

	private static final String PUSH_API = "http://api.example/api/";
	public static final String API_REGISTER_DEVICE_TOKEN = PUSH_API + "registerDeviceToken";
	public static final String API_UNREGISTER_DEVICE_TOKEN = PUSH_API + "unregisterDeviceToken";
	public static final String API_REGISTER_SHOP = PUSH_API + "registerShop";
	public static final String API_UNREGISTER_SHOP = PUSH_API + "unregisterShop";
	public static final String API_DELETE_CLOSED_SHOP = PUSH_API + "deleteClosedShop";

	public static final String BANNER_URL = "http://www.shop.example/smartphone/ap/banner/banner.png";
	public static final String BANNER_ONCLICK_URL = "http://www.shop.example/smartphone/ap/banner/index.html";

	/** Appended to the links of the e-book store (booklive.jp). */
	public static final String paramBook = "?sc_ext=apsto_book";

	private static final String RELEASE_URL = "http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html";
	private static final String RELATED_URL = "http://www.shop.example/smartphone/ap/search/service.html";

	public static void init(Context context) {
		API.setup(context);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** The launch intent of another app, or null when it is not installed. */
	public static Intent getCallableIntent(PackageManager pm, String appId) {
		return pm.getLaunchIntentForPackage(appId);
	}

	public static Intent getMoveTopIntent(Context context) {
		Intent intent = new Intent(context, MainLayoutActivity.class);
		// CLEAR_TOP removes the activities above an existing MainLayoutActivity in the task; page
		// type 0 goes along as an extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(MainLayoutActivity.EXT_OPEN_PAGE_TYPE, 0);
		return intent;
	}

	public static void defaultMenuItemSelected(int menuId, Activity activity) {
		// The activity's own class is taken as the current screen, so choosing its own item
		// replaces it.
		defaultMenuItemSelected(menuId, activity, activity.getClass(), null);
	}

	/**
	 * Opens the screen of a side-menu item; params are the stock search's query (k, item). The
	 * current screen is replaced when it is already that screen.
	 */
	public static void defaultMenuItemSelected(int menuId, Activity activity, Class<?> current, Map<String, String> params) {
		Class<?> target;
		String url = null;
		// Case labels must be compile-time constants, so this switch needs the R.integer fields to
		// be final, as they are in an app module's R class.
		switch (menuId) {
		case R.integer.menu_ranking:
			target = RankingActivity.class;
			url = "ranking_new.html";
			break;
		case R.integer.menu_release:
			target = ReleaseCalendarActivity.class;
			url = RELEASE_URL;
			break;
		case R.integer.menu_storesearch:
			target = StoreSearchActivity.class;
			url = "store_search.html";
			break;
		case R.integer.menu_stocksearch:
			target = StockSearchActivity.class;
			// Each param is appended percent-encoded, in the map's iteration order; for example
			// {k=dvd} gives search_result.html?k=dvd.
			Uri.Builder query = Uri.parse("search_result.html").buildUpon();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					query.appendQueryParameter(param.getKey(), param.getValue());
				}
			}
			url = query.toString();
			break;
		case R.integer.menu_favorite:
			target = FavoriteActivity.class;
			url = "favorites.html";
			break;
		case R.integer.menu_coupon:
			target = ClimorCouponActivity.class;
			url = "climorcoupon.html";
			break;
		case R.integer.menu_related:
			target = RelatedLinkActivity.class;
			url = RELATED_URL;
			break;
		case R.integer.menu_settings:
			target = SettingActivity.class;
			// Settings carries no page, so the URL extra is put as null.
			break;
		default:
			// An unknown id opens nothing.
			return;
		}
		Intent intent = new Intent(activity, target);
		intent.putExtra("URL", url);
		activity.startActivity(intent);
		// finish comes after startActivity, so the new screen replaces this one instead of
		// stacking on top of it.
		if (target.equals(current)) {
			activity.finish();
		}
	}

	/** The side-menu item of a content page, or 0 when the page is none of them. */
	public static int getMenuID(String url) {
		// The checks run in this order and the first match wins. Most match a prefix, so a query
		// string still matches: favorites.html?id=1 gives menu_favorite. Release pages match by
		// path anywhere in the address, and the related page only by exact equality, so its
		// address with a query added gives 0.
		if (url == null) {
			return 0;
		} else if (url.startsWith("ranking_new.html")) {
			return R.integer.menu_ranking;
		} else if (url.contains("/rels_v6/")) {
			return R.integer.menu_release;
		} else if (url.startsWith("store_search")) {
			return R.integer.menu_storesearch;
		} else if (url.startsWith("search_result.html")) {
			return R.integer.menu_stocksearch;
		} else if (url.startsWith("favorites.html")) {
			return R.integer.menu_favorite;
		} else if (url.startsWith("climorcoupon.html")) {
			return R.integer.menu_coupon;
		} else if (url.equals(RELATED_URL)) {
			return R.integer.menu_related;
		} else if (url.startsWith("setting.html")) {
			return R.integer.menu_settings;
		}
		return 0;
	}

	/** Opens a link in the in-app browser, which routes it (WebViewActivity.handleUrl). */
	public static void openInappBrowers(Context context, String url, boolean isBook) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("isBook", isBook);
		intent.putExtra("BUNDLE_NEED_HANDLE_URL", true);
		context.startActivity(intent);
	}

	public static boolean isDomainBook(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();
		// The leading dot lets only the domain itself or a subdomain match, not a host that merely
		// ends in the same letters. A null URL or one without a host gives false.
		return host != null && (host.equals("booklive.jp") || host.endsWith(".booklive.jp"));
	}

	/**
	 * is Load In WebView
	 * @param url
	 * @return
	 */
	public static boolean isLoadInWebView(String url) {
		// Item pages on three fixed hosts load unless the URL contains "_tap=off". On any other
		// site host, "_tap=on" anywhere loads the page. Failing that, a "/tap_" path loads unless
		// "_tap=off" is present, and everything else gives false. Example: a site-host URL ending
		// "/tap_a?_tap=off" gives false, while one holding "_tap=on" gives true even if "_tap=off"
		// is there too. A null URL throws NullPointerException.
		boolean ret = true;

		if (url.startsWith("http://valrovex.tsite.jp/item/") || url.startsWith("http://stg.valrovex.tsite.jp/item/") || url.startsWith("http://prev.valrovex.tsite.jp/item/")) {
			if(url.contains("_tap=off")) {
				ret = false;
			}

		} else if(isSiteHost(url) && url.contains("_tap=on")) {
			ret = true;

		} else if(isSiteHost(url) && url.contains("/tap_")) {
			if (url.contains("_tap=off")) {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * whether the url is an http(s) url on a tsite.jp or valrovex.co.jp host
	 * @param url
	 * @return
	 */
	private static boolean isSiteHost(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// A relative string or one with another scheme fails here.
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		// Locale.US keeps lowercasing independent of the device language, such as Turkish dotless
		// i. The leading dots mean a bare domain with no subdomain does not match.
		host = host.toLowerCase(Locale.US);
		return host.endsWith(".tsite.jp") || host.endsWith(".valrovex.co.jp");
	}

	/**
	 * "yyyyMMdd..." with a separator after the year, the month and, when three are given, the day:
	 * {"年", "月", "日"} gives "2014年03月15日", {"年", "月"} gives "2014年03月".
	 */
	public static String formatData(String date, String[] separators) {
		StringBuilder sb = new StringBuilder();
		// date needs at least six characters, or eight with three separators, or substring throws
		// StringIndexOutOfBoundsException. separators needs at least two entries, and any after
		// the third are ignored.
		sb.append(date.substring(0, 4)).append(separators[0]);
		sb.append(date.substring(4, 6)).append(separators[1]);
		if (separators.length > 2) {
			sb.append(date.substring(6, 8)).append(separators[2]);
		}
		return sb.toString();
	}

	public static String hankakuNumberToZenkakuNumber(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '0' && c <= '9') {
				// The full-width digits follow '０' in the same order as the ASCII ones, so the
				// offset from '0' maps each digit: "Vol.12" becomes "Vol.１２". Other characters are
				// kept.
				sb.setCharAt(i, (char) (c - '0' + '０'));
			}
		}
		return sb.toString();
	}
}
