/*
 * Product sale response with a total count and a list of store entries.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductSell extends BaseModel implements Parcelable{
    public int totalCount;

    public ArrayList<ProductSellContent> store;

    public ProductSell() {
    }

    /**
     * Only totalCount passes through the parcel, so store and the inherited fields come back null
     * or 0.
     */
    public ProductSell(Parcel in) {
        totalCount = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ProductSell createFromParcel(Parcel in) {
            return new ProductSell(in);
        }

        public ProductSell[] newArray(int size) {
            return new ProductSell[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(totalCount);
    }
}
