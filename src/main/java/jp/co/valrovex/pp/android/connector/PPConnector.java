/*
 * Sends two kinds of requests to a server over plain HTTP: a GET for metadata, and a multipart
 * POST that carries a JPEG image for content search. Each public call builds its URI from
 * Config.host and passes the request to doRequest. doRequest gets a client from createHttpClient,
 * reads the body only on status 200, and hands it to a fresh instance of the given result class to
 * parse. The client lives in a static field shared by all instances, and doRequest shuts it down
 * and clears it after every request, so each call builds a new connection manager. Failures are
 * reported as a null return, not as exceptions.
 */
package jp.co.valrovex.pp.android.connector;

import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

import jp.co.valrovex.pp.android.connector.model.ContentResult;
import jp.co.valrovex.pp.android.connector.model.MetaDataResult;
import jp.co.valrovex.pp.android.connector.model.PPConnectorResult;
import jp.co.valrovex.pp.android.connector.model.ResultBodyInterface;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * PPConnector
 *
 * サーバと通信するためのコネクタ
 */
public class PPConnector {

    /** メタデータ取得APIのパス */
    public static final String GET_META_DATA_PATH = "/meta";

    /** メタデータ取得APIのバージョン */
    public static final String GET_META_DATA_VERSION = "1";

    /** コンテンツ検索APIのパス */
    public static final String SEARCH_CONTENTS_PATH = "/content";

    /** コンテンツ検索APIのバージョン */
    public static final String SEARCH_CONTENTS_VERSION = "2";

    /**
     * コネクタ用設定情報
     */
    public static class Config {

        /** サーバ名 */
        public String host;

        /** ポート番号 */
        public Integer port;

        /** コネクションタイムアウト時間 */
        public Integer connectionTimeout;

        /** ソケットタイムアウト時間 */
        public Integer socketTimeout;

        /** アプリケーションID */
        public String appId;
    }

    /**
     * コンストラクタ。
     *
     * @param config ライブラリ用設定情報
     */
    public PPConnector(Config config) {
        super();
        // The config is kept by reference, so later changes to its fields affect the next request;
        // host, appId, port and both timeouts are read on every call.
        this.config = config;
    }

    /**
     * メタデータ取得API。
     *
     * @return PPConnector結果情報
     */
    public PPConnectorResult getMetaData() {
        Uri.Builder uribuilder = new Uri.Builder();
        // encodedAuthority takes host as given, so it may include a port and must already be
        // escaped, while appendQueryParameter percent-encodes appId; the query becomes v=1&app=
        // followed by the app ID.
        uribuilder.scheme("http").encodedAuthority(this.config.host)
                .path(GET_META_DATA_PATH).appendQueryParameter("v", GET_META_DATA_VERSION)
                .appendQueryParameter("app", this.config.appId);
        String uri = uribuilder.build().toString();
        HttpGet get = new HttpGet(uri);

        // Returns null if the request or the parsing throws; otherwise the result body is null
        // whenever the status was not 200.
        return doRequest(get, MetaDataResult.class);
    }

    /**
     * サーバにコンテンツ検索要求を発行
     *
     * @param byteData 認識画像用バイトデータ
     * @return PPConnector結果情報
     */
    public PPConnectorResult searchContents(byte[] byteData) {
        // The bytes go into a part named snapshot, with filename snapshot.jpg and type image/jpeg,
        // whatever their real format is.
        ByteArrayBody mid = new ByteArrayBody(byteData, "image/jpeg", "snapshot.jpg");
        return searchContents(mid);
    }

    /**
     * サーバにコンテンツ検索要求を発行
     *
     * @param file 認識画像用ファイル
     * @return PPConnector結果情報
     */
    public PPConnectorResult searchContents(File file) {
        // Unlike the byte array variant, this part takes the file's own name as its filename.
        FileBody mid = new FileBody(file, "image/jpeg");

        return searchContents(mid);
    }

