/*
 * Holds a per-store purchase summary: a store id and name, a product count, per-kind purchase
 * counts and a buy flag, with store listing further entries. writeToParcel sends the two strings
 * and then six ints, in an order that differs from the field declarations. The Parcel constructor
 * must read that same order. The store list is not parceled.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SumaryInfo extends BaseModel implements Parcelable {

    public int buyFlg;
    public int bookBuyCount;
    public int mediaBuyCount;
    public int tcBuyCount;
    public int gameBuyCount;
    public int storeProductCount;
    public String storeId;
    public String storeName;
    public ArrayList<SumaryInfo> store;

    /**
     * 初期化
     */
    public SumaryInfo() {
    }

    /**
     * シリアライズ化
     *
     * @param in
     */
    public SumaryInfo(Parcel in) {
        storeId = in.readString();
        storeName = in.readString();
        // The write order, not the declaration order, is the contract here. For example,
        // mediaBuyCount comes before bookBuyCount because writeToParcel writes it that way.
        storeProductCount = in.readInt();
        mediaBuyCount = in.readInt();
        bookBuyCount = in.readInt();
        tcBuyCount = in.readInt();
        gameBuyCount = in.readInt();
        buyFlg = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(storeId);
        parcel.writeString(storeName);
        parcel.writeInt(storeProductCount);
        parcel.writeInt(mediaBuyCount);
        parcel.writeInt(bookBuyCount);
        parcel.writeInt(tcBuyCount);
        parcel.writeInt(gameBuyCount);
        parcel.writeInt(buyFlg);

    }

    // このクラスをArrayListで受け取るためのおまじない
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SumaryInfo createFromParcel(Parcel in) {
            return new SumaryInfo(in);
        }

        public SumaryInfo[] newArray(int size) {
            return new SumaryInfo[size];
        }
    };
}
