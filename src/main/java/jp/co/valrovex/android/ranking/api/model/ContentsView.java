/*
 * One class serves both as the ContentsView response, whose contents list holds the entries, and
 * as each entry with its number, update and view flags, name and links.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContentsView extends BaseModel implements Parcelable {

    public ArrayList<ContentsView> contents;
    public String contentsNo;
    public int updateFlg;
    public int viewFlg;
    public String contentsName;
    public String linkUrl;
    public String moreLinkUrl;

    public ContentsView() {
    }

    /**
     * Reads six fields in the same order writeToParcel writes them. contents and the inherited
     * result, message and count are not carried, so they come back null or 0; adding a field means
     * adding it at the same position on both sides.
     */
    public ContentsView(Parcel in) {
        contentsNo = in.readString();
        contentsName = in.readString();
        linkUrl = in.readString();
        moreLinkUrl = in.readString();
        updateFlg = in.readInt();
        viewFlg = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ContentsView createFromParcel(Parcel in) {
            return new ContentsView(in);
        }

        public ContentsView[] newArray(int size) {
            return new ContentsView[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(contentsNo);
        parcel.writeString(contentsName);
        parcel.writeString(linkUrl);
        parcel.writeString(moreLinkUrl);
        parcel.writeInt(updateFlg);
        parcel.writeInt(viewFlg);
    }
}
