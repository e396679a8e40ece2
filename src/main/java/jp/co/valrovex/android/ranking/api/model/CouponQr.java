/*
 * Response model holding a QR image path in qrpath.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponQr extends BaseModel implements Parcelable{
	public String qrpath;
	
	public CouponQr() {
	}
	
	/**
	 * No fields pass through the parcel in either direction, so qrpath comes back null.
	 */
	public CouponQr(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CouponQr createFromParcel(Parcel in) {
            return new CouponQr(in);
        }

        public CouponQr[] newArray(int size) {
            return new CouponQr[size];
        }
    };

}
