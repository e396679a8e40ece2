/*
 * Keeps the favourites list as one JSON array string under "list" in the "favourite" preferences.
 * Each entry is an object with urlCd, image, title, cast and cccSakuhinCd, and urlCd is the field
 * used for matching. add, isAdded and remove each read the whole string, parse it, and write the
 * whole array back when it changes. restoreProducts overwrites the string with whatever it is
 * given.
 */
package jp.co.valrovex.android.ranking.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductHelper {

	private static final String PREF = "favourite";
	private static final String KEY = "list";

	/*
	 * 商品リストを取得
	 * @param context コンテキスト
	 * @param list  お気に入りリスト文字列
	 */
	public static String getAddedProducts(Context context, String list) {
		// Returns the stored array string as-is, or null when nothing has been stored.
		String s = null;
		try {
			SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			s = p.getString(KEY, null);
		} catch (Exception e) {

		}

		return s;
	}

    /**
     * お気に入り商品を追加します
     * @param context コンテキスト
     * @param urlCd 商品のURLCD
     * @return true 追加成功 false 追加失敗
     */
	public static boolean addProduct(Context context, String urlCd, String image, String title, String cast, String cccSakuhinCd) {
		boolean result = false;

		SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();

		JSONObject jsonObject = new JSONObject();
        // If the stored string is not a valid JSON array, parsing throws. The method then returns
        // false and writes nothing.
        try {
			jsonObject.put("urlCd", urlCd);
			jsonObject.put("image", image);
			jsonObject.put("title", title);
			jsonObject.put("cast", cast);
			jsonObject.put("cccSakuhinCd", cccSakuhinCd);
			JSONArray array = new JSONArray();
            String json = p.getString(KEY, null);
            // With no stored list, the new entry starts a fresh array.
            if (json != null) {
                array = new JSONArray(json);
            }
            // The entry is appended at the end. No existing entry with the same urlCd is replaced.
            array.put(jsonObject);
            editor.putString(KEY, array.toString());
            editor.commit();
            result = true;
		} catch (JSONException e) {
		}

        return result;
	}

    /**
     * お気に入り商品かどうか判定します
     * @param context コンテキスト
     * @param urlCd 商品のURLCD
     * @return true 既存 false
     */
	public static boolean isAdded(Context context, String urlCd) {

        boolean result = false;
		// With no stored list, the answer is false without parsing.
		String list = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null);
		if (list == null) {
			return result;
		}

		try {
			JSONArray array = new JSONArray(list);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				// An entry without urlCd makes getString throw. The catch below then ends the
				// search and returns false.
				if (jsonObject.getString("urlCd").equals(urlCd)) {
					return true;
				}
			}
		} catch (Exception e) {

		}

		return result;
	}


    /**
     * お気に入り商品を削除します
     * @param context コンテキスト
     * @param urlCd 商品のURLCD
     * @return true 削除成功 false 削除失敗
     */
	public static boolean removeProduct(Context context, String urlCd) {
		boolean result = false;

		SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

		String list = p.getString(KEY, null);

		try {
			if (list != null)
			{
				JSONArray preArray = new JSONArray(list);
				JSONArray proArray = new JSONArray();

				for(int i = 0;i<preArray.length();i++)
				{
					JSONObject jsonObject = preArray.getJSONObject(i);
					// Every entry whose urlCd matches is dropped, so repeated entries all go at
					// once.
					if(!jsonObject.getString("urlCd").equals(urlCd))
					{
						proArray.put(jsonObject);
					}
				}

				// The list is written back only if something was removed. For example, 3 entries
				// with one match gives length 2, which is saved and returns true; no match means
				// no write and false.
				if (proArray.length() != preArray.length()) {
					SharedPreferences.Editor editor = p.edit();
					editor.putString(KEY, proArray.toString());
					editor.commit();
					result = true;
				}
			}
        } catch(Exception e) {

        }

		return result;
	}


    /**
     * お気に入りリスト文字列をそのまま保存します
     * @param context コンテキスト
     * @param data お気に入りリスト文字列
     */
    public static void restoreProducts(Context context, String data) {
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = p.edit();
        // The data is stored unchecked. A value that is not a JSON array makes later add, remove
        // and isAdded calls fail.
        editor.putString(KEY, data);
    	editor.commit();
    }

}