    /**
     * サーバにコンテンツ検索要求を発行
     *
     * @param mid 認識画像MIMEBodyPart
     * @return PPConnector結果情報
     */
    private PPConnectorResult searchContents(AbstractContentBody mid) {
        // パラメータを設定
        MultipartEntity multipartEntity = null;
        try {
            // These are the search form fields: v is the API version "2", os_t is fixed at "1",
            // and os_v is the Android release string of the running device.
            multipartEntity = new MultipartEntity();
            multipartEntity.addPart("v", new StringBody(SEARCH_CONTENTS_VERSION));
            multipartEntity.addPart("app", new StringBody(this.config.appId));
            multipartEntity.addPart("snapshot", mid);
            multipartEntity.addPart("os_t", new StringBody("1"));
            multipartEntity.addPart("os_v", new StringBody(Build.VERSION.RELEASE));

            // URI設定
            String uri = null;
            Uri.Builder uribuilder = new Uri.Builder();
            uribuilder.scheme("http").encodedAuthority(this.config.host)
                    .path(SEARCH_CONTENTS_PATH);
            // The search URI has no query string; all parameters travel in the multipart body.
            uri = uribuilder.build().toString();
            // リクエストを作成
            HttpPost post = new HttpPost(uri);
            post.setHeader("Connection", "Keep-Alive");
            post.setEntity(multipartEntity);

            // サーバーアクセス
            return doRequest(post, ContentResult.class);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure while building the parts returns null, the same value doRequest
            // uses for a failed request, so callers cannot tell the two apart.
            return null;
        } finally {
            // Runs after the request has finished or failed; any error from consumeContent is
            // swallowed so it cannot replace the return value.
            try {
                if (multipartEntity != null) {
                    multipartEntity.consumeContent();
                }
            } catch (Exception ssfe) {
                // 解放時のエラーは無視する
            }
        }
    }

    /**
     * サーバーアクセス
     *
     * @param req HTTPリクエスト
     * @param clazz リクエスト結果抽象クラス
     * @return PPConnector結果情報
     */
    private <T extends ResultBodyInterface> PPConnectorResult doRequest(HttpUriRequest req,
            Class<T> clazz) {
        try {
            // サーバ接続
            DefaultHttpClient httpClient = createHttpClient();
            // Connection, timeout and I/O errors are thrown here and end up in the catch below.
            HttpResponse res = httpClient.execute(req);
            HttpEntity entity = res.getEntity();

            // コンテンツ取得
            String resBody = null;
            int statusCode = res.getStatusLine().getStatusCode();
            // Only a 200 response has its entity read; for 204, 410 or any other status resBody
            // stays null, and both result classes turn that into a null body.
            if (statusCode == HttpStatus.SC_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                // The body is decoded as UTF-8, whatever charset the response declares.
                resBody = baos.toString("UTF-8");
            }

            // 結果をAPIごとの結果クラスに詰める
            ResultBodyInterface resultObj = clazz.newInstance().parseJson(
                    resBody);
            // newInstance needs a public no-argument constructor; that instance exists only to
            // call parseJson, which returns a separate object, and the status code is kept even
            // when that object is null.
            return new PPConnectorResult(statusCode, resultObj);
        } catch (Exception e) {
            // Every exception maps to null, including a failed newInstance.
            return null;
        } finally {
            // Runs on success and failure alike, so the static client never outlives a single
            // request.
            shutdown();
        }
    }

    /**
     * {@link DefaultHttpClient}のインスタンスを作る
     *
     * @return {@link DefaultHttpClient}のインスタンス
     */
    private DefaultHttpClient createHttpClient() {
        // A non-null client here was created by a request that has not yet reached shutdown.
        if (client != null) {
            return client;
        } else {
            SchemeRegistry sr = new SchemeRegistry();
            // The registered port is the default for http URIs whose authority has no port; port
            // and both timeouts are unboxed, so a null in any of them throws NullPointerException,
            // which doRequest turns into a null result.
            sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    this.config.port));

            HttpParams params = new BasicHttpParams();
            // Both timeouts are in milliseconds, and 0 means no limit.
            HttpConnectionParams.setConnectionTimeout(params, this.config.connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, this.config.socketTimeout);
            // false leaves Nagle's algorithm enabled; the buffer below is 1024 * 8 = 8192 bytes.
            HttpConnectionParams.setTcpNoDelay(params, false);
            HttpConnectionParams.setSocketBufferSize(params, 1024 * 8);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            // This manager is what shutdown() closes, which releases every socket it holds.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, sr);
            client = new DefaultHttpClient(cm, params);
            return client;
        }
    }

    /**
     * リソースの回収
     */
    private void shutdown() {
        if (client != null) {
            // Closes all connections and drops the reference, so the next createHttpClient call
            // builds a new client.
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    /** ライブラリ用設定情報 */
    private Config config;

    /**
     * httpクライアント
     */
    private static DefaultHttpClient client;
}
