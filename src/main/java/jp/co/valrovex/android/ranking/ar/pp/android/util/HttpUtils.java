/*
 * Wraps the app's shared HttpUtils.getBytes for the AR code and turns an IOException into null;
 * other exceptions still propagate.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.util;

import java.io.IOException;

/**
 * Downloads for the AR screens.
 */
public class HttpUtils {

	/** The body of a GET, or null when the request fails. */
	public static byte[] getResource(String url) {
		try {
			return jp.co.valrovex.android.ranking.util.HttpUtils.getBytes(url, null);
		} catch (IOException e) {
			return null;
		}
	}
}
