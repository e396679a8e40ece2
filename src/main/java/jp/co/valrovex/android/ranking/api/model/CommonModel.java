/*
 * Generic fetcher that requests an API path on a background thread, parses the JSON into a class
 * the caller supplies, and reports to a ModelInterface on the thread that called fetchList. Each
 * response that parses is cached in the cache_data SharedPreferences under its path. getCache
 * reads that cache back, falling back to built-in JSON for a few paths, whenever the request fails
 * or Utils.isConnected reports no connection. In those fallback cases the listener first gets
 * onFetchFailure and then, if the cached JSON parses, onFetchSuccess for the same page ID.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.util.Utils;

public class CommonModel<T> extends BaseListModel {

	/**
	 * Set by each fetchList call and read by getCache, so concurrent calls on one instance share
	 * whichever context was given last.
	 */
	private Context context;

	public void fetchList(final Context context,
						  final Class<T> cls,
						  final String params,
						  final String pageID,
						  final ModelInterface listener) {
		// Passes a null tag, which is handed on to API.manager().GET.
		fetchList(context, cls, params, pageID, listener, null);
	}

	public void fetchList(final Context context,
			final Class<T> cls,
			final String params,
			final String pageID,
			final ModelInterface listener,
								  final String tag) {
		// Bound to the calling thread's Looper; posts run in the order they were made, which keeps
		// a failure ahead of the cached success that follows it.
		final Handler handler = new Handler();
		this.context = context;
		new Thread() {
			public void run() {

				if (Utils.isConnected(context)) {

					API.manager().GET(params, null, new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							try {

								SharedPreferences pref = context.getSharedPreferences(
										"cache_data", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								// Every path beginning with /Release? shares one cache slot, so
								// the latest such response replaces any earlier one; getCache
								// applies the same rule.
								if (params.startsWith("/Release?")) {
									editor.putString("/Release?", response);
								} else {
									editor.putString(params, response);
								}
								// The body is parsed before it is stored, so one that fails to
								// parse keeps the cached entry and is reported as a failure.
								final T model = mObjectMapper.readValue(response, cls);
								editor.commit();
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onFetchSuccess(model, pageID);
									}
								});
							} catch (final IOException e) {
								Log.e("API ERROR",e.toString());
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onFetchFailure(new ParseError(e), pageID);
									}
								});
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							// The failure is posted before the cache is read, so the listener sees
							// the failure first and may then see a success.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Log.e("error", error.toString());
									listener.onFetchFailure(error, pageID);
								}
							});
							// A null result means nothing is cached and no built-in default exists
							// for this path, so only the failure is reported.
							String json = getCache(params);
							if (json != null) {
								try {
									final T model = mObjectMapper.readValue(json, cls);
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onFetchSuccess(model, pageID);
										}
									});
								} catch (IOException e) {
									// A cached body that fails to parse is only printed; the
									// listener has already received its failure callback.
									e.printStackTrace();
								}
							}
						}
					}, tag);
				} else {

					handler.post(new Runnable() {
						@Override
						public void run() {
                            // The error text comes from this model's own message field, not from
                            // any server reply.
                            VolleyError message = new VolleyError(CommonModel.this.message);
							Log.e("error", "no internet connection");
							listener.onFetchFailure(message, pageID);
						}
					});
					// Same cache fallback as the error path, run here on the worker thread.
					String json = getCache(params);
					if (json != null) {
						try {
							final T model = mObjectMapper.readValue(json, cls);
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onFetchSuccess(model, pageID);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Looks up the cached body for params using the same key rule as the success path. Built-in
	 * JSON is used only while nothing is stored under exactly /ContentsView?apiKey= plus the
	 * current key, and only for the ContentsView, Special contentsNo 01 and 03, and
	 * RelationalService paths; a stored entry for params still wins over it. Example: with an
	 * empty cache, /Special?apiKey=K&contentsNo=03 returns the two-entry default; once
	 * /ContentsView?apiKey=K is stored, an uncached Special path returns null.
	 */
	private String getCache(String params) {
		String apikey = this.context.getString(R.string.apiKey);
		SharedPreferences preferences = this.context.getSharedPreferences(
				"cache_data", Context.MODE_PRIVATE);
		String json = null;
		String jsonTag = "/ContentsView?apiKey=" + apikey;
		String value = preferences.getString(jsonTag, null);

		if (value == null) {
			if (params.startsWith("/ContentsView")) {
				json = " {\"contents\":[{\"contentsNo\":\"01\",\"updateFlg\":1,\"viewFlg\":1},{\"contentsNo\":\"02\",\"updateFlg\":1,\"viewFlg\":1},{\"contentsNo\":\"03\",\"updateFlg\":1,\"viewFlg\":1},{\"contentsNo\":\"04\",\"updateFlg\":1,\"viewFlg\":0},{\"contentsNo\":\"05\",\"updateFlg\":1,\"viewFlg\":0},{\"contentsNo\":\"06\",\"updateFlg\":1,\"viewFlg\":1},{\"contentsNo\":\"07\",\"updateFlg\":1,\"viewFlg\":1},{\"contentsNo\":\"08\",\"updateFlg\":1,\"viewFlg\":0},{\"contentsNo\":\"09\",\"updateFlg\":1,\"viewFlg\":0}],\"result\":0,\"message\":\"\",\"count\":9}\n";
			} else if (params.startsWith("/Special?apiKey=" + apikey
					+ "&contentsNo=01")) {
				json = "{\"contents\":[{\"contentsNo\":\"01\",\"title\":\"\",\"text\":\"\",\"contentsSize\":1}],\"result\":0,\"message\":\"\",\"count\":1}\n";
			} else if (params.startsWith("/Special?apiKey=" + apikey
					+ "&contentsNo=03")) {
				json = "{\"contents\":[{\"contentsNo\":\"03\",\"title\":\"\",\"text\":\"\",\"contentsSize\":1},{\"contentsNo\":\"03\",\"title\":\"\",\"text\":\"\",\"contentsSize\":2}],\"result\":0,\"message\":\"\",\"count\":2}";
			} else if (params.startsWith("/RelationalService")) {
				json = "{\"contents\":[{\"title\":\"\",\"text\":\"\",\"contentsSize\":2}],\"result\":0,\"message\":\"\",\"count\":1}";
			}
		}

		String key = null;

		// Must match the key chosen when storing in fetchList, or cached /Release? responses would
		// not be found.
		if (params.startsWith("/Release?")) {
			key = "/Release?";
		} else {
			key = params;
		}
		return preferences.getString(key, json);

	}

}
