/*
 * Settings and guide screen. onCreate wires every menu row to one click handler, shows the app
 * version and requests the tap19 ad. onResume switches the login row between login/register and
 * logout according to LoginStatusHelper. onClick turns each row into an Intent, either for an app
 * screen or an ACTION_VIEW of a fixed URL, and starts it once at the end. Logging out sends the
 * registered store IDs to doLogOut and loads a logout page in a WebView. The onLogout callback
 * then clears cookies, resets both login flags to 0 and restores the login controls.
 */
package jp.co.valrovex.android.ranking;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterface;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.AAUtils;

public class SettingActivity extends ContentsBaseActivity implements View.OnClickListener, ContentsBaseActivity.OnLogoutListener {

    private static final String LOGIN_URL = "https://www.shop.example/smartphone/ap/search/cp_login/login.html";
    private static final String SETTING_URL = "http://store-app.portal.example/store_service/store_app.html";
    private static final String QA_URL = "http://qa.shop.example/category/show/2531";
    private static final String KIYAKU_URL = "http://www.company.example/customer_management/member/agreement/";
    private static final String SERVICE_KUYAKU_URL = "http://www.shop.example/support/term.html";
    private static final String PRIVACY_POLICY_URL = "http://www.company.example/customer_management/privacy/";
    private static final String PRIVACY_RULE_URL = "http://www.company.example/customer_management/customer/index.html";
    /**
     * Guards the ad request in onCreate. It starts at 0 for each new instance and is set to 1
     * before getAd runs.
     */
    private int adLoadFlg = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both inherited flags are set before super.onCreate, so they already hold true while the
        // base class's onCreate runs.
        isCyberZLtv = true;
        ChangeUA = true;
        super.onCreate(savedInstanceState);

        AAUtils.sendAATag("各種設定・ガイド", "マイページ");

        // DirectPage defaults to false, so the device token is registered only when the launching
        // Intent carries the extra as true.
        boolean ispush = getIntent().getBooleanExtra("DirectPage",false);
        if ( ispush ) {
            registerDeviceToken();
        }

        setNaviTitle(R.string.title_setting);

        // The login button and every item row share this activity as their listener, and onClick
        // tells them apart by view ID.
        findViewById(R.id.login).setOnClickListener(this);

        findViewById(R.id.item_login).setOnClickListener(this);
        findViewById(R.id.item_notification).setOnClickListener(this);
        findViewById(R.id.item_guide).setOnClickListener(this);
        findViewById(R.id.item_tutorial).setOnClickListener(this);
        findViewById(R.id.item_qa).setOnClickListener(this);
        findViewById(R.id.item_kiyaku).setOnClickListener(this);
        findViewById(R.id.item_service_kuyaku).setOnClickListener(this);
        findViewById(R.id.item_privacy_policy).setOnClickListener(this);
        findViewById(R.id.item_privacy_rule).setOnClickListener(this);

