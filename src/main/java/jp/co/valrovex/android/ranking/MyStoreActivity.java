/*
 * Runs the "my store" screen, which holds the registered store list, a hidden asset web page, a
 * keyword search box and buttons for coupons, selling and the other tabs. onCreate builds the
 * layout unless the tutorial is running while offline, and onResume and onDestroy check for that
 * case through the container field or null views. The web page calls back through JsInterface to
 * read and update registered stores in StoreDao and to start deleteClosedShops. That method asks
 * the server on a background task through requestAPI, then sends the closed store IDs back into
 * the page and the database. TutorialHelper's tutorial flag blocks most navigation, the back key
 * and the edge swipe, and most ways out close this activity through finishWithAnim.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.api.model.AdModel;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.StoreList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the coupon, sell and search views wired in onCreate, and
 * receives the ad list callbacks started by getAd.
 */
public class MyStoreActivity extends Activity implements View.OnClickListener, AdModel.AdModelCallbacks {

    /**
     * Motion modes are set on ACTION_DOWN from the screen edge that was touched; 0 means the touch
     * began away from both edges.
     */
    private static final int MOTION_MODE_RIGHT = 1;
    private static final int MOTION_MODE_LEFT = 2;
    /**
     * Prefix that makes loadUrl read a page from the app's assets folder, so store_search.html
     * resolves to an asset file.
     */
    protected static final String FILE_SCHEME = "file:///android_asset/";
    /**
     * スワイプで画面遷移したかどうかのフラグ
     */
    private boolean keepTouching;

    /**
     * モーション開始時のX座標
     */
    private float startX = -1.0f;
    /**
     * モーション開始時のY座標
     */
    private float startY = -1.0f;
    /**
     * モーションのモード(認識するイベントの種別)
     */
    private int motion_mode = 0;
    /**
     * タッチを認識する領域
     */
    private static float TOUCH_AREA;
    /**
     * モーションで移動する距離
     */
    private static float MOTION_MOVE;

    /**
     * 商品検索への遷移
     */
    private static final int INTENT_SEARCH = 1;
    /**
     * 次画面への遷移
     */
    private static final int INTENT_NEXT = 2;

    private boolean balloonClicked;
    /**
     * Set to the last ID list the page passed to deleteClosedShops; being static, it lives beyond
     * this instance and other classes can read it.
     */
    public static String myStoreIdList = "";
    /**
     * Reset to an empty string at each deleteClosedShops call, written on the background thread
     * and read in onPostExecute; after stripping, a server value of ["12","34"] becomes 12,34.
     */
    public static String myClosedStoreIdList = "";

    /**
     * Sent as the "key" query parameter of the closed-shop request.
     */
    private final String API_KEY = "YOUR_API_KEY";
    /**
     * requestAPI adds keys listed here to the query exactly as given; every other key is
     * percent-encoded by Uri.Builder.
     */
    private final String[] doNotEncodeParameterList = {"devicetoken"};// デバイストークンはここでエンコードしない

    /**
     * Stays null until onCreate takes its layout branch, so null marks the offline tutorial case
     * and onResume returns early on it.
     */
    private RelativeLayout container;
    /**
     * Web page that is loaded but never shown; deleteClosedShops calls its updateStoreList script.
     */
    protected WebView tabContents;
    /**
     * Background image decoded once in onCreate and recycled in onDestroy once the ImageView no
     * longer holds it.
     */
    private Bitmap bgBitmap;
    private int called;
    private StoreList mStoreList;

