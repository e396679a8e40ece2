/*
 * Shows the my-page menu screen: onCreate builds the layout, the store list and a decoded
 * background image, then starts two network fetches whose callbacks update the screen later. The
 * information fetch compares each entry's update time with a stored timestamp to decide whether to
 * show the new-info marker, and the ad fetch opens AdActivity once the tutorial has been seen.
 * Every menu path starts the top screen with FLAG_ACTIVITY_CLEAR_TOP, finishes this screen with a
 * slide animation, then launches the chosen screen. The startActivity overrides post an analytics
 * event for intents that carry a URL extra. A leftward swipe from the right edge also closes the
 * screen, and onDestroy releases image memory.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.api.model.AdModel;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.Info;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.StoreList;

/**
 * マイページクラス
 */
public class MyPageActivity extends Activity implements View.OnClickListener, AdModel.AdModelCallbacks {

    private static final int INTENT_SEARCH = 1;
    /**
     * Request code for every screen launched for result here; onActivityResult does not check it,
     * only the result code.
     */
    private static final int INTENT_NEXT = 2;

    private static final int MOTION_MODE_RIGHT = 1;
    private static final int MOTION_MODE_LEFT = 2;

    /**
     * Edge width in pixels, read from R.dimen.touch_area in onCreate; a touch starting within this
     * distance of the container's right edge arms the close swipe. It is static, so all instances
     * share it and each onCreate refreshes it.
     */
    private static float TOUCH_AREA;
    /**
     * Distance in pixels from R.dimen.move_distance: a leftward travel beyond it closes the
     * screen, and a vertical drift beyond it cancels the swipe.
     */
    private static float MOTION_MOVE;

    /**
     * Gesture start coordinates; -1 means no start is recorded, and ACTION_UP restores that value.
     */
    private float startX = -1;
    private float startY = -1;

    private RelativeLayout container;
    /**
     * Set once a swipe has closed the screen, so later moves are ignored and the matching
     * ACTION_UP is consumed.
     */
    private boolean keepTouching;
    /**
     * 0 when the touch began away from both edges, otherwise MOTION_MODE_RIGHT or
     * MOTION_MODE_LEFT.
     */
    private int motion_mode = 0;

    /**
     * Background image decoded in onCreate, held so onDestroy can recycle it.
     */
    private Bitmap bgBitmap;

    // 店舗リスト表示用
    private StoreList mStoreList;
    private int called;

