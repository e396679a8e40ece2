/*
 * Holds one special-feature item with a number, size, image, link, text and title, plus an
 * optional nested contents list. The Parcel constructor and writeToParcel pair up through CREATOR:
 * two ints go first, then four strings, and reading must mirror that order. contents is not
 * parceled, so it is null after a round trip.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Special01 extends BaseModel implements Parcelable {
    public int contentsNo;
    public int contentsSize;
    public String imageUrl;
    public String linkUrl;
    public String text;
    public String title;
    public ArrayList<Special01> contents;

    public Special01() {
    }

    public Special01(Parcel in) {
        // The ints are read before any string, matching writeToParcel.
        contentsNo = in.readInt();
        contentsSize = in.readInt();
        imageUrl = in.readString();
        linkUrl = in.readString();
        text = in.readString();
        title = in.readString();
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {

        @Override
        public Special01 createFromParcel(Parcel in) {
            return new Special01(in);
        }

        @Override
        public Special01[] newArray(int size) {
            return new Special01[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(contentsNo);
        parcel.writeInt(contentsSize);
        parcel.writeString(imageUrl);
        parcel.writeString(linkUrl);
        parcel.writeString(text);
        parcel.writeString(title);
    }
}
