/*
 * One product entry with code, name, image, model, card number, artist, genre, prices, update date
 * and list position; products holds nested entries of the same class.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductSellContent extends BaseModel implements Parcelable {
    public String productCd;
    public String productName;
    public String imageUrl;
    public String model;
    public String cardNo;
    public String artist;
    public String genre;
    public String price;
    public String buyPrice;
    public String buyGenre;
    public String updateDate;
    public int listNo;

    /**
     * Not parceled, so a copy rebuilt from a Parcel has products null.
     */
    public ArrayList<ProductSellContent> products;
    public ProductSellContent() {

    }
    /**
     * Reads the eleven strings and then listNo in exactly the order writeToParcel writes them;
     * adding a field means adding it at the same position on both sides. The inherited result,
     * message and count are not carried.
     */
    public ProductSellContent(Parcel in) {
        productCd = in.readString();
        productName = in.readString();
        imageUrl = in.readString();
        model = in.readString();
        cardNo = in.readString();
        artist = in.readString();
        genre = in.readString();
        price = in.readString();
        buyPrice = in.readString();
        buyGenre = in.readString();
        updateDate = in.readString();
        listNo = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ProductSellContent createFromParcel(Parcel in) {
            return new ProductSellContent(in);
        }

        public ProductSellContent[] newArray(int size) {
            return new ProductSellContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(productCd);
        parcel.writeString(productName);
        parcel.writeString(imageUrl);
        parcel.writeString(model);
        parcel.writeString(cardNo);
        parcel.writeString(artist);
        parcel.writeString(genre);
        parcel.writeString(price);
        parcel.writeString(buyPrice);
        parcel.writeString(buyGenre);
        parcel.writeString(updateDate);
        parcel.writeInt(listNo);
    }
}
