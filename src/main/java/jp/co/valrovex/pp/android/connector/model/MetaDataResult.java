/*
 * Parses the metadata API reply into a data URL and a hash; parseJson builds a new instance and
 * returns null for a null or empty body or on a JSONException.
 */
package jp.co.valrovex.pp.android.connector.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メタデータを取得するための結果クラス
 */
public class MetaDataResult implements ResultBodyInterface {

    /**
     * シリアライズ用バージョンID
     */
    private static final long serialVersionUID = -2107095574364363688L;

    /**
     * データURL
     */
    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * Hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * JsonをParseする
     *
     * @return 解析結果のインスタンス
     */
    @Override
    public MetaDataResult parseJson(String resBody) {
        // The receiver stays untouched; doRequest calls this on a throwaway instance and keeps
        // only the returned object.
        MetaDataResult result = new MetaDataResult();
        if (resBody == null || resBody.length() == 0) {
            result = null;
        } else {
            try {
                JSONObject json = new JSONObject(resBody);

                result.dataUrl = JsonUtils.getString(json, "data_url");
                result.hash = JsonUtils.getString(json, "hash");
            } catch (JSONException e) {
                // Reached if the text is not a JSON object or if reading either key throws; the
                // caller cannot tell this from an empty body.
                result = null;
            }
        }
        return result;
    }

    /** データURL */
    private String dataUrl;

    /** Hash */
    private String hash;

}
