/*
 * Holds one release entry, made of cast, category, format, image, product and date strings, and
 * can nest further entries in release. Parceling writes nine string fields in a fixed order, and
 * the Parcel constructor reads them back in that same order, so the two lists must change
 * together. The release list and releaseDateFormat are not parceled and come back null after a
 * round trip.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Release extends BaseModel implements Parcelable {

    public String cast;
    public String category;
    public String format;
    public String imageUrl;
    public String productId;
    public String productName;
    public String releaseDate;
    public String urlCd;
    public ArrayList<Release> release;
    public String model;
    public String releaseDateFormat;

    /**
     * 初期化
     */
    public Release() {
    }

    /**
     * シリアライズ化
     *
     * @param in
     */
    public Release(Parcel in) {
        // Reads must follow the exact order of writeToParcel. Parcel strings carry no names, so
        // swapping two lines would silently put the category into cast.
        cast = in.readString();
        category = in.readString();
        format = in.readString();
        imageUrl = in.readString();
        productId = in.readString();
        productName = in.readString();
        releaseDate = in.readString();
        urlCd = in.readString();
        model = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(cast);
        parcel.writeString(category);
        parcel.writeString(format);
        parcel.writeString(imageUrl);
        parcel.writeString(productId);
        parcel.writeString(productName);
        parcel.writeString(releaseDate);
        parcel.writeString(urlCd);
        parcel.writeString(model);

    }

    // このクラスをArrayListで受け取るためのおまじない
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Release createFromParcel(Parcel in) {
            return new Release(in);
        }

        public Release[] newArray(int size) {
            return new Release[size];
        }
    };
}
