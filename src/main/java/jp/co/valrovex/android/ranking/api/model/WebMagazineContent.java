/*
 * Holds one web magazine entry with a kind, size, image, link, text and title, a second set of
 * Main variants of four of those, a question URL and nested contents. Parceling carries only the
 * first six strings, written and read in the same order. The Main fields, questionUrl and contents
 * come back null.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class WebMagazineContent extends BaseModel implements Parcelable {
    public String contentsKind;
    /**
     * contentsSize is a String here, so any numeric use needs parsing first.
     */
    public String contentsSize;
    public String imageUrl;
    public String linkUrl;
    public String text;
    public String title;
    public String imageUrlMain;
    public String linkUrlMain;
    public String textMain;
    public String titleMain;


    public String questionUrl;

    public ArrayList<WebMagazineContent> contents;



    public WebMagazineContent(){
    }

    public WebMagazineContent(Parcel in){
        // Must read in the order writeToParcel writes: kind, size, image, link, text, title.
        contentsKind = in.readString();
        contentsSize = in.readString();
        imageUrl = in.readString();
        linkUrl = in.readString();
        text = in.readString();
        title = in.readString();
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {

        @Override
        public WebMagazineContent createFromParcel(Parcel in) {
            return new WebMagazineContent(in);
        }

        @Override
        public WebMagazineContent[] newArray(int size) {
            return new WebMagazineContent[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(contentsKind);
        parcel.writeString(contentsSize);
        parcel.writeString(imageUrl);
        parcel.writeString(linkUrl);
        parcel.writeString(text);
        parcel.writeString(title);
    }
}
