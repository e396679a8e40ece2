/*
 * Each getter calls isNull first, which is true both for an absent key and for a JSON null, and
 * only then calls the throwing org.json getter. A value of the wrong type still throws
 * JSONException.
 */
package jp.co.valrovex.pp.android.connector.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters that give null for a missing key or a JSON null.
 */
class JsonUtils {

    static Integer getInt(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getInt(key);
    }

    static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
