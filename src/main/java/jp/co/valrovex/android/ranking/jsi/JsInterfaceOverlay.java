/*
 * Gives a web page running in an overlay WebView a set of calls that act on the hosting
 * HomeActivity. These calls open links in an external viewer, show alert and yes/no dialogs whose
 * choice is reported back to the page through app.alertCallback, reload one of the activity's web
 * views, and show, load or close the overlay. Every method works on the activity and WebView
 * passed to the constructor. Most view changes are posted through a Handler instead of being run
 * at once.
 */
package jp.co.valrovex.android.ranking.jsi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Iterator;

import jp.co.valrovex.android.ranking.HomeActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsInterfaceOverlay {
	private HomeActivity activity;
	private WebView webView;
	private Handler handler = new Handler();
	
	public JsInterfaceOverlay(Context activity_, WebView webView) {
		// The cast means the Context passed in must be a HomeActivity, or construction fails with
		// a ClassCastException.
		this.activity = (HomeActivity) activity_;
		this.webView = webView;
	}
	
	public void blank(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(i);
	}
	
	public float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi over the 160 dpi baseline; at 320 dpi the factor is 2, so 10 dp
	    // becomes 20 px.
	    return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel: at 320 dpi, 20 px divides by 2 to give 10 dp.
	    return px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public String getBannerUrl() {
		return Utils.BANNER_URL;
	}
	
	public void log(String msg) {
	}
	
	public void destroy() {
		activity.finish();
	}
	
	public String getBannerOnclickUrl() {
		return Utils.BANNER_ONCLICK_URL;
	}
	
	public int getDisplayWidth() {
		// Reports the screen width in dp, not pixels: 1080 px at 480 dpi divides by 3 to give 360.
		return (int)convertPixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth(), activity);
	}
	
	public void alert(final String title, final String message) {
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton("OK", null);
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}

	public void confirm(final String title, final String message,
                 final String yesTitle, final String noTitle) {
		// Turns HTML line breaks into newlines so the plain TextView in the alert layout shows
		// them as separate lines.
		String message_ = message.replaceAll("<br>", "\n");
		String title_ = title;
		String yesTitle_ = yesTitle;
		String noTitle_ = noTitle;
		
		final String message_f = message_;
		final String title_f = title_;
		final String yesTitle_f = yesTitle_;
		final String noTitle_f = noTitle_;
		
		View messageView = LayoutInflater.from(activity).inflate(
				R.layout.alert, null);
		((TextView) messageView.findViewById(R.id.alert_message))
				.setText(message_f);

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title_f);
			builder.setView(messageView);
			// Yes reports 0 to the page and No reports 1. evaluateJavascript exists only from API
			// 19, so older devices run the same script through loadUrl.
			builder.setPositiveButton(yesTitle_f,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Handler().post(new Runnable() {

								@Override
								public void run() {
									if (Build.VERSION.SDK_INT >= 19) {
										webView.evaluateJavascript(
												"javascript:app.alertCallback(0);", null);
									} else {
										webView.loadUrl("javascript:app.alertCallback(0);");
									}
								}
							});
						}
					});
			builder.setNegativeButton(noTitle_f,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= 19) {
								webView.evaluateJavascript(
										"javascript:app.alertCallback(1);", null);
							} else {
								webView.loadUrl("javascript:app.alertCallback(1);");
							}
						}
					});
			builder.create();
			builder.show();
		} catch (Exception ex) {
		}
	}
	
	public void goToUrl(String url) {
		if (url != null) {
			// A URL with the app::safari:: prefix has it stripped and goes to an external viewer;
			// anything else loads in this WebView, and null is ignored.
			if (url.startsWith("app::safari::")) {
				Uri uri = Uri.parse(url.replaceAll("app::safari::", ""));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} else {
				webView.loadUrl(url);
			}
		}
	}
	
	public void reload(String page) {
		// Matching ignores case, so "LEFT" and "left" act alike; null or any unknown name reloads
		// this interface's own WebView.
		String str = page == null ? "" : page.toLowerCase();
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (str.equals("left")) {
					activity.getLeftWebPageView().getWebView().reload();
				}
				else if (str.equals("center")) {
					activity.getCenterWebPageView().getWebView().reload();					
				}
				else if (str.equals("right")) {
					activity.getRightWebPageView().getWebView().reload();
				} else if (str.equals("overlay")) {
					activity.getWebViewOverlay().reload();
				} else {
					webView.reload();
				}
			}
		});
	}
	
	public void closeOverlay(final String jsonString) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The overlay page is cleared before the JSON is read, so it ends blank even
					// when parsing fails.
					webView.loadDataWithBaseURL(null, "",
			                "text/html", "UTF-8", null);
					
					JSONObject jsonObject = new JSONObject(jsonString);
					Iterator<String> iterator = jsonObject.keys();
					
					// The loop runs only for a non-empty object. It tests for url on every pass,
					// so it loads that value on the first pass when the key exists, and otherwise
					// walks every key without loading anything.
					while(iterator.hasNext()){
						if (jsonObject.has("url")) {
							activity.loadUrlCenter(jsonObject.getString("url"));
							// loaded once, whatever other keys follow
							break;
						}
						
						iterator.next();
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Hiding in finally makes the overlay disappear whether or not the JSON
					// parsed.
					activity.getWebViewOverlay().setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	public void setWebViewOverlayVisible(final boolean isShow) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				activity.getWebViewOverlay().setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	
	public void setWebViewOverlayUrl(String url) {
		// Unlike the other overlay calls, this loads at once on the calling thread instead of
		// posting to the handler.
		activity.getWebViewOverlay().loadUrl(url);
	}
}
