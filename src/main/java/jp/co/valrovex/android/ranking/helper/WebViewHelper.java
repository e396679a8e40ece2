/*
 * Collects the settings, clients and calls that the app's WebViews share: setWebSettings and
 * setWebChromeClient prepare a view, runJavaScript drives it from any thread, and destroy tears it
 * down.
 */
package jp.co.valrovex.android.ranking.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import jp.co.valrovex.android.ranking.R;

/**
 * Settings and calls shared by the app's WebViews.
 */
public class WebViewHelper {

	public static void acceptCookie(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	@SuppressWarnings("deprecation")
	public static void setWebSettings(WebView webView) {
		WebSettings setting = webView.getSettings();
		setting.setAllowFileAccess(true);
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setSupportZoom(false);
		setting.setGeolocationEnabled(true);
		setting.setDomStorageEnabled(true);
		File databasePath = webView.getContext().getDatabasePath("dbchache");
		setting.setDatabasePath(databasePath.toString());
		// The suffix is appended to the current string, so calling setWebSettings twice on one
		// view adds it twice.
		setting.setUserAgentString(setting.getUserAgentString() + " STORE-APP");
	}

	/** A page that asks for the position gets it once the user allows it. */
	public static void setWebChromeClient(final WebView webView) {
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				askGeolocation(webView.getContext(), origin, callback);
			}
		});
	}

	/** Asks the user whether the page's origin may read the position; the answer is not kept. */
	public static void askGeolocation(Context context, final String origin, final GeolocationPermissions.Callback callback) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is BUTTON_POSITIVE only for OK, so Cancel refuses the request.
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		// The dialog cannot be cancelled, so it ends only through a button and the callback always
		// gets an answer.
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.geolocation_prompt, origin))
				.setPositiveButton(R.string.ok, answer)
				.setNegativeButton(R.string.cancel, answer)
				.setCancelable(false)
				.show();
	}

	/** Runs a script (without "javascript:") in the page, on the UI thread. */
	public static void runJavaScript(final WebView webView, final String js) {
		// Posting to the main looper lets callers on any thread use the WebView, which must be
		// touched on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// evaluateJavascript exists from API 19; older versions run the script as a
				// javascript: URL.
				if (Build.VERSION.SDK_INT >= 19) {
					webView.evaluateJavascript(js, null);
				} else {
					webView.loadUrl("javascript:" + js);
				}
			}
		});
	}

	public static void destroy(Context context, WebView webView) {
		webView.stopLoading();
		// Clients are detached before destroy so that no page callback reaches them during
		// teardown; the view must not be used afterwards.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
	}
}
