/*
 * Builds a section from an org.json object. It reads a title and two links, turns the first
 * element of the contentsUpper array into one ContentsUpper, and turns each element of
 * contentsLower into a ContentsLower, in order. Missing string keys become empty strings through
 * optString.
 */
package jp.co.valrovex.android.ranking.api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentsMiddle {

    public String title;
    public String linkUrl;
    public String moreLinkUrl;
    public ContentsUpper contentsUpper;
    public ArrayList<ContentsLower> contentsLowers = new ArrayList<ContentsLower>();

    public ContentsMiddle(JSONObject jsonObject){
        title = jsonObject.optString("title");
        linkUrl = jsonObject.optString("linkUrl");
        moreLinkUrl = jsonObject.optString("moreLinkUrl");
        // Expects contentsUpper to be a non-empty array: optJSONArray returns null for a missing
        // key and optJSONObject returns null for a missing element, and either case throws
        // NullPointerException here.
        contentsUpper = new ContentsUpper(jsonObject.optJSONArray("contentsUpper").optJSONObject(0));
        // contentsLower must likewise be present; an empty array leaves contentsLowers empty.
        JSONArray jsLower = jsonObject.optJSONArray("contentsLower");
        for (int i = 0;i < jsLower.length(); i++){
            contentsLowers.add(new ContentsLower(jsLower.optJSONObject(i)));
        }
    }

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing ContentsMiddle.
     */
    public class ContentsUpper {
        public String contentsType;
        public String title;
        public String imageUrl;
        public String linkUrl;
        public String text;

        public ContentsUpper(JSONObject contentsUpper){
            title = contentsUpper.optString("title");
            text = contentsUpper.optString("text");
            imageUrl = contentsUpper.optString("imageUrl");
            linkUrl = contentsUpper.optString("linkUrl");
            contentsType = contentsUpper.optString("contentsType");
        }
    }

    public class ContentsLower {
        public String title;
        public String imageUrl;
        public String linkUrl;
        public String text;


        public ContentsLower(JSONObject jsonObject){
            title = jsonObject.optString("title");
            text = jsonObject.optString("text");
            imageUrl = jsonObject.optString("imageUrl");
            linkUrl = jsonObject.optString("linkUrl");
        }
    }
}