    /*
     * 画面生成処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        GAUtils.postGA(this, "mypage_top");

        // AAタグ送信
        AAUtils.sendAATag("マイページTOP", "マイページ");

        // 画面の設定
        setContentView(R.layout.fragment_left_menu);

        // 店舗リスト初期化
        mStoreList = new StoreList(this, (LinearLayout) findViewById(R.id.store_container));
        mStoreList.init();

        // container is assigned only inside this block, so the view setup below runs once per
        // instance.
        if (container == null) {
            // 入れ物の取得
            container = (RelativeLayout) findViewById(R.id.container);

            // 画面設定
            findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
            findViewById(R.id.actionbar_title_image).setVisibility(View.GONE);
            findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.menu_mypage);
            // Each of these views is routed through onClick, which switches on the view id.
            findViewById(R.id.txt_tpoint).setOnClickListener(this);
            findViewById(R.id.txt_rank).setOnClickListener(this);
            findViewById(R.id.info_wrapper).setOnClickListener(this);
            findViewById(R.id.setting_wrapper).setOnClickListener(this);
            findViewById(R.id.login).setOnClickListener(this);
            findViewById(R.id.favourite_wrapper).setOnClickListener(this);
            findViewById(R.id.history_wrapper).setOnClickListener(this);
            findViewById(R.id.shop_finder_wrapper).setOnClickListener(this);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inScreenDensity = DisplayMetrics.DENSITY_LOW;
            // RGB_565 stores two bytes per pixel instead of four, halving the background's memory
            // at the cost of the alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (bgBitmap != null) {
                bgBitmap.recycle();
                bgBitmap = null;
            }

            bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tap15_bg, options);
            ImageView view = (ImageView) findViewById(R.id.background_img);
            view.setImageBitmap(bgBitmap);
        }

        // init
        MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
        // getDimension converts both resources to pixels, the unit of the MotionEvent coordinates
        // compared in dispatchTouchEvent.
        TOUCH_AREA = getResources().getDimension(R.dimen.touch_area);

        // インスタンス生成
        API.setup(getApplicationContext());

        // APIに接続
        String params = "/Info?apiKey=" + getString(R.string.apiKey);
        // The Info list is fetched asynchronously; onFetchSuccess runs later and may show the
        // new-info marker, while a failure is ignored and the marker keeps its layout state.
        new CommonModel<Info>().fetchList(this, Info.class, params, null, new ModelInterface() {
            @Override
            public void onFetchSuccess(Object obj, String url) {
                Info object = (Info) obj;
                ArrayList<Info> infos = object.list;
                if (infos != null && infos.size() > 0) {
                    // Stored time in milliseconds; 0 (missing or unparsable) leaves updateTime
                    // null, so any parsable entry counts as new.
                    long infoLastUpdateTime = getInfoLastUpdateTime();
                    Date updateTime = null;
                    if (infoLastUpdateTime > 0) {
                        updateTime = new Date(infoLastUpdateTime);
                    }
                    for (Info info : infos) {
                        try {
                            // 14桁(yyyyMMddHHmmss)に満たない場合は補完する
                            StringBuilder originalFormatDate = new StringBuilder(info.updateTime);
                            // Pads a short value to yyyyMMddHHmmss: indexes 5 and 7 are the second
                            // digits of month and day, so they get 1 and all others get 0. A
                            // 4-character year gains 0101000000 (month 01, day 01, 00:00:00); a
                            // 6-character year-month gains 01000000 (day 01).
                            for (int i = originalFormatDate.length(); i < 14; i++) {
                                if (i == 5 || i == 7) {
                                    originalFormatDate.append("1");
                                } else {
                                    originalFormatDate.append("0");
                                }
                            }
                            info.updateTime = originalFormatDate.toString();
                            // Builds the yyyy/MM/dd HH:mm:ss text: the date part and its trailing
                            // space come from Utils.formatData with the given separators, then
                            // characters 8-9, 10-11 and 12 onward supply hours, minutes and
                            // seconds. If the result does not fit the pattern below, parse throws
                            // and only this entry is skipped.
                            String mUpdateTime = Utils.formatData(info.updateTime, new String[]{"/", "/", " "}) + info.updateTime.substring(8, 10) + ":" + info.updateTime.substring(10, 12) + ":" + info.updateTime.substring(12);
                            // 整えた日時を変換
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date getTime = sdf.parse(mUpdateTime);
                            // An entry strictly newer than the stored time shows the marker; the
                            // loop does not stop, so later entries can only repeat the same call.
                            if (updateTime == null || getTime.compareTo(updateTime) > 0) {
                                findViewById(R.id.new_info).setVisibility(View.VISIBLE);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFetchFailure(VolleyError error, String url) {

            }
        });

        // アドオート広告のチェック　fragment_left_menu
        getAd("tap15");

        configShortcut();
    }

    /**
     * アドオート広告のチェック　fragment_left_menu
     * @param pageID pageIDは画面ごとに設定
     */
    void getAd(String pageID) {
        // Ads are requested only above API level 8, so older devices never reach the ad callbacks.
        if (Build.VERSION.SDK_INT > 8) {
            API.setup(getApplicationContext());
            // The result arrives in onFetchAdListSuccess or onFetchAdListFailure with the same
            // pageID.
            new AdModel().fetchList(pageID, this);
        }
    }

    /**
     * アドオート広告の取得が成功時に呼ばれる
     * @param ads 広告のリスト
     * @param pageID
     */
    @Override
    public void onFetchAdListSuccess(ArrayList<Ad> ads, String pageID) {
        /* チュートリアル表示済みの場合のみ広告を表示する */
        SharedPreferences pre = getSharedPreferences("tutorial_init", 0);
        // Defaults to false, so no ad screen opens until the tutorial flag has been written.
        boolean tutorial_flg = pre.getBoolean("tutorial_shown", false);

        // A null or empty list also skips the ad screen; otherwise the list and page id travel to
        // AdActivity as extras.
        if (tutorial_flg && ads != null && !ads.isEmpty()) {

            Intent intent = new Intent(this, AdActivity.class);
            // 広告情報を格納する
            intent.putParcelableArrayListExtra("ADs", ads);
            // 表示タイミングを保持
            intent.putExtra("PAGE_ID", pageID);

            // 広告画面を表示
            startActivity(intent);
        }
    }

    /**
     * アドオート広告の取得が失敗時に呼ばれる
     * @param error エラー
     * @param pageID
     */
    @Override
    public void onFetchAdListFailure(VolleyError error, String pageID) {
    }

