/*
 * Groups the fixed values for the server connection, namely host, port and two timeout values,
 * along with an application id and the URL of the free area page.
 */
package jp.co.valrovex.android.ranking.ar.pp.android;

public interface Const {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SERVER_HOST = "ap.p-play.net";
    public static final Integer SERVER_PORT = 80;
    public static final Integer SERVER_CONNECTION_TIMEOUT = 5000;
    public static final Integer SERVER_SOCKET_TIMEOUT = 10000;

    /* フリーエリアURL */
    public static final String FREE_AREA_URL = "http://www.rental-shop.example/smartphone/ap/ar/topics.html";
}
