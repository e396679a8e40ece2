/*
 * Bridge object whose public methods let page script drive the native screen: navigation, dialogs,
 * overlays, the title bar, location, store data, login, device-token and coupon state. It holds
 * the ContentsBaseActivity it was built with and, optionally, the WebPageView whose WebView
 * receives script callbacks through WebViewHelper.runJavaScript. Calls that touch views are posted
 * to a Handler bound to the thread that built this object. Methods using home() need the activity
 * to be a HomeActivity. Callbacks that use webPageView need the two-argument constructor.
 */
package jp.co.valrovex.android.ranking.jsi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.HomeActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.StockMapActivity;
import jp.co.valrovex.android.ranking.StoreMapActivity;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.WebViewHelper;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.LogUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.WebPageView;

import org.json.JSONException;
import org.json.JSONObject;

public class JsInterface {

	private ContentsBaseActivity activity;
    /**
     * Bound to the looper of the constructing thread, so every post runs there.
     */
    private Handler handler = new Handler();
  	private WebPageView webPageView;

    public JsInterface(Context c, WebPageView webPageView) {
        // The cast throws ClassCastException unless c is a ContentsBaseActivity.
        activity = (ContentsBaseActivity)c;
        this.webPageView = webPageView;
    }

    /** A bridge for a content screen's page, with no home pages around it. */
    public JsInterface(Context c) {
        this(c, null);
    }

    /** The home screen, for the calls about its pages. */
    private HomeActivity home() {
        // Throws ClassCastException when the activity is not a HomeActivity, so every method
        // calling this one needs a home screen.
        return (HomeActivity) activity;
    }

    /*
     * ページ読み込み完了をアクティビティへ通知します
     */
	public void ready() {
		home().callbackPageFinished(1);
	}

    /*
     * 外部ブラウザで起動する
     */
	public void blank(String url) {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(web);
	}

	public float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi divided by DENSITY_DEFAULT (160) gives the scale. For example, 10 dp at 320
		// dpi becomes 20 px.
		return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel. For example, 720 px at 320 dpi becomes 360 dp.
		return px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

    /*
     * バナーのURLを取得する処理を行います
     */
	public String getBannerUrl() {
		return Utils.BANNER_URL;
	}

    /*
     * ログ出力（何もしません）
     */
 	public void log(String str) {
 	}

    public void destroy() {
    	//onDestroyが呼ばれる
    	activity.finish();
    }

    /*
     * バナーのクリック時URLを取得する処理を行います
     */
    public String getBannerOnclickUrl() {
        return Utils.BANNER_ONCLICK_URL;
    }