    /**
     * CLEAR_TOP makes an existing main screen in the task come to the front with the activities
     * above it removed, instead of a new copy being stacked.
     */
    private Intent getTopIntent() {
        Intent intent = new Intent();
        intent.setClass(this, MainLayoutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Reports the screen view first, then either shows the offline tutorial dialog or builds the
     * whole screen; the two branches never both run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GA
        GAUtils.postGA(this, "store_top");

        // AA
        AAUtils.sendAATag("マイストアTOP","マイストア");

        // チュートリアル中にオフラインの時
        if (TutorialHelper.isTutorial() && !Utils.isConnected(this)) {
            // The dialog cannot be dismissed by back or outside taps, so OK is the only way out,
            // and it returns to the main screen. No content view is set on this path.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_internet_offline);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MyStoreActivity.this, MainLayoutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            builder.show();
        } else {
            // Keeps the soft keyboard hidden when the screen opens, even though the layout has a
            // search field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            setContentView(R.layout.fragment_right_menu);
            // マイストア表示用
            mStoreList = new StoreList(this, (LinearLayout) findViewById(R.id.store_container));
            mStoreList.init();

            // 初回画面表示時
            if (container == null) {
                container = (RelativeLayout) findViewById(R.id.container);
                findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
                findViewById(R.id.actionbar_title_image).setVisibility(View.GONE);

                findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.menu_mystore);
                // RGB_565 uses 2 bytes per pixel instead of 4, so a 720x1280 background takes
                // about 1.8 MB instead of 3.7 MB. The purgeable options let older platforms drop
                // the pixel data under memory pressure.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inScreenDensity = DisplayMetrics.DENSITY_LOW;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tap30_bg, options);
                ImageView bgView = (ImageView) findViewById(R.id.background_img);
                bgView.setImageBitmap(bgBitmap);

                tabContents = (WebView) findViewById(R.id.tabContents);
                // A background color of 0 is fully transparent, so the page does not cover the
                // background image.
                tabContents.setBackgroundColor(0);
                WebSettings setting = tabContents.getSettings();

                // JavaScript is needed for the page scripts and the "android" bridge. DOM storage
                // and the database path under "dbchache" give the page its web storage.
                setting.setAllowFileAccess(true);
                setting.setBlockNetworkImage(false);
                setting.setJavaScriptCanOpenWindowsAutomatically(true);
                setting.setJavaScriptEnabled(true);
                setting.setSupportZoom(false);
                setting.setGeolocationEnabled(true);
                setting.setAppCacheEnabled(true);
                setting.setCacheMode(WebSettings.LOAD_DEFAULT);
                setting.setDomStorageEnabled(true);
                File dbHomeDir = getDatabasePath("dbchache");
                String dburl =dbHomeDir.toString();
                setting.setDatabasePath(dburl);

                // The page's scripts reach the bridge as window.android, for example
                // window.android.getAddedStores().
                JsInterface JsInterface = new JsInterface(this);
                tabContents.addJavascriptInterface(JsInterface, "android");
                // The page loads while the view is kept GONE, so it takes no layout space but
                // remains the target of the script call in deleteClosedShops.
                tabContents.loadUrl(FILE_SCHEME + "store_search.html");
                findViewById(R.id.tabContents).setVisibility(View.GONE);

                // Both values are in pixels for this device. They are static, so all instances
                // share them and they keep the values from the last load.
                MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
                TOUCH_AREA = getResources().getDimension(R.dimen.touch_area);

                // All three views go to onClick, which tells them apart by view ID.
                findViewById(R.id.coupon_wrapper).setOnClickListener(this);
                findViewById(R.id.sell_wrapper).setOnClickListener(this);
                findViewById(R.id.search_submit).setOnClickListener(this);
            }

            // チュートリアル中でなければ広告を取得
            if (!TutorialHelper.isTutorial()) {
                // Outside the tutorial the ad is fetched here; during the tutorial the close
                // button set up in onResume fetches it instead.
                getAd("tap30");
            }

            // 広告初回表示確認用
            SharedPreferences pref_ad = getSharedPreferences("tapAdInit", MODE_PRIVATE);
            // Sets slideViewFlg to 1 each time the screen is built; commit writes the value at
            // once, on this thread.
            SharedPreferences.Editor editor = pref_ad.edit();
            editor.putInt("slideViewFlg", 1);
            editor.commit();

            configShortcut();

            SharedPreferences prefs = getSharedPreferences("TOP", Context.MODE_PRIVATE);
            // A value of 1 shows the new-coupon badge; the coupon click in onClick resets it to 0
            // and hides the badge.
            int isDisplayedCoupon = prefs.getInt("IS_DISPLAYED_COUPON",0);

            if(isDisplayedCoupon == 1){
                findViewById(R.id.numOfCoupon).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs only on API level 9 and above. The result comes back on this activity through
     * onFetchAdListSuccess or onFetchAdListFailure, with the page ID passed back.
     */
    void getAd(String pageId)
    {
        if (Build.VERSION.SDK_INT > 8) {
            API.setup(getApplicationContext());
            AdModel model = new AdModel();
            model.fetchList(pageId, this);
        }
    }

    @Override
    public void onFetchAdListSuccess(ArrayList<Ad> adList, String pageId) {
        // Opens AdActivity only when tutorial_shown is true and the list has at least one ad. The
        // list travels as a parcelable extra, together with the page ID.
        SharedPreferences prefs = getSharedPreferences("tutorial_init", Context.MODE_PRIVATE);
        boolean tuto_init = prefs.getBoolean("tutorial_shown", false);

        if (tuto_init && adList != null && !adList.isEmpty())
        {
            Intent intent = new Intent(this, AdActivity.class);
            intent.putParcelableArrayListExtra("ADs", adList);
            intent.putExtra("PAGE_ID",pageId);
            startActivity(intent);
        }
    }

    @Override
    public void onFetchAdListFailure(VolleyError error, String pageId) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // offline during the tutorial, onCreate set no layout and shows only its dialog
        if (container == null) {
            return;
        }

        if (TutorialHelper.isTutorial()) {
            findViewById(R.id.tutorial_close).setVisibility(View.VISIBLE);
            // Ending the tutorial here also undoes the home button lock below and fetches the ad
            // that onCreate skipped.
            findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    TutorialHelper.setTutorial(false);
                    findViewById(R.id.tutorial_close).setVisibility(View.GONE);
                    findViewById(R.id.btn_overlay_home).setClickable(true);
                    findViewById(R.id.btn_overlay_home).setFocusableInTouchMode(true);

                    getAd("tap30");
                }
            });

            // チュートリアルの時はホームボタンを押せなくする
            findViewById(R.id.btn_overlay_home).setClickable(false);
            findViewById(R.id.btn_overlay_home).setFocusableInTouchMode(false);

            // チュートリアル中はスクロールできなくする
            findViewById(R.id.scroller).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (TutorialHelper.isTutorial()) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // チュートリアル終了 (チュートリアルを閉じるボタンを非表示)
            findViewById(R.id.tutorial_close).setVisibility(View.GONE);

            // 表示位置を戻す
            findViewById(R.id.scroller).scrollTo(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.coupon_wrapper:
                // During the tutorial the coupon and sell buttons do nothing.
                if (!TutorialHelper.isTutorial()) {
                    SharedPreferences prefs = getSharedPreferences("TOP", Context.MODE_PRIVATE);
                    int isDisplayedCoupon = prefs.getInt("IS_DISPLAYED_COUPON",0);
                    if(isDisplayedCoupon == 1){//新しいクーポンチェックしていたら数値をリセット
                        SharedPreferences.Editor editor = getSharedPreferences("TOP", MODE_PRIVATE).edit();
                        editor.putInt("IS_DISPLAYED_COUPON", 0);
                        editor.commit();
                        findViewById(R.id.numOfCoupon).setVisibility(View.GONE);
                    }

                    intent = new Intent(this, ListCouponActivity.class);
                } else {
                    return;
                }
                break;

            case R.id.sell_wrapper:
                if (!TutorialHelper.isTutorial()) {
                    StoreDao mDao = null;
                    try {
                        mDao = new StoreDao(this);
                        List<StoreDto> list = mDao.getRegisteredStores();

                        // 登録店舗リスト情報を設定
                        StringBuilder url = new StringBuilder();
                        // Stores (101, Alpha) and (205, Beta) give the query
                        // ?storeId=101,205&storeName=Alpha,Beta. With no registered stores the
                        // bare URL is used.
                        url.append("http://s.store.example/smartphone/ap/search/recycle_top.html");
                        if (list != null && list.size() > 0) {
                            url.append("?");

                            StringBuilder idBuilder = new StringBuilder();
                            idBuilder.append("storeId").append("=");

                            StringBuilder nameBuilder = new StringBuilder();
                            nameBuilder.append("storeName").append("=");

                            for (StoreDto dto : list) {
                                idBuilder.append(dto.storeId).append(",");
                                nameBuilder.append(dto.storeName).append(",");
                            }
                            // The trailing comma is removed; this is safe because the size check
                            // means the loop ran at least once.
                            idBuilder.deleteCharAt(idBuilder.length() - 1);
                            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
                            url.append(idBuilder.toString())
                                    .append("&")
                                    .append(nameBuilder.toString());
                        }

                        intent = new Intent(this, SellActivity.class);
                        intent.putExtra("URL", url.toString());

                        GAUtils.postGA(this, "store_kaitori");
                        AAUtils.sendAATag("中古買取リストTOP","買取情報");

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (mDao != null)
                            mDao.close();
                    }
                } else {
                    return;
                }
                break;

            case R.id.search_submit:
                String keyword = ((EditText) findViewById(R.id.search_keyword)).getText().toString();
                // A search for "tv stand" becomes store_search_result.html?k=tv%20stand, since
                // Uri.encode escapes the space. Empty input shows an error and keeps the screen.
                if (keyword != null && keyword.length() >= 1) {
                    String productListURL = "store_search_result.html?k=" + Uri.encode(keyword);
                    intent = new Intent();
                    intent.setClass(this, StoreSearchActivity.class);
                    intent.putExtra("URL", productListURL);
                    if (TutorialHelper.isTutorial()) {
                        // A search made during the tutorial moves the tutorial on to page 4.
                        TutorialHelper.setPage(4);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_no_keyword);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    return;
                }
                break;

            default:
                break;
        }
        // Outside the tutorial the main screen is started first with no animation, so it sits
        // under the new screen. The target is then opened with INTENT_NEXT and this activity
        // closes. During the tutorial the main screen is not started.
        if (intent != null) {
            if (!TutorialHelper.isTutorial()) {
                startActivity(getTopIntent());
                overridePendingTransition(0, 0);
            }
            startActivityForResult(intent, INTENT_NEXT);

            finishWithAnim();
        }
    }

