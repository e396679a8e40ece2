/*
 * Replacement for android.net.http.AndroidHttpClient, which the platform jar no longer has: an
 * HttpClient with the given user agent, handing on to Apache HttpClient 4.5.
 */
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    public static HttpClient newInstance(String userAgent) {
        // Redirects are followed here, while the platform client follows none.
        return HttpClients.custom().setUserAgent(userAgent).useSystemProperties().build();
    }
}