    /*
     * ディスプレイ幅を取得する処理を行います
     */
	public int getDisplayWidth() {
		// The display width in pixels is converted to dp, and the cast drops the fraction.
		return (int)convertPixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth(), activity);
	}

	public void alert(final String title, final String message) {
		// the bridge calls in on its own thread; the dialog is built on the UI thread
		handler.post(
		    new Runnable() {
		        public void run() {
		            // activity から AlertDialog のインスタンスを生成
		            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setTitle(title);
		            builder.setMessage(message);
		      		builder.setPositiveButton("OK", null);
		      		builder.setCancelable(false);

		            // その AlertDialog を作成
		            AlertDialog alert = builder.create();
		            // そして、表示
		            alert.show();
		        }
		    }
		);
    }


    /*
     * 確認Alertダイアログを表示します
     */
	public void confirm(final String title, String message, final String yes_title, final String no_title) {
        // Only the exact text "<br>" is replaced, so "<BR>" or "<br/>" stay as written in the
        // TextView.
        final String info = message.replaceAll("<br>", "\n");
		// the bridge calls in on its own thread; the dialog is built on the UI thread
		handler.post(new Runnable() {
		@Override
		public void run() {
        View alertView = LayoutInflater.from(activity).inflate(R.layout.alert, null);
        ((TextView)alertView.findViewById(R.id.alert_message)).setText(info);

		// Any exception while building the dialog is swallowed. In that case no dialog is shown
		// and no callback runs.
		try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setTitle(title);
		    builder.setView(alertView);
		    builder.setPositiveButton(yes_title, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
				    // The yes button posts its script call to a new Handler on the current thread.
				    // The page then receives alertCallback(0), while the no button calls
				    // alertCallback(1) directly. Both need webPageView to be set.
				    new Handler().post(new Runnable() {
					    @Override
				        public void run() {
                            WebViewHelper.runJavaScript(webPageView.getWebView(), "app.alertCallback(0);");
					    }
				    });
			    }
            });
			builder.setNegativeButton(no_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
				    WebViewHelper.runJavaScript(webPageView.getWebView(), "app.alertCallback(1);");
			    }
		    });
			builder.create();
			builder.show();
		} catch (Exception e) {

		}
		}
		});
	}

    /*
     * ローディングオーバーレイの表示をする処理を行います
     */
    public void openLoadingOverlay(boolean hasBackBtn) {
		home().openLoadingOverlay(hasBackBtn);
	}

    /*
     * ローディングオーバーレイの非表示をする処理を行います
     */
	public void closeLoadingOverlay() {
		home().closeLoadingOverlay();
	}

    /*
     * お気に入り追加機能のON/OFF処理を行います
     */
	public void setAddFavBtnEnable(boolean enable) {
		activity.addFavBtnEnable = enable;
	}

    /*
     * マップ画面を起動する処理を行います
     * 地図でさがす（在庫）         func:areastock     parm:cd
     * 地図でさがす（近くの店舗）   func:storemap      parm:cd
     */
	public void startMap(String func, String parm) {
		// An unknown func returns without starting anything. Each map screen gets its parameter
		// under a different extra key.
		Intent intent = null;
		if ("areastock".equals(func)) {

			intent = new Intent(activity, StockMapActivity.class);
			intent.putExtra("PRODUCT_KEY", parm);

		} else if ("storemap".equals(func)) {

			intent = new Intent(activity, StoreMapActivity.class);
			intent.putExtra("STORE_ID", parm);

		} else {
			return;
		}
		//起動元判別用
		intent.putExtra("CLASSNAME", ContentsBaseActivity.class.getName());
		activity.startActivity(intent);
	}

    /*
     * 渡されたURLへ遷移する処理を行います
     * 引数にurlを渡した場合：home().loadUrlCenter(url)を呼び、centerWebviewのURLを遷移させる
     * 引数に、"app::safari::" + url を渡した場合：外部ブラウザでurlを開く
     */
	public void goToUrl(String url) {
		if (url != null) {
			// Every occurrence of the prefix is removed, so "app::safari::" followed by a url
			// opens that url in an external browser. Any other url loads in the center page.
			if (url.startsWith("app::safari::") == true) {
				url = url.replaceAll("app::safari::", "");
				Uri uri = Uri.parse(url);
				Intent browse = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(browse);
			} else {
				home().loadUrlCenter(url);
			}
		}
	}

    /*
     * WebView Reload処理を行います
     */
    public void reload(final String viewId) {

    	// A null id becomes "" and reloads this bridge's own page. Ids are matched
    	// case-insensitively, so "Left" counts as "left".
    	final String str = viewId == null ? "" : viewId.toLowerCase();

    	handler.post(new Runnable() {
    		public void run() {
    			if (str.equals("left")) home().getLeftWebPageView().getWebView().reload();
    			else if (str.equals("center")) home().getCenterWebPageView().getWebView().reload();
    			else if (str.equals("right")) home().getRightWebPageView().getWebView().reload();
    			else if (str.equals("overlay")) home().getWebViewOverlay().reload();
    			else webPageView.getWebView().reload();
    		}
    	});
    }


    public void openOverlay(final String jsonString) {
    	handler.post(new Runnable() {
    		@Override
			public void run() {
    			try {
    				JSONObject jsonObject = new JSONObject(jsonString);
    				//パラメータのキー文字列を取得する
    				Iterator<String> iterator = jsonObject.keys();
    				JSONObject jo = jsonObject;
    				//キーの数だけ繰り返す
    				while (iterator.hasNext()) {
    					if (jo.has("url")) {
    						home().getWebViewOverlay().loadUrl("file:///android_asset/"+jo.getString("url"));
    					}
    					iterator.next();
    				}
    			} catch (JSONException e) {
    				LogUtils.s("JSONデータの解析に失敗。");
    				e.printStackTrace();
    			} finally {
					// The overlay is shown and focused even when the JSON fails to parse.
					home().getWebViewOverlay().setVisibility(View.VISIBLE);
					home().getWebViewOverlay().requestFocus(View.FOCUS_DOWN);
    			}
			}
    	});
    }

    public void closeOverlay(final String jsonString) {
    	handler.post(new Runnable() {
    		@Override
			public void run() {
    			try {
    				JSONObject jsonObject = new JSONObject(jsonString);
    				//パラメータのキー文字列を取得する
    				Iterator<String> iterator = jsonObject.keys();
    				JSONObject jo = jsonObject;
    				//キーの数だけ繰り返す
    				while (iterator.hasNext()) {
    					if (jo.has("url")) {
    						// The url goes to the center page once for each key in the object. The
    						// overlay is then hidden, whether or not parsing succeeded.
    						home().loadUrlCenter(jo.getString("url"));
    					}
    					iterator.next();
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			} finally {
    				home().getWebViewOverlay().setVisibility(View.INVISIBLE);
    			}
			}
    	});
    }

    public void setWebViewOverlayVisible(final boolean isShow) {
    	handler.post(new Runnable() {
    		@Override
			public void run() {
    			home().getWebViewOverlay().setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
			}
    	});
    }

    public void setWebViewOverlayUrl(final String url) {
    	handler.post(new Runnable() {
    		@Override
			public void run() {
    			home().getWebViewOverlay().loadUrl("file:///android_asset/"+url);
			}
    	});
    }

    public void setTitlebar(final String jsonString) {

    	handler.post(new Runnable() {
    		@Override
			public void run() {

    			try {
    				JSONObject jsonObject = new JSONObject(jsonString);

    				//パラメータのキー文字列を取得する
    				Iterator<String> iterator = jsonObject.keys();
    				JSONObject jo = jsonObject;
    				//キーの数だけ繰り返す
    				while (iterator.hasNext()) {
    					// Every pass applies all of the keys that are present, so repeating it
    					// leaves the same state. A non-boolean value makes getBoolean throw, which
    					// stops the remaining settings.
    					if (jo.has("showTitle")) {
    						webPageView.setTitlebarVisible(jo.getBoolean("showTitle"));
    					}
    					if (jo.has("title")) {
    						String title = jo.getString("title");
    						// An empty title shows the logo image instead of text.
    						if (title != null && !title.equals("")) {
    							webPageView.setTitleText(title);
    						} else {
    							webPageView.setTitleImage(R.drawable.tsc_config_tsutayalogo);
    						}
    					}
    					if (jo.has("showPrev")){
    						webPageView.setTitlebarPrevIconVisible(jo.getBoolean("showPrev"));

						}
						if (jo.has("showMagnifer")) {
							webPageView.setTitlebarSearchIconVisible(jo.getBoolean("showMagnifer"));
						}

    					iterator.next();
    				}

    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
			}
    	});
    }


	public void pageToLeft() {
	    home().pageToLeft();
	}

	public void pageToRight() {
	    home().pageToRight();
	}

    public void pageToHome() {
	    home().pageToHome();
	}

    /*
     * 位置情報を取得します
     */
    public void getGeoLocation(final String callback) {

    	String val = "";
    	Location location = home().getLocationHelper().getLocation();
    	String provider = home().getLocationHelper().getProvider();
    	if (location != null) {
    		// Builds an object literal with unquoted keys and passes it as a single-quoted string.
    		// For example, the callback "cb" runs
    		// cb('{provider:"network",latitude:"35.6",longitude:"139.7"}'). A null provider
    		// appears as the text null.
    		val = "{provider:\"" + provider + "\",latitude:\"" + location.getLatitude() + "\",longitude:\"" + location.getLongitude() + "\"}";
    	} else {
    		val = "{provider:\"" + provider + "\",latitude:\"null\",longitude:\"null\"}";
    	}
    	LogUtils.d("TTT JSI getGeoLocation val = " + val);
		WebViewHelper.runJavaScript(webPageView.getWebView(), callback + "('" + val + "');");
    }

    /*
     * お気に入り登録店舗情報を更新します
     */
    public void updateRegisteredStore(final String storeId, final String storeName, final int isDelete) {
    	// The database update runs on the UI thread. A SQLException is swallowed, and the DAO is
    	// always closed once it has been created.
    	activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			StoreDao mDao = null;
    			try {
    				mDao = new StoreDao(activity);
    				mDao.updateRegisteredStore(storeId, storeName, isDelete);
    			} catch (SQLException e) {
    			} finally {
    				if (mDao != null) {
    					mDao.close();
    				}
    			}
    		}
    	});
    }

    // VALROVEX ONEのAppStoreID削除
    public void DeleteStoreID() {
    	if(activity.AppStoreID != null) {
	    	// Splitting on the double quote with limit -1 keeps empty pieces. Only pieces of
	    	// length 4 at indexes where i mod 8 equals 3 are unregistered; for example, i=11 gives
	    	// 11/8*8+3 = 11.
	    	String[] SID = activity.AppStoreID.split("\"", -1);
	    	for(int i = 0; i < SID.length; i++) {
	    		if((SID[i].length() == 4) && (i == i/8*8+3)) {
	    			activity.unregisterShop(SID[i]);
	    		}
	    	}
    	}
    }

    // VALROVEX ONEのAppStoreID新規登録
    public void AppStoreIDSet(String returnValue) {
		// The raw value is kept for DeleteStoreID to split later.
		activity.AppStoreID = returnValue;
    }

    // MTMチェックフラグを解除する
    public void MTMChkDel() {
    	activity.MTMchkflag = 0;
    }

    // クーポン数の取得
    public void getCouponCount(String returnValue) {
        // Null or blank input does nothing. A non-numeric value counts as 0 and is still
        // broadcast, while a negative number is skipped. For example, "5" stores 5 and sends
        // NEWARRIVALS "5" as a sticky broadcast, so later receivers still get the last count.
        if(returnValue != null && !"".equals(returnValue.trim())) {
			// カウント取得
			int myCalendarCount = 0;
			try {
				myCalendarCount = Integer.parseInt(returnValue);
			} catch (NumberFormatException e) {
				// 取得できない場合は「0」と判断
			}
			// 件数をブロードキャストで通知
			if(myCalendarCount >= 0) {
				activity.setClimorCouponCount(myCalendarCount);
				Intent intent = new Intent("jp.co.valrovex.android.ranking.ACTION_COUPON");
				intent.putExtra("NEWARRIVALS", Integer.toString(myCalendarCount));
                activity.sendStickyBroadcast(intent);
			}
		}
    }

    /*
     * 画面遷移上のクッキーをクリア。その他のクッキーは保持。
     */
    public void clearClimorCookies() {
    	activity.clearClimorCookies();
    }

    /*
     * 全クッキーをクリアします
     */
    public void clearAllCookies() {
    	activity.clearCookies();
    }

    /*
     * ログイン状態の変更 0:未ログイン　1:ログイン中
     */
    public void changeLoginStatus(String status) {
    	try {
			// Any value other than 1 means logged out. A value that does not parse leaves the
			// status unchanged.
			int stat = Integer.valueOf(status);
			LoginStatusHelper.setUserLoginStatus(stat);
		} catch (Exception e) {

		}
    }

    /*
	 * ユーザのログイン状況取得
	 */
    public String getUserLoginStatus() {
    	// Returned to the page as the string "0" or "1".
    	return Integer.toString(LoginStatusHelper.getUserLoginStatus());
    }

    /*
     * お気に入りMYTSUTAYA登録状況
     */
    public void changeAppMyfcMergeStatus(String status) {
    	try {
			int stat = Integer.valueOf(status);
			// Folded to 0 or 1 and saved to preferences. A value that does not parse is ignored.
			LoginStatusHelper.setAppMyfcMergeStatus(activity, stat);
		} catch (Exception e) {

		}
    }

    /*
     *  お気に入りMytsutayaのマージ状態の取得
     */
	public String getAppMyfcMergeStatus() {
    	// Read from preferences on every call, so the value survives a restart.
    	return Integer.toString(LoginStatusHelper.getAppMyfcMergeStatus(activity));
	}

    /*
     * 表示情報を取得します
     */
	public int getDispInfo(int wh)
	{
		return activity.getDisplayInfo(wh);
	}

    /*
     * 現在のURLを取得します（カレントURL）
     */
    public String getRealUrl()
    {
    	return activity.getRequestURL();
    }

    /*
     * 現在のURLをセットします（カレントURL）
     */
    public void setRealUrl(String rurl)
    {
    	activity.setRequestURL(rurl);
    }

    /*
     *  設定画面への遷移フラグを取得します
     */
    public boolean isRedirectSettingPage() {
    	return activity.redirectSettingPage;
    }

    /*
     * 設定画面への遷移フラグを設定します
     */
	public void setRedirectSettingPage(boolean isRedirect) {
		if(isRedirect) {
			activity.redirectSettingPage = true;
		} else {
			activity.redirectSettingPage = false;
		}
	}

	public void goToStoreMenu() {
		//店舗検索を開き直す
		Utils.defaultMenuItemSelected(R.integer.menu_storesearch, activity);
	}

	//SDKバージョンが5〜7の場合にtrueを返す
	public boolean isNeedModifyCanvas() {
		int ver = Build.VERSION.SDK_INT;
		// True only for API levels 5, 6 and 7.
		if (ver == 5 || ver == 6 || ver == 7) {
			return true;
			} else {
			return false;
		}
	}


	// アプリトップのクーポン画面がひらかれたことを通知
    public void couponScreenShown(String words) {
		activity.couponScreenShown(words);
	}

    // デバイストークンの登録
    public void registerDeviceToken() {
	    activity.registerDeviceToken();
	}

	/**
	 * The logout page is done: the screen that loaded it, when it waits for that, is told on the UI
	 * thread.
	 */
	public void onLogout() {
		// Nothing happens when the activity does not implement OnLogoutListener.
		if (activity instanceof ContentsBaseActivity.OnLogoutListener) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((ContentsBaseActivity.OnLogoutListener) activity).onLogout();
				}
			});
		}
	}

	//除籍処理
	public void doLogOut(String UUID) {
		activity.doLogOut(UUID);
	}

    // 暗号化済みデバイストークンを取得します
    public String getEncodedDeviceToken() {
	    // GCMHandler broadcasts the token again while this stored value is empty.
	    return CouponUtils.getPreferenceData(activity, "encoded_device_token");
	}

    // デバイストークンの登録が終了しているか確認
	public boolean isRegisteredDeviceToken() {
	    return activity.registeredDeviceTokenFlag;
	}

    // トップクーポン画面の設定値を保存します。
	public void setCouponSetting(boolean isOn) {
		CouponUtils.putCouponSetting(activity, isOn);
	}

    // トップクーポン画面の設定値を取得します。
	public boolean getCouponSetting() {
		return CouponUtils.getCouponSetting(activity);
	}
}
