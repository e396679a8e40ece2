/*
 * Image entry with a count, an image URL and a link URL mapped by Jackson property names, plus
 * width and height fields that are not parceled.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Image extends BaseModel implements Parcelable {

    /**
     * Declares its own count, hiding BaseModel.count; this field is the one written to the parcel.
     */
    @JsonProperty("count")
    public int count;

    @JsonProperty("imageUrl")
    public String imageUrl;

    @JsonProperty("linkUrl")
    public String linkUrl;

    public int imageWidth ;
    public int imageHeight ;

    public Image() {
    }

    /**
     * Reads count, imageUrl and linkUrl in write order; imageWidth and imageHeight are not carried
     * and come back 0.
     */
    public Image(Parcel in) {
        count = in.readInt();
        imageUrl = in.readString();
        linkUrl = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(count);
        parcel.writeString(imageUrl);
        parcel.writeString(linkUrl);
    }
}
