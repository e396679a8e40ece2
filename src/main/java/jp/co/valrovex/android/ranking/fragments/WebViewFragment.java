/*
 * Hosts a WebView that shows app content and routes every link the page follows instead of letting
 * the WebView navigate. newInstance stores the URL, ad page ID and analytics page ID as arguments;
 * onCreate reads them, and onCreateView configures the WebView, checks connectivity and loads the
 * URL. MyWebViewClient intercepts navigation, sends custom-scheme and external links to other
 * activities and in-app pages to the host through WebViewFragmentCallbacks, and toggles the
 * loading view around each page load. The host activity must implement those callbacks, which
 * onAttach enforces.
 */
package jp.co.valrovex.android.ranking.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import jp.co.valrovex.android.ranking.MyStoreActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.helper.WebViewHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterface;
import jp.co.valrovex.android.ranking.util.AAUtils;

/**
 * App内のコンテンツを表示するFragment
 */
public class WebViewFragment extends Fragment {
    protected static final String ARG_URL = "ARG_URI";
    protected static final String ARG_AD_PAGE_ID = "ARG_AD_PAGE_ID";
    protected static final String ARG_GA_PAGE_ID = "ARG_GA_PAGE_ID";

    /**
     * One mebibyte, 1024 * 1024 = 1048576 bytes, granted whenever a page's database exceeds its
     * quota.
     */
    protected static final int MAX_DATABASE_SIZE = 1024 * 1024;

    protected WebView mWebView;
    protected String mURL;
    protected String mADPageID;
    protected String mGAPageID;
    protected WebViewFragmentCallbacks mCallbacks;
    protected View mLoading;
    protected View mContainer;

    private View rootView;
    /**
     * Static, so every instance shares these; each onCreateView overwrites them from dimension
     * resources.
     */
    private static float MOTION_MOVE;
    private static float TOUCH_AREA;

