/*
 * Fetches the ad list for one page from the PageAd endpoint on a background thread and hands the
 * result back to the thread that called fetchList. The response body is parsed by Jackson into a
 * fresh AdModel, and its entry array becomes the list passed to onFetchAdListSuccess. Network
 * errors and bodies that fail to parse go to onFetchAdListFailure. Both callbacks carry the page
 * ID, so one receiver can tell concurrent requests apart.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.api.API;

public class AdModel extends BaseListModel {

	@JsonProperty("entry")
	public ArrayList<Ad> list;

	private AdModelCallbacks mCallbacks;

	public void fetchList(final String pageID, final Context context) {
		// Created on the calling thread, so that thread needs a Looper; every callback is posted
		// through this handler.
		final Handler handler = new Handler();

		new Thread() {
			public void run() {
				// The context must implement AdModelCallbacks, or this cast throws
				// ClassCastException on the worker thread.
				mCallbacks = (AdModelCallbacks) context;

				// pageID is sent as tapNo, and the API key comes from a string resource.
				String uri = "/PageAd?apiKey="
						+ context.getString(R.string.apiKey) + "&tapNo="
						+ pageID + "&viewFlg=1";

				API.manager().GET(uri, null, new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						try {
							final AdModel model = mObjectMapper.readValue(
									response, AdModel.class);
							handler.post(new Runnable() {
								@Override
								public void run() {
									mCallbacks.onFetchAdListSuccess(
											model.list, pageID);
								}
							});
						} catch (final IOException e) {
							// A body that fails to parse is logged and reported as a failure.
							e.printStackTrace();
							handler.post(new Runnable() {
								@Override
								public void run() {
									mCallbacks.onFetchAdListFailure(new ParseError(e), pageID);
								}
							});
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mCallbacks.onFetchAdListFailure(error, pageID);
							}
						});
					}
				}
				);
			}
		}.start();
	}

	public interface AdModelCallbacks {
		void onFetchAdListSuccess(ArrayList<Ad> list, String pageID);

		void onFetchAdListFailure(VolleyError error, String pageID);
	}
}