    @Override
    public void onResume() {
        // The login entry's visibility is rechecked on every resume: status 1 hides it, so it
        // updates after returning from another screen.
        super.onResume();

        // Adobe解析用メソッド
        Config.collectLifecycleData();

        // ログイン時
        if (LoginStatusHelper.getUserLoginStatus() == 1) {
            findViewById(R.id.login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.login).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Adobe解析用メソッド
        Config.pauseCollectingLifecycleData();

    }

    /*
     * （非 Javadoc）
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // 処理するインテント
        Intent next = null;
        // インテントの解析
        switch (view.getId()) {
            // OnClick処理
            case R.id.txt_tpoint:
                // 新しいインテント生成
                next = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/tm/pc/login/STKIp0001001.do?MOVE_URL=https%3a%2f%2fportal%2eexample%2ftp%2findex%2epl%3fxpg%3dPCPT0102"));
                break;

            // OnClick処理
            case R.id.txt_rank:
                // 新しいインテント生成
                next = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/tm/pc/login/STKIp0001001.do?MOVE_URL=https%3a%2f%2fportal%2eexample%2frank%2findex%2epl%3fxpg%3dPCRK0202%26alias%3dshop"));
                break;
            // Shop finder: the top screen starts first with CLEAR_TOP and no transition, then
            // FindShopActivity with an empty STORE_ID and the StoreSearchActivity class name, and
            // this screen finishes.
            case R.id.shop_finder_wrapper:
                // 新しいインテント生成
                startActivity(getTopIntent());
                overridePendingTransition(0, 0);
                Intent findShop = new Intent(this, FindShopActivity.class);
                findShop.putExtra("STORE_ID", "");
                findShop.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
                startActivityForResult(findShop, INTENT_NEXT);
                finishWithAnim();
                break;
            case R.id.history_wrapper:
                next = new Intent();
                next.setClass(this, ValrovexLogActivity.class);
                // The URL extra is what the startActivity overrides look up to pick the analytics
                // screen name.
                next.putExtra("URL", "tsutayalogapp.html");
                break;
            case R.id.favourite_wrapper:
                // 新しいインテント生成
                next = new Intent();
                next.setClass(this, FavoriteActivity.class);
                next.putExtra("URL", "favorites.html");
                break;
            case R.id.info_wrapper:
                // 新しいインテント生成
                next = new Intent();
                next.setClass(this, InformationActivity.class);
                break;
            case R.id.setting_wrapper:
                // 新しいインテント生成
                next = new Intent();
                next.setClass(this, SettingActivity.class);
                break;
            case R.id.login:
                next = new Intent();
                next.setClass(this, LoginActivity.class);
                next.putExtra("URL", "https://www.shop.example/smartphone/ap/search/cp_login/login.html");
                break;
        }
        // インテントが生成されている場合は、生成
        if (next != null) {
            // Same order as the shop-finder case: top screen with CLEAR_TOP and no transition,
            // finish this screen with the slide animation, then open the target.
            startActivity(getTopIntent());
            overridePendingTransition(0, 0);
            finishWithAnim();
            // From API 23 (M) the target is launched 1000 ms later through a Handler on the main
            // thread, after finish has already been called; below that it is launched at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                final Intent finalNext = next;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(finalNext, INTENT_NEXT);
                    }
                }, 1000);
            } else {
                startActivityForResult(next, INTENT_NEXT);
            }

        }

    }

    /**
     * 戻るボタンのアニメ設定
     */
    private void finishWithAnim() {
        // overridePendingTransition follows finish so the slide-in and fade-out pair applies to
        // this close.
        finish();
        overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
    }

    /*
     * （非 Javadoc）
     *
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event of the back key close the screen, and returning false
        // keeps the key from the default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //アニメつきで閉じる
            finishWithAnim();
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /*
     * （非 Javadoc）
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        // A RESULT_OK from a launched screen is passed on to this screen's caller with its data,
        // and this screen closes; other results are ignored.
        if (_resultCode == RESULT_OK) {
            setResult(RESULT_OK, _data);
            finish();
        }
    }

    /**
     * インフォメーションの更新日時を取得する
     */
    private long getInfoLastUpdateTime() {
        // Returns 0 when the value is absent or not a number, which the info callback treats as
        // never updated.
        long infoLastUpdateTime = 0;
        SharedPreferences pre = getSharedPreferences("info", 0);
        // Stored as a string, so it is parsed rather than read with getLong.
        String infoLastUpdateTimeStr = pre.getString("last_update_time", null);
        if (infoLastUpdateTimeStr != null) {
            try {
                infoLastUpdateTime = Long.parseLong(infoLastUpdateTimeStr);
            } catch (Exception e) {
                infoLastUpdateTime = 0;
            }
        }
        return infoLastUpdateTime;
    }

    /**
     * Always returns true after closing, so dispatchTouchEvent reports the move as consumed.
     */
    private boolean showRightPage() {
        finishWithAnim();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The edge test uses the container width: e.g. with a width of 1080 px and
                // touch_area at 48 px, a down at x above 1032 arms the close swipe.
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
            case MotionEvent.ACTION_MOVE:
                // Vertical drift beyond MOTION_MOVE, or a swipe that already closed the screen,
                // leaves the move to normal dispatch.
                if (Math.abs(startY - event.getY()) > MOTION_MOVE || keepTouching) {
                    break;
                }

                // Restores a start point if none was recorded, so the distance check below has a
                // base.
                if (startX == -1) {
                    startX = event.getX();
                }
                if (startY == -1) {
                    startY = event.getY();
                }

                // 右端から左へのスワイプで画面を閉じる
                if (motion_mode == MOTION_MODE_RIGHT) {
                    // Closes when the finger has moved left by more than MOTION_MOVE: e.g. with 40
                    // px, a start at 1050 and a move to 1000 gives 50 and triggers.
                    if (startX - event.getX() > MOTION_MOVE) {
                        keepTouching = true;
                        return showRightPage();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The UP ending a closing swipe is consumed so views beneath see no stray tap; in
                // both branches the start point is reset.
                if (keepTouching) {
                    keepTouching = false;
                    startX = -1;
                    startY = -1;
                    return true;
                } else {
                    keepTouching = false;
                    startX = -1;
                    startY = -1;
                }
                break;
        }
        // An IllegalArgumentException from normal dispatch is reported as unhandled instead of
        // propagating.
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 検索画面に遷移する
     *
     * @param _view Button
     */
    public void onProductSearch(View _view) {

        //インテント生成
        Intent nowIntent = new Intent();
        //遷移先クラス設定(商品検索)
        nowIntent.setClass(this, SearchActivity.class);
        //現画面をストップ
        startActivity(nowIntent);
        // This screen ends right after SearchActivity starts, without the slide animation.
        finish();
    }

    /**
     * home button onClick
     *
     * @param view Button
     */
    public void onClickHomeButton(View view) {
        // Uses the same CLEAR_TOP intent as the menu paths but keeps this screen open.
        startActivity(getTopIntent());
    }

    private Intent getTopIntent() {
        final Intent intent = new Intent(this, MainLayoutActivity.class);
        // CLEAR_TOP removes activities above an existing MainLayoutActivity in the task instead of
        // stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void startActivity(Intent intent) {
        Bundle bundle = intent.getExtras();
        // getGAParams maps the URL extra to an array whose element 1 is posted as the screen name;
        // intents without extras, or whose URL maps to null, post nothing.
        if (bundle != null && GAUtils.getGAParams(bundle.getString("URL")) != null) {
            GAUtils.postGA(this, GAUtils.getGAParams(bundle.getString("URL"))[1]);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Bundle bundle = intent.getExtras();
        // Same analytics step as startActivity, so launches for result are counted too.
        if (bundle != null && GAUtils.getGAParams(bundle.getString("URL")) != null) {
            GAUtils.postGA(this, GAUtils.getGAParams(bundle.getString("URL"))[1]);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears drawables in the background image and title view trees before the bitmap they may
        // draw is recycled.
        cleanupView(findViewById(R.id.background_img));
        cleanupView(findViewById(R.id.actionbar_title));

        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        // Requests a collection after the bitmap is released; the VM may ignore the request.
        System.gc();
    }

    public static final void cleanupView(View view) {
        // ImageButton is tested first; both image branches drop the drawable and the drawing
        // cache.
        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton) view;
            ib.setImageDrawable(null);
            ib.destroyDrawingCache();
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
            iv.destroyDrawingCache();
        } else if (view instanceof TextView) {
            ((TextView) view).removeCallbacks(null);
            ((TextView) view).removeTextChangedListener(null);
        }

        // Every view, whatever its type, has its background cleared.
        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            int size = vg.getChildCount();

            // Recurses into each child, so passing a layout cleans its whole subtree.
            for (int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * ショートカットボタンの設定
     */
    private void configShortcut() {

        // Marks the my-page shortcut as the current screen.
        findViewById(R.id.myPage).setBackgroundResource(R.drawable.btn_mypage_on);

        findViewById(R.id.top).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the top screen and closes this one with the slide animation.
                Intent intent = new Intent(MyPageActivity.this, MainLayoutActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(0, 0);
                startActivity(intent);
                finishWithAnim();
            }
        });

        findViewById(R.id.myStore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When mStoreList reports numOfShop above zero the store screen opens; otherwise
                // the shop finder opens, following the same path as shop_finder_wrapper in
                // onClick.
                if (mStoreList.numOfShop > 0) {
                    Intent intent = new Intent(MyPageActivity.this, MyStoreActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    finishWithAnim();
                } else {
                    startActivity(getTopIntent());
                    overridePendingTransition(0, 0);
                    Intent intent = new Intent(MyPageActivity.this, FindShopActivity.class);
                    intent.putExtra("STORE_ID", "");
                    intent.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
                    startActivityForResult(intent, INTENT_NEXT);
                    finishWithAnim();
                }
            }
        });
    }

}
