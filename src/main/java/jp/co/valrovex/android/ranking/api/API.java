/*
 * Sends HTTP requests through one Volley queue held by a process-wide API instance. The instance
 * comes from manager(), optionally after setup has given it a Context; GET or request then queues
 * a string request whose listeners Volley calls when the response or error arrives. A tag set on a
 * request lets cancelQueue drop all pending requests that carry it.
 */
package jp.co.valrovex.android.ranking.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.apache.http.client.HttpClient;

import java.util.Map;

import jp.co.valrovex.android.ranking.Globals;

public class API {

    static API _manager = null;

    private final String baseURL = "https://mobile-api.example/appapi";
    private RequestQueue mQueue;
    private Context mContext;

    public API() {

    }

    /**
     * Creates the singleton if needed and stores the context; once the queue has been built it is
     * never rebuilt, so a later setup does not change the context the queue was made with.
     */
    public static void setup(Context context) {
        _manager = manager();
        _manager.mContext = context;
    }

    public static synchronized API manager() {
        if (_manager == null) {
            _manager = new API();
        }
        return _manager;
    }

    public RequestQueue GET(String url, final Map<String, String> getParams,
            Response.Listener<String> succListener, Response.ErrorListener errorListener) {

        RequestQueue queue = this.request(Request.Method.GET, url, getParams, succListener,
                errorListener, null);

        return queue;
    }

    public RequestQueue GET(String url, final Map<String, String> getParams,
            Response.Listener<String> succListener, Response.ErrorListener errorListener, String tag) {

        RequestQueue queue = this.request(Request.Method.GET, url, getParams, succListener,
                errorListener, tag);

        return queue;
    }

    public RequestQueue request(int method, String url, final Map<String, String> getParams,
            Response.Listener<String> succListener, Response.ErrorListener errorListener, String tag) {

        // Any url not starting with http is taken as a path under baseURL; for example "/list"
        // becomes baseURL followed by "/list".
        if (!url.startsWith("http")) {
            url = baseURL + url;
        }
        RequestQueue queue = getRequestQueue();

        // Volley reads getParams only when it builds a request body, which it does for POST and
        // PUT, not for GET.
        StringRequest req = new StringRequest(method, url, succListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getParams;
            }
        };
        if (tag != null) {
            req.setTag(tag);
        }
        queue.add(req);

        return queue;
    }

    /**
     * Reads _manager directly, so manager() or setup() must have run before the first request.
     */
    private synchronized RequestQueue getRequestQueue() {
        // The queue is built once and always kept on _manager, so every instance shares it; the
        // lock keeps two first fetches from building two.
        if (_manager.mQueue == null) {
            HttpStack stack;
            HttpClient client = AndroidHttpClient
                    .newInstance(System.getProperty("http.agent"));
            stack = new HttpClientStack(client);
            if (mContext == null) {
                // Without an earlier setup call, the application context from Globals is used
                // instead.
                mContext = Globals.getAppContext();
            }
            _manager.mQueue = Volley.newRequestQueue(mContext, (HttpStack) stack);
        }
        return _manager.mQueue;
    }

    public static void cancelQueue(String tag) {
        // Does nothing until the first request has created the queue.
        if (_manager != null && _manager.mQueue != null) {
            _manager.mQueue.cancelAll(tag);
        }
    }

}
