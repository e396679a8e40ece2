/*
 * Holds one advertisement decoded from JSON through its Jackson property names, and can be passed
 * between Android components as a Parcel. It also tracks, per page, whether it is newer than the
 * last ad recorded as shown. isDisplay and updateLatestDisplayAd share one private
 * SharedPreferences file, keyed by the page ID followed by the ad number. After
 * updateLatestDisplayAd records an ad, isDisplay returns false for that page and ad until date
 * grows.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 広告のモデルクラス.
 */
public class Ad implements Parcelable {

    /**
     * Used as the name of the SharedPreferences file, not as a key inside it.
     */
    private static final String PREF_KEY = "PREF_AD_NOT_SHOW_AGAINS";

    @JsonProperty("ad_no")
    public int no;

    @JsonProperty("ad_link")
    public String linkURL;

    @JsonProperty("ad_image")
    public String imageURL;

    @JsonProperty("ad_date")
    public String date;

    @JsonProperty("ad_view_flg")
    public String viewFlg;

    @JsonProperty("ad_browser")
    public int status;

    @Override
    public int describeContents() {
        return 0;
    }

    public Ad() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them (no, linkURL, imageURL, date,
     * viewFlg, status); changing only one side misaligns every later field.
     */
    public Ad(Parcel in) {
        no = in.readInt();
        linkURL = in.readString();
        imageURL = in.readString();
        date = in.readString();
        viewFlg = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(no);
        parcel.writeString(linkURL);
        parcel.writeString(imageURL);
        parcel.writeString(date);
        parcel.writeString(viewFlg);
        parcel.writeInt(status);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    /**
     * Compares date, parsed as a decimal long, with the value last stored for this page and ad,
     * which is 0 when nothing was stored. Example: stored 100 and date "150" gives true, while
     * date "100" gives false. A date that is null or not a number makes parseLong throw
     * NumberFormatException.
     */
    public boolean isDisplay(String pageID, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);

        long lastDate = preference.getLong(pageID + no, 0L);
        long latestDate = Long.parseLong(this.date);

        // 前に表示した広告の時刻より最新の時間帯かどうかを返す
        if (latestDate > lastDate) {
            return true;
        }

        return false;
    }

    public void updateLatestDisplayAd(String pageID, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored time is on disk before this returns.
        preference.edit().putLong(pageID + no, Long.parseLong(this.date))
                .commit();
    }
}
