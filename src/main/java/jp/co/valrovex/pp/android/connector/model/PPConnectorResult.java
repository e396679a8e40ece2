/*
 * Pairs the HTTP status code of one request with its parsed body, and offers checks for the three
 * statuses callers act on: 200, 204 and 410. With the two result classes in use, the body is null
 * for every status other than 200, because only a 200 body is read and parsed.
 */
package jp.co.valrovex.pp.android.connector.model;

import java.io.Serializable;

import org.apache.http.HttpStatus;

/**
 * PPConnectorのAPI実行の結果クラス
 */
public class PPConnectorResult implements Serializable {

    /**
     * シリアライズ用バージョンID
     */
    private static final long serialVersionUID = 7091204439056742339L;

    /**
     * コンストラクタ
     *
     * @param statusCode HTTPステータスコード
     * @param resultBody ResultBodyInterface
     */
    public PPConnectorResult(int statusCode, ResultBodyInterface resultBody) {
        super();
        this.httpStatusCode = statusCode;
        this.resultBody = resultBody;
    }

    /**
     * HTTPステータスコードが200OKの場合にTRUE
     *
     * @return TRUE:200OK
     */
    public boolean isOk() {
        return httpStatusCode == HttpStatus.SC_OK;
    }

    /**
     * リクエストのURLがサービス終了しているか確認する。
     *
     * @return true:サービス終了している。
     */
    public boolean isEndOfService() {
        // SC_GONE is 410, which this class reads as the service having ended.
        return httpStatusCode == HttpStatus.SC_GONE;
    }

    /** コンテンツ検索してコンテンツが無い場合にTRUE */
    public boolean isNoContent() {
        // SC_NO_CONTENT is 204; no body is read for it, so getResultBody returns null in this
        // case.
        return httpStatusCode == HttpStatus.SC_NO_CONTENT;
    }

    /**
     * HTTPステータスコード
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Json結果の抽象クラス
     */
    public ResultBodyInterface getResultBody() {
        // Declared as the interface type, so callers cast it to MetaDataResult or ContentResult
        // depending on which API they called.
        return resultBody;
    }

    /** HTTPステータスコード */
    private int httpStatusCode;

    /** Json結果の抽象クラス */
    private ResultBodyInterface resultBody;
}
