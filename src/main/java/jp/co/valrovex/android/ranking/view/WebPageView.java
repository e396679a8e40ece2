/*
 * Wraps a WebView inside an inflated layout with a title bar, a back button and a search button,
 * and exposes that layout through getLayout for the host to place on screen. The constructor wires
 * the settings, the URL-loading rules, a JavaScript bridge and the button handlers, then starts
 * loading the given URL at once. Several handlers cast the context to HomeActivity, so it must be
 * a HomeActivity. The public setters only toggle title-bar parts of the inflated layout.
 */
package jp.co.valrovex.android.ranking.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.HomeActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.helper.WebViewHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterface;

public class WebPageView extends View {
    private Context context = null;
    private View view = null;
    private WebView webView = null;
    private String url = null;

    /**
     * The context must be an Activity for the inflater cast and a HomeActivity for the
     * page-finished, search and long-press callbacks; a resId of -1 keeps the WebView's default
     * background.
     */
    public WebPageView(Context context, String url, int resId, final Boolean inFragment) {
        super(context);
        this.context = context;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        view = inflater.inflate(R.layout.fragment_webview, null);

        webView = (WebView) view.findViewById(R.id.fragment_webview_body);
        if (resId != -1) {
            // The background colour is cleared to fully transparent before the resource is set on
            // the WebView.
            webView.setBackgroundColor(0x00000000);
            webView.setBackgroundResource(resId);
        }
        WebViewHelper.setWebSettings(webView);
        WebViewHelper.setWebChromeClient(webView);

        webView.setWebViewClient(new WebViewClient() {
            /**
             * フラグメント内ではWebView内で読み込む。それ以外では tsutayaapp:// と app::safari:: のURLを外部で起動し、WebView内では読み込まない
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Inside a fragment every URL loads in the WebView itself; otherwise only the two
                // special forms below start an external view, and all other URLs are stopped by
                // returning true.
                if (inFragment) return false;
                if (url.indexOf("tsutayaapp://") == 0) {
                    // 別ブラウザで起動
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    WebPageView.this.context.startActivity(intent);
                    return true;

                } else if (url.startsWith("app::safari::")) { // 別ブラウザで起動
                    // The marker prefix is removed wherever it occurs and the rest is opened
                    // through ACTION_VIEW; the pattern holds no regex metacharacters, so
                    // replaceAll matches it literally.
                    url = url.replaceAll("app::safari::", "");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    WebPageView.this.context.startActivity(intent);
                    return true;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Reports every finished page to the host activity before the default handling runs.
            @Override
            public void onPageFinished(WebView view, String url) {
                ((HomeActivity) WebPageView.this.context).callbackPageFinished(10);
                super.onPageFinished(view, url);
            }
        });
        // Page scripts reach JsInterface under the global name "android"; it is handed this view
        // as well as the context.
        webView.addJavascriptInterface(new JsInterface(context, this), "android");
        webView.loadUrl(url);

        view.findViewById(R.id.fragment_imageview_search)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeActivity) WebPageView.this.context).getPageCount();
                    }
                });

        ImageView prevButton = (ImageView) view.findViewById(R.id.fragment_imageview_prev);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageView.this.webView.goBack();
            }
        });
        ImageView searchButton = (ImageView) view.findViewById(R.id.fragment_imageview_search);
        // A view holds a single click listener, so this one, set after the earlier one on the same
        // search icon, decides what a tap does: it loads the asset root into the host's overlay
        // WebView, shows it and moves focus to it.
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) WebPageView.this.context).getWebViewOverlay().loadUrl("file:///android_asset/");
                ((HomeActivity) WebPageView.this.context).getWebViewOverlay().setVisibility(View.VISIBLE);
                ((HomeActivity) WebPageView.this.context).getWebViewOverlay().requestFocus(View.FOCUS_DOWN);
            }
        });

        ViewGroup vg = (ViewGroup) view.findViewById(R.id.fragment_framelayout_title);
        // Long-pressing the title area opens the host's debug menu, and returning true stops a
        // normal click from following.
        vg.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((HomeActivity) WebPageView.this.context).openDebugMenu();
                return true;
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * The inflated layout, not this View, holds the visible UI, so hosts add what this returns.
     */
    public View getLayout() {
        return view;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setTitlebarVisible(boolean isShow) {
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.fragment_linearlayout_title);
        // GONE removes the title bar from layout, while the icon setters below use INVISIBLE so
        // their space is kept.
        ll.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setTitlebarPrevIconVisible(boolean isShow) {
        ImageView iv = (ImageView) view.findViewById(R.id.fragment_imageview_prev);
        iv.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOverlayButtonVisibility(boolean home, boolean left, boolean right) {
    }

    public void setTitlebarSearchIconVisible(boolean isShow) {
        ImageView iv = (ImageView) view.findViewById(R.id.fragment_imageview_search);
        iv.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Showing a text title hides the title image; setTitleImage does the reverse, so only one of
     * them is visible at a time.
     */
    public void setTitleText(String title) {
        TextView tv = (TextView) view.findViewById(R.id.fragment_textview_title);
        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
        view.findViewById(R.id.fragment_imageview_title)
                .setVisibility(View.INVISIBLE);
    }

    public void setTitleImage(int resId) {
        view.findViewById(R.id.fragment_textview_title).setVisibility(View.INVISIBLE);
        ImageView iv = (ImageView) view.findViewById(R.id.fragment_imageview_title);
        iv.setImageResource(resId);
        iv.setVisibility(View.VISIBLE);
    }
}