    /**
     * Used by every way out of this screen so they all share the same slide-in and fade-out
     * animation.
     */
    private void finishWithAnim() {
        finish();
        overridePendingTransition(R.anim.move_in_left, R.anim.animation_fadeout); // アニメーションがあるので finish() あと
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (TutorialHelper.isTutorial()) {
                return true;
            }
            finishWithAnim();
            return false; // ここで自分で閉じさせた方がアニメーションが付くので、子に処理させない
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * インフォメーションの最終更新時間を取得します。
     *
     * @return 最終更新時間（未設定または不正な値の場合は0）
     */
    private long getInfoLastUpdateTime() {
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        String prefs_value = prefs.getString("last_update_time", null);
        long time = 0;
        if (prefs_value != null) {
            String tmp = prefs_value;
            try {
                // A stored value that is not a number, such as "abc", makes the parse throw, which
                // is caught, so the method returns 0.
                time = Long.parseLong(tmp);
            } catch (Exception e) {
                // Nothing
            }
        }
        return time;
    }

    /**
     * Only the swipe calls this, and the swipe already rules out the tutorial, so finish() runs
     * before finishWithAnim. It returns true so the touch dispatch reports the move as handled.
     */
    private boolean showLeftPage() {

        if (!TutorialHelper.isTutorial()) {
            finish();
        }
        finishWithAnim();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 画面端のタッチからモーションのモードを決める
                if (event.getX() > container.getWidth() - TOUCH_AREA) {
                    motion_mode = MOTION_MODE_RIGHT;
                } else if (event.getX() < TOUCH_AREA) {
                    motion_mode = MOTION_MODE_LEFT;
                } else {
                    motion_mode = 0;
                }
                startX = event.getX();
                startY = event.getY();
                keepTouching = false;
                break;

            case MotionEvent.ACTION_UP:
                // After a handled swipe the lifting finger is eaten, so a child does not get a
                // click. Either way the start point goes back to the -1 sentinel.
                if (keepTouching) {
                    keepTouching = false;
                    startX = -1.0f;
                    startY = -1.0f;
                    return true;
                }
                keepTouching = false;
                startX = -1.0f;
                startY = -1.0f;
                break;

            case MotionEvent.ACTION_MOVE:
                // 縦方向の移動が小さい間だけ横スワイプとして扱う
                if (!(Math.abs(startY - event.getY()) > MOTION_MOVE) && !keepTouching) {
                    // The -1 sentinel means no DOWN was seen, so the first MOVE becomes the start
                    // point.
                    if (startX == -1.0f) {
                        startX = event.getX();
                    }
                    if (startY == -1.0f) {
                        startY = event.getY();
                    }
                    // With MOTION_MOVE 100, a move from x 20 to x 130 with 30 px of vertical drift
                    // goes 110 px right and opens the left page. A drift over 100 px cancels the
                    // swipe check.
                    if (motion_mode == MOTION_MODE_LEFT && event.getX() - startX > MOTION_MOVE && !TutorialHelper.isTutorial()) {
                        keepTouching = true;
                        return showLeftPage();
                    }
                }
                break;

            default:
                break;
        }
        boolean handled = false;
        try {
            // An IllegalArgumentException thrown while dispatching to the children is swallowed,
            // and the event is reported as not handled.
            handled = super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Nothing
        }
        return handled;
    }

