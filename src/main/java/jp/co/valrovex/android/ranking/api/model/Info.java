/*
 * Plain data for one information item; every field is public, and the list field nests further
 * items of the same type.
 */
package jp.co.valrovex.android.ranking.api.model;

import java.util.ArrayList;

/**
 * An information (news) item; the /Info response holds them in list. Times are "yyyyMMddHHmmss".
 */
public class Info extends BaseModel {
    public int infoId;
    public String title;
    public String text;
    public String viewTime;
    public String updateTime;
    public String linkUrl;
    public String linkTitle;
    public ArrayList<Info> list;
}
