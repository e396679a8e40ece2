/*
 * Every request goes through getBytes. It opens one HttpURLConnection, applies the timeouts and
 * the optional Cookie header, rejects any status but 200 and reads the whole body into memory. The
 * other methods only decode those bytes in a charset or supply the cookie.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GETs that return the body as text; callers run them off the UI thread.
 */
public class HttpUtils {

	/**
	 * Milliseconds, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 10000;

	public static String getAscii(String url, String charset) throws IOException {
		return getAscii(url, charset, null);
	}

	/** GET with the given Cookie header; a status other than 200 is an IOException. */
	public static String getAscii(String url, String charset, String cookie) throws IOException {
		return new String(getBytes(url, cookie), charset);
	}

	/** The body of a GET with the given Cookie header; a status other than 200 is an IOException. */
	public static byte[] getBytes(String url, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// The status is checked before the body is read, so an error page is never returned as
			// text.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			// In finally, so the connection is released on errors too.
			connection.disconnect();
		}
	}

	/** GET in UTF-8 with the cookies the app's web pages hold for the URL. */
	public static String getAscii(Context context, String url) throws IOException {
		// Cookies come from the shared CookieManager; when it has none for the URL, the null
		// leaves the Cookie header off.
		return getAscii(url, "UTF-8", CookieManager.getInstance().getCookie(url));
	}

	/** GET in UTF-8; null when it fails. */
	public static String connect(String url) {
		try {
			return getAscii(url, "UTF-8", null);
		} catch (IOException e) {
			return null;
		}
	}
}
