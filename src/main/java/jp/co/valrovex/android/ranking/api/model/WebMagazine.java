/*
 * Wraps the list of web magazine entries in contentsMain. Its parcel form carries no fields:
 * writeToParcel writes nothing and the Parcel constructor reads nothing. As a result, contentsMain
 * is null in an instance rebuilt by CREATOR.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 *
 * ウェブマガジンのクラス
 */
public class WebMagazine extends BaseModel implements Parcelable {
    public ArrayList<WebMagazineContent> contentsMain;

    public WebMagazine() {
    }

    public WebMagazine(Parcel in){}

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {

        @Override
        public WebMagazine createFromParcel(Parcel in) {
            return new WebMagazine(in);
        }

        @Override
        public WebMagazine[] newArray(int size) {
            return new WebMagazine[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
