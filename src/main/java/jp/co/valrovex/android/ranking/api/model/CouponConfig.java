/*
 * Model for one coupon configuration entry with MenuID, links and Type strings; it implements
 * Parcelable but writes no fields.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponConfig extends BaseModel implements Parcelable{

    public String MenuID;
    public String links;
    public String Type;

    public CouponConfig() {
    }

    /**
     * Reads nothing, matching writeToParcel, so every field of a rebuilt instance is null or 0.
     */
    public CouponConfig(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CouponConfig createFromParcel(Parcel in) {
            return new CouponConfig(in);
        }

        public CouponConfig[] newArray(int size) {
            return new CouponConfig[size];
        }
    };
}