    public static WebViewFragment newInstance(String url, String ADPageID, String GAPageID) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_AD_PAGE_ID, ADPageID);
        args.putString(ARG_GA_PAGE_ID, GAPageID);
        fragment.setArguments(args);

        return fragment;
    }

    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mURL = args.getString(ARG_URL);
            mADPageID = args.getString(ARG_AD_PAGE_ID);
            mGAPageID = args.getString(ARG_GA_PAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These views must be found before configureWebView and changeModeByInterNetState run,
        // since showError and displayLoading use rootView, mLoading and mContainer.
        rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        mContainer = rootView.findViewById(R.id.fragment_web_view_container);
        mLoading = rootView.findViewById(R.id.loading);

        int border = getResources().getColor(R.color.border);

        mWebView = configureWebView(rootView);
        changeModeByInterNetState();
        // Runs after the network check, so the container is set visible whatever that check found.
        displayLoading(false);

        rootView.findViewById(R.id.btn_overlay_home).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallbacks.onClickHomeButton();
                    }
                });

        rootView.findViewById(R.id.actionbar_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });

        MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
        TOUCH_AREA = getResources().getDimension(R.dimen.touch_area);

        // The URL is loaded last, once the WebView and Chrome clients are attached, so the first
        // page already passes through them.
        mWebView.loadUrl(getURL());

        return rootView;
    }

    /**
     * Type 1 is the offline case raised by changeModeByInterNetState and shows error_access; any
     * other type shows the generic error view and sends an analytics tag. Either view needs a
     * loading_button_cancel child, whose tap finishes the activity.
     */
    private void showError(int type) {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);

        int errorId = type == 1 ? R.id.error_access : R.id.error;
        if (type != 1) {
            AAUtils.sendAATag("エラーページ:トップAD", "エラーページ");
        }
        View view = rootView.findViewById(errorId);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.loading_button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
    }

    /**
     * ロード中のURL
     *
     * @return
     */
    public String getURL() {
        return mURL;
    }

    /**
     * 広告関係の表示を行うPage名
     */
    public String getAdPageID() {
        return mADPageID;
    }

    /**
     * インターネットに繋がっているかを返す
     *
     * @return true: 繋がっている false: オフライン
     */
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Enables JavaScript, DOM storage, geolocation, file access and plugins, then installs the two
     * clients and the JavaScript bridge. Needs an attached activity for the window flags, database
     * path and JsInterface.
     */
    protected WebView configureWebView(View rootView) {
        WebView webView = (WebView) rootView.findViewById(R.id.fragment_web_view_body);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // settings
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setGeolocationEnabled(true);
        /* for plugin */
        settings.setPluginState(WebSettings.PluginState.ON);

        // SDK_INT > 10 means API 11 or later, where the window hardware-acceleration flag is
        // available.
        if (Build.VERSION.SDK_INT > 10) {
            this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        String userAgentWeb = webView.getSettings().getUserAgentString();
        // Every request from this WebView carries the default user agent followed by " STORE-APP".
        webView.getSettings().setUserAgentString(userAgentWeb + " STORE-APP");

        if (mURL != null && mURL.indexOf("file:///") == 0) {
        }
        settings.setDomStorageEnabled(true);

        File file = this.getActivity().getDatabasePath("dbchache");
        settings.setDatabasePath(file.toString());

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        Activity activity = getActivity();
        JsInterface jsInterface = new JsInterface(activity);
        // Page scripts reach the JsInterface methods through a global object named android.
        webView.addJavascriptInterface(jsInterface, "android");

        return webView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with ClassCastException when the host activity does not implement
        // WebViewFragmentCallbacks.
        try {
            mCallbacks = (WebViewFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on every start, so the host hears about the page again each time the fragment
        // returns to the foreground.
        if (mGAPageID != null) {
            mCallbacks.onStartWebViewFragment(this, mGAPageID);
        }
    }

    /**
     * WebViewのキャッシュモードをインターネットの繋がりで変更する
     */
    private void changeModeByInterNetState() {
        // The cache mode is reset to LOAD_DEFAULT first so that a later call with a working
        // connection undoes an earlier cache-only setting.
        mWebView.getSettings().setAppCachePath("/webview/cache");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // インターネットに繋がらない場合キャッシュのみ読み込む
        if (!isNetworkAvailable()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            showError(1);
        }
    }

    /**
     * リロードをする
     */
    public void reloadWebView() {
        // Re-checks connectivity before reloading, so a reload while offline reads only from cache
        // and shows the access error.
        changeModeByInterNetState();
        mWebView.reload();
    }

    protected void displayOffline() {
        // Hides the loading view before showing the offline dialog, whose OK button just dismisses
        // it.
        displayLoading(false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage("インターネットがオフラインのようです。\n電波状況の良いところでアクセスしてください。");
        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Loading and content are mutually exclusive: exactly one of mLoading and mContainer is
     * visible after each call.
     */
    private void displayLoading(boolean enabled) {
        if (enabled) {
            mLoading.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
        } else {
            mLoading.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    public void scrollToTop() {
        mWebView.scrollTo(0, 0);
    }

    public void scrollTo(int x, int y) {
        mWebView.scrollTo(x, y);
    }

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Console messages from the page are dropped.
         */
        @Override
        public void onConsoleMessage(String msg, int lineNumber, String sourceID) {

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The geolocation prompt is delegated to WebViewHelper with the requesting origin and
            // callback.
            WebViewHelper.askGeolocation(getActivity(), origin, callback);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(MAX_DATABASE_SIZE);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Progress reaches 100 when loading finishes; focus is requested only then.
            if (newProgress == 100) {
                // ページ読み込み完了後にfocusを当てる
                webView.requestFocus(View.FOCUS_DOWN);
            }
        }
    }

    /**
     * my web view client.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The "app::safari::" marker is removed wherever it appears in the URL before routing;
            // replaceAll treats it as a pattern, which here contains no special characters.
            String replacedURL = url.replaceAll("app::safari::", "");
            if (replacedURL.indexOf("tsutayaapp://") == 0) {
                if (replacedURL.indexOf("tsutayaapp://store_search/") == 0) {
                    Intent i = new Intent(getActivity(), MyStoreActivity.class);
                    i.putExtra("STORE_ID", "");
                    i.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.animation_fadein, R.anim.move_out_left);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(replacedURL));
                    startActivity(intent);
                }
            } else if (replacedURL.indexOf("file://") == 0) {
                // Passes the original url, not replacedURL, so a stripped marker would still be
                // present here.
                mCallbacks.onUpdateContent(url, WebViewFragment.this);
            } else if (replacedURL.startsWith("http://www.store-app.example/webmagazine/") || replacedURL.startsWith("https://www.store-app.example/webmagazine/")
                    || replacedURL.startsWith("http://www.store-app.example/test/kono/")
                    || replacedURL.startsWith("http://www.store-app.example/movie/ms/asia/dc")) {
                // The trailing .html file name gets an m/ directory in front:
                // .../webmagazine/a/index.html becomes .../webmagazine/a/m/index.html. A URL with
                // a query after .html does not match and is passed unchanged.
                mCallbacks.onUpdateContent(replacedURL.replaceFirst("([\\w\\-_\\.]+\\.html)$", "m/$1"), WebViewFragment.this);
            } else {
                Uri uri = Uri.parse(replacedURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            // Returning true for every URL means the WebView never navigates on its own; each link
            // ends in an intent or a host callback.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the loading view for the new page; onPageFinished hides it again.
            displayLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            displayLoading(false);
            // The host is notified after the content is visible again.
            mCallbacks.onWebViewPageFinished(WebViewFragment.this);
            super.onPageFinished(view, url);
        }
    }

    public interface WebViewFragmentCallbacks {
        /**
         * Host contract: analytics start, in-app navigation requests, the home button and page
         * completion.
         */
        public void onStartWebViewFragment(WebViewFragment fragment, String gaPageID);

        public void onUpdateContent(String url, WebViewFragment fragment);

        public void onClickHomeButton();

        public void onWebViewPageFinished(WebViewFragment fragment);
    }

}