    /**
     * Outside the tutorial this opens the product search with request code INTENT_SEARCH and
     * closes this screen; during the tutorial it does nothing.
     */
    public void onProductSearch(View view) {
        if (!TutorialHelper.isTutorial()) {
            Intent intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            startActivityForResult(intent, INTENT_SEARCH);
            finishWithAnim();
        }
    }

    /**
     * Unlike the top shortcut in configShortcut, this does not close this activity.
     */
    public void onClickHomeButton(View view) {
        if (!TutorialHelper.isTutorial()) {
            Intent intent = new Intent();
            intent.setClass(this, MainLayoutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Its methods are called from the page's scripts on the WebView's bridge thread, not the UI
     * thread. Each database method opens its own StoreDao and closes it in finally.
     */
    class JsInterface {
        private Context con;

        public JsInterface(Context con) {
            this.con=con;
        }

        public void deleteClosedShops(String storeIdList) {
            MyStoreActivity.this.deleteClosedShops(storeIdList);
        }

        /**
         * Errors are only printed; the page gets no result and cannot tell whether the update
         * worked.
         */
        public void updateRegisteredStore(String storeId, String storeName, int displayOrder){
            StoreDao mDao = null;
            try{
                mDao = new StoreDao(MyStoreActivity.this);
                mDao.updateRegisteredStore(storeId, storeName, displayOrder);
            }catch(SQLException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(mDao!= null)
                    mDao.close();
            }
        }

        public String getUserLoginStatus(){
            // The status integer is returned as decimal text, for example 1 becomes "1".
            int status = LoginStatusHelper.getUserLoginStatus();
            return Integer.toString(status);
        }

        /**
         * Returns text such as [{"storeId":…,"storeName":"Alpha"}]. It returns an empty string
         * when no store is registered or the read fails, so the page has to check for that.
         */
        public String getAddedStores(){
            StoreDao mDao = null;
            JSONArray ret = null;
            try{
                mDao = new StoreDao(MyStoreActivity.this);
                List<StoreDto> list = mDao.getRegisteredStores();
                if(list != null && list.size()>0){
                    ret = new JSONArray();
                    for(StoreDto dto:list){
                        JSONObject jo = new JSONObject();
                        jo.put("storeId",dto.storeId);
                        jo.put("storeName", dto.storeName);
                        ret.put(jo);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(mDao != null)
                    mDao.close();
            }

            return ret==null?"":ret.toString();
        }

        /**
         * Accepts the call from the page and does nothing.
         */
        public void sendRequestStatus(String requestType, String requestUrl, int checkedOptionValue){
            // 何もしない
        }
    }

    /**
     * Records the ID list, clears the last closed list and starts the request on a background
     * task. The task returns 0 when the ID list or the device token is empty. It returns -2 when
     * requestAPI gives no response, and -1 for a non-200 status, a missing body or a parse error.
     * Otherwise it returns the server's "result" value.
     */
    public void deleteClosedShops(final String storeIdList) {
        myStoreIdList = storeIdList;
        myClosedStoreIdList = "";
        final String encodedDeviceToken = CouponUtils.getPreferenceData(this, "encoded_device_token");

        final String url = Utils.API_DELETE_CLOSED_SHOP;

        AsyncTask<Void, Void, Integer> deleteClosedShopsTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                if (!TextUtils.isEmpty(storeIdList) && !TextUtils.isEmpty(encodedDeviceToken)) {
                    try {
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("key", API_KEY);
                        parameters.put("devicetoken", encodedDeviceToken);
                        parameters.put("fcid", storeIdList);

                        HttpResponse response = requestAPI(url, parameters);
                        if (response == null) {
                            // The three parameters are removed from a map that is local to this
                            // call.
                            parameters.remove("key");
                            parameters.remove("devicetoken");
                            parameters.remove("fcid");
                            return -2;
                        } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            HttpEntity resEntity = response.getEntity();
                            if (resEntity != null) {
                                String resString = EntityUtils.toString(resEntity);
                                JSONObject ret = new JSONObject(resString);
                                // A missing "result" or "data" field throws, which the catch turns
                                // into -1.
                                int statusCode = ret.getInt("result");
                                JSONObject data = ret.getJSONObject("data");

                                // 閉店されてない店舗数
                                data.getInt("count");
                                // 閉店された店舗ID
                                myClosedStoreIdList = data.getString("fcid");
                                myClosedStoreIdList = myClosedStoreIdList.replaceAll("\"","");
                                myClosedStoreIdList = myClosedStoreIdList.replace("[","").replace("]","");

                                parameters.remove("key");
                                parameters.remove("devicetoken");
                                parameters.remove("fcid");

                                return statusCode;
                            }
                        }
                    } catch (Exception e) {
                        return -1;
                    }
                    return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (integer != -2) {
                    if (integer == 0) {
                        // The escaping keeps the IDs inside the double-quoted script string, so a
                        // quote in the data cannot end the string early.
                        final String javascript = "javascript:if(typeof updateStoreList == 'function') window.updateStoreList(\"" + toJavaScriptStringContent(myClosedStoreIdList) + "\");";

                        if (tabContents != null && !TextUtils.isEmpty(myClosedStoreIdList)) {
                            // evaluateJavascript is available from KitKat (API 19); older versions
                            // run the same code as a javascript: URL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                tabContents.evaluateJavascript(javascript, null);
                            } else {
                                tabContents.loadUrl(javascript);
                            }

                            StoreDao mDao = new StoreDao(MyStoreActivity.this);
                            // For "12,34" this calls updateRegisteredStore("12", "", 0) and then
                            // ("34", "", 0). Here the DAO is closed only after the loop ends
                            // normally.
                            for (String closedStoreId : myClosedStoreIdList.split(",")) {
                                mDao.updateRegisteredStore(closedStoreId, "", 0);
                            }
                            mDao.close();
                        }
                    }
                }
            }
        };

        deleteClosedShopsTask.execute();
    }

    private static String toJavaScriptStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ',') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the device is offline or the request throws, and a response otherwise.
     * Connect and read timeouts are both 5000 ms.
     */
    private HttpResponse requestAPI(String urlString, Map<String, String> parameters) {
        boolean isOnline = Utils.isConnected(this);
        if(!isOnline)
            return null;

        DefaultHttpClient httpClient = null;
        HttpResponse response = null;

        try {
            // インスタンス化
            httpClient = new DefaultHttpClient();
            // タイムアウトの設定
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);

            // URL生成対応
            Uri uri = Uri.parse(urlString);
            Uri.Builder uriBuilder = uri.buildUpon();
            String requestUrl;

            if (parameters != null) {
                // HashMap order is not fixed, so the parameters can appear in any order in the
                // query.
                Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry = i.next();
                    String parameterKey = entry.getKey();
                    String parameterValue = entry.getValue();
                    // 特定のパラメータのみEncodeしない
                    if (Arrays.asList(doNotEncodeParameterList).contains(parameterKey)) {
                        // The raw value is added to the query built so far. After key=k1 and then
                        // devicetoken=ab%2B, the query is key=k1&devicetoken=ab%2B, with the token
                        // left exactly as given.
                        String query = uriBuilder.build().getEncodedQuery();
                        uriBuilder.encodedQuery((query == null ? "" : query + "&") + parameterKey + "=" + parameterValue);
                    } else {
                        // 他の部分はエンコード
                        uriBuilder.appendQueryParameter(parameterKey, parameterValue);
                    }
                }
            }

            requestUrl = uriBuilder.toString();

            // 接続
            HttpGet httpGet = new HttpGet(requestUrl);
            // The request is a GET with parameters only in the URL; the JSON content type is sent
            // as a header.
            httpGet.addHeader("Content-Type", "application/json; charset=UTF-8");
            response = httpClient.execute(httpGet);
            // the body is read now, as the connection is shut down below before the callers read it
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                // Shuts down the client's connections on every path, whether the request worked or
                // not.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return response;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // レイアウト内のドローアブルを破棄
        cleanupView(findViewById(R.id.icon_sell));
        cleanupView(findViewById(R.id.actionbar_title));
        cleanupView(findViewById(R.id.background_img));
        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }

