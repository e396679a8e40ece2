/*
 * Holds the parsed reply of the content search API: a count, plus a list of Content entries, each
 * with text, media URLs, a score and an optional list of Field entries. parseJson is called on a
 * throwaway instance and fills a new ContentResult. It writes the private fields of the nested
 * classes directly, which only code in this class can do, since those classes expose getters only.
 * A null or empty body, or any JSON structure error, yields null rather than a partial result.
 */
package jp.co.valrovex.pp.android.connector.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ検索APIの結果クラス
 */
public class ContentResult implements ResultBodyInterface {

    /**
     * シリアライズ用バージョンID
     */
    private static final long serialVersionUID = 1999436332046584978L;

    /**
     * コンテンツ情報
     */
    public static class Content implements Serializable {

        /**
         * シリアライズ用バージョンID
         */
        private static final long serialVersionUID = -3469473722728622L;
        /**
         * コンテンツのタイトル
         */
        public String getTitle() {
            return title;
        }

        /**
         * サムネイル画像のURL
         */
        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /**
         * コンテンツの説明
         */
        public String getDescription() {
            return description;
        }

        /**
         * コンテンツのフィールド情報
         */
        public List<Field> getFields() {
            // Null when the entry had no fields key or it was JSON null; an empty array gives an
            // empty list.
            return fields;
        }

        /**
         * ムービーのURL
         */
        public String getMovieUrl() {
            return movieUrl;
        }

        /**
         * トラッキング情報のURL
         */
        public String getTrackDictUrl() {
            return trackDictUrl;
        }

        /**
         * テクスチャ情報のURL
         */
        public String getTextureUrl() {
            return textureUrl;
        }

        /**
         * 認識スコア
         */
        public Integer getScore() {
            return score;
        }

        /** コンテンツのタイトル */
        private String title;

        /** サムネイル画像のURL */
        private String thumbnailUrl;

        /** コンテンツの説明 */
        private String description;

        /** コンテンツのフィールド情報 */
        private List<Field> fields;

        /** ムービーのURL */
        private String movieUrl;

        /** トラッキング情報のURL */
        private String trackDictUrl;

        /** テクスチャ情報のURL */
        private String textureUrl;

        /** 認識スコア */
        private Integer score;
    }

    /**
     * フィールド情報
     */
    public static class Field implements Serializable {

        /**
         * シリアライズ用バージョンID
         */
        private static final long serialVersionUID = 4198561943136702405L;

        /**
         * フィールドのグループ
         */
        public String getGroup() {
            return group;
        }

        /**
         * フィールドの種類
         */
        public String getType() {
            return type;
        }

        /**
         * フィールドのラベル
         */
        public String getLabel() {
            return label;
        }

        /**
         * フィールドの値
         */
        public String getValue() {
            return value;
        }

        /** フィールドのグループ */
        private String group;

        /** フィールドの種類 */
        private String type;

        /** フィールドのラベル */
        private String label;

        /** フィールドの値 */
        private String value;
    }

    /**
     * コンテンツ件数
     */
    public Integer getCount() {
        return count;
    }

    /**
     * コンテンツ情報
     */
    public List<Content> getContents() {
        return contents;
    }

    /**
     * コンテンツ検索リクエストの結果が空かチェックする
     *
     * @return TRUE:結果が空です FALSE:結果が空ではありません
     */
    public boolean isEmpty() {
        // True both when the reply had no contents array, which leaves the list null, and when the
        // array was present but empty; count is not consulted, so it may disagree with the list
        // size.
        if (contents == null || contents.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * JsonをParseする
     *
     * @return 解析結果のインスタンス
     */
    @Override
    public ContentResult parseJson(String resBody) {
        // The receiver is never modified; all parsed values go into this new instance.
        ContentResult result = new ContentResult();
        // An empty string counts as null, so a 200 reply with no body parses to null, not to an
        // empty result.
        if (resBody == null || resBody.length() == 0) {
            result = null;
        } else {
            List<Content> contents = new ArrayList<Content>();

            try {
                JSONObject json = new JSONObject(resBody);

                result.count = JsonUtils.getInt(json, "count");

                // isNull is true both for a missing key and for an explicit JSON null; either way
                // contents stays null and isEmpty reports true.
                if (!json.isNull("contents")) {
                    // If contents is not an array, getJSONArray throws JSONException, and the
                    // catch below discards the whole result.
                    JSONArray josnContents = json.getJSONArray("contents");
                    for (int i = 0; i < josnContents.length(); i++) {
                        // Every element must be a JSON object; a single malformed element makes
                        // the whole parse return null instead of skipping that entry.
                        JSONObject jsonContent = josnContents.getJSONObject(i);
                        Content content = new Content();
                        content.title = JsonUtils.getString(jsonContent, "title");
                        content.thumbnailUrl = JsonUtils.getString(jsonContent, "thumbnail_url");
                        content.description = JsonUtils.getString(jsonContent, "description");

                        // Same rule as for contents: a missing or null fields key leaves
                        // content.fields null.
                        if (!jsonContent.isNull("fields")) {
                            JSONArray josnFields = jsonContent.getJSONArray("fields");
                            List<Field> fields = new ArrayList<Field>();
                            // Fields keep the server's order; nothing here groups or sorts them by
                            // group or type.
                            for (int j = 0; j < josnFields.length(); j++) {
                                JSONObject jsonFields = josnFields.getJSONObject(j);
                                Field field = new Field();
                                field.group = JsonUtils.getString(jsonFields, "group");
                                field.type = JsonUtils.getString(jsonFields, "type");
                                field.label = JsonUtils.getString(jsonFields, "label");
                                field.value = JsonUtils.getString(jsonFields, "value");
                                fields.add(field);
                            }
                            content.fields = fields;
                        }

                        content.movieUrl = JsonUtils.getString(jsonContent, "movie_url");
                        content.trackDictUrl = JsonUtils.getString(jsonContent, "track_dict_url");
                        content.textureUrl = JsonUtils.getString(jsonContent, "texture_url");
                        content.score = JsonUtils.getInt(jsonContent, "score");
                        // Entries are appended in array order, so index i of the list matches
                        // index i of the JSON array.
                        contents.add(content);
                    }
                    // Assigned only after every entry has parsed; if any entry fails, the catch
                    // returns null instead.
                    result.contents = contents;
                }

            } catch (JSONException e) {
                // Throws away the count and any entries already read, so callers get the same null
                // as for an empty body.
                result = null;
            }
        }
        return result;
    }

    /** コンテンツ件数 */
    private Integer count;

    /** コンテンツ情報 */
    private List<Content> contents;
}
