/*
 * Callbacks that CommonModel posts to the thread that called fetchList; obj is the parsed instance
 * of the requested class, and pageId echoes the one given with the request.
 */
package jp.co.valrovex.android.ranking.api.model;

import com.android.volley.VolleyError;

public interface ModelInterface {

	void onFetchSuccess(Object obj, String pageId);

	void onFetchFailure(VolleyError error, String pageId);

}