        PackageManager packageManager = getPackageManager();
        // The version text is R.string.ver followed by versionName. If the lookup throws
        // NameNotFoundException, the TextView keeps its layout text and only a stack trace is
        // printed.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.ver) + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(adLoadFlg == 0){
            adLoadFlg = 1;
            // 広告タグ取得
            getAd("tap19");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on every return to the screen, so the row follows a login done elsewhere.
        // Status 1 shows the logout label and hides the separate login button, and any other value
        // shows login/register.
        if (LoginStatusHelper.getUserLoginStatus() == 1) {

            ((TextView) findViewById(R.id.login_logout)).setText(R.string.logout);
            findViewById(R.id.login).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.login_logout)).setText(R.string.login_register);
            findViewById(R.id.login).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Stays null for rows that start no activity (the logged-in logout path and unknown IDs),
        // which the final check skips.
        Intent intent = null;
        switch (v.getId()){
        case R.id.login:
            intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.putExtra("URL",LOGIN_URL);
            break;
        case R.id.item_login:
            // Status 1 makes this row act as logout. Otherwise it opens LoginActivity with
            // LOGIN_URL, the same as the login button.
            if (LoginStatusHelper.getUserLoginStatus() == 1){
                StoreDao storeDao = null;
                try {
                    storeDao = new StoreDao(this);
                    List<StoreDto> storeList = storeDao.getRegisteredStores();
                    // 登録店舗をカンマ区切りで文字列化
                    StringBuilder storeStr = new StringBuilder();
                    // The trailing comma is trimmed only when at least one store was appended.
                    // Stores 12 and 34 give "12,34". A null or empty list gives an empty string,
                    // where deleteCharAt(-1) would throw.
                    if (storeList != null && storeList.size() > 0) {
                        for (StoreDto s : storeList){
                            storeStr.append(s.storeId).append(",");
                        }
                        storeStr.deleteCharAt(storeStr.length()-1);
                    }
                    doLogOut(storeStr.toString());
                } catch (SQLException e) {
                    // A database failure skips doLogOut and logs a warning. The finally block
                    // still closes the DAO, and the logout page below is still loaded.
                    Log.w("StoreData", e);
                } finally {
                    if (storeDao != null) storeDao.close();
                }

                // ログアウト用ページを読み込む
                WebView webView = new WebView(this);
                WebSettings setting = webView.getSettings();
                setting.setAllowFileAccess(true);
                setting.setBlockNetworkImage(false);
                setting.setJavaScriptCanOpenWindowsAutomatically(true);
                setting.setJavaScriptEnabled(true);
                setting.setSupportZoom(false);
                setting.setGeolocationEnabled(true);
                setting.setPluginState(WebSettings.PluginState.ON);
                String userAgentString = webView.getSettings().getUserAgentString();
                // Appends " STORE-VALROVEX" to the WebView's default user agent string, so
                // requests from this page carry that suffix.
                webView.getSettings().setUserAgentString(userAgentString + " STORE-VALROVEX");
                setting.setDomStorageEnabled(true);
                File databasePath = getDatabasePath("dbchache");
                setting.setDatabasePath(databasePath.toString());
                // JsInterface is exposed to the page's scripts under the name android. It is added
                // before loadUrl so the logout page can reach it once loaded.
                webView.addJavascriptInterface(new JsInterface(this), "android");
                webView.loadUrl("file:///android_asset/logout.html");
            } else {
                intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("URL",LOGIN_URL);
            }
            break;
        case R.id.item_notification:
            intent = new Intent(this, NotificationSettingActivity.class);
            intent.putExtra("URL", "setting.html");
            break;
        case R.id.item_guide:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SETTING_URL));
            break;
        case R.id.item_tutorial:
            intent = new Intent();
            intent.setClass(this, MainLayoutActivity.class);
            // If MainLayoutActivity is already in the task, CLEAR_TOP finishes the activities
            // above it so it comes to the top. The extras ask it to show the tutorial from page 1.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tutorial", true);
            intent.putExtra("tutorial_page",  1);
            break;
        case R.id.item_qa:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(QA_URL));
            break;
        case R.id.item_kiyaku:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KIYAKU_URL));
            break;
        case R.id.item_service_kuyaku:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SERVICE_KUYAKU_URL));
            break;
        case R.id.item_privacy_policy:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
            break;
        case R.id.item_privacy_rule:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_RULE_URL));
            break;
        default:
            break;
        }
        // One startActivity serves every branch that built an Intent.
        if (intent != null) startActivity(intent);
    }

    /**
     * This is the OnLogoutListener callback. It clears cookies and sets the user login status and
     * the AppMyfc merge status to 0. It then puts the login controls into the same state onResume
     * shows for status 0 and shows a logout-done alert titled with the app name.
     */
    @Override
    public void onLogout() {

        clearCookies();
        
        LoginStatusHelper.setUserLoginStatus(0);
        LoginStatusHelper.setAppMyfcMergeStatus(this, 0);

        findViewById(R.id.login).setVisibility(View.VISIBLE);

        // ログイン・登録表示に変更
        ((TextView) findViewById(R.id.login_logout)).setText(R.string.login_register);


        showAlert(getString(R.string.app_name), getString(R.string.logout_done), false);
    }
}