        // Only asks the runtime to collect garbage; it does not force a collection.
        System.gc();
    }

    /**
     * Recursively drops images and backgrounds from the view and all its children so their bitmaps
     * can be freed. A null view (no layout was set) is skipped.
     */
    public static final void cleanupView(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageButton) {
            ImageButton ib = ((ImageButton) view);
            ib.setImageDrawable(null);
            ib.destroyDrawingCache();
        } else if (view instanceof ImageView) {
            ImageView iv = ((ImageView) view);
            iv.setImageDrawable(null);
            iv.destroyDrawingCache();
        } else if (view instanceof TextView) {
            TextView tv = ((TextView) view);
            tv.removeCallbacks(null);
            tv.removeTextChangedListener(null);
        }
        // Every view, whatever its type, loses its background.
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) view);
            int sizei = vg.getChildCount();
            // Walks the whole tree, so the recursion goes as deep as the view hierarchy.
            for (int i = 0; i < sizei; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Marks this screen's tab as selected and wires the top, my page and login tabs. Each of them
     * starts its screen and then closes this one with the shared animation.
     */
    private void configShortcut() {
        findViewById(R.id.myStore).setBackgroundResource(R.drawable.btn_mystore_on);
        findViewById(R.id.top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyStoreActivity.this, MainLayoutActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyStoreActivity.this.overridePendingTransition(0, 0);
                startActivity(intent);
                finishWithAnim();
            }
        });

        findViewById(R.id.myPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyStoreActivity.this, MyPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MyStoreActivity.this.overridePendingTransition(0, 0);
                startActivity(intent);
                finishWithAnim();
            }
        });

        // The login page address travels as the URL extra. This intent has no CLEAR_TOP flag,
        // unlike the other two tabs.
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MyStoreActivity.this, LoginActivity.class);
                intent.putExtra("URL", "https://www.store.example/smartphone/ap/search/cp_login/login.html");
                MyStoreActivity.this.overridePendingTransition(0, 0);
                startActivity(intent);
                finishWithAnim();
            }
        });
    }
}
