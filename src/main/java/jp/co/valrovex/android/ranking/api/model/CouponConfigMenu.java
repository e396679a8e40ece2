/*
 * Response model wrapping a list of CouponConfig entries.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CouponConfigMenu extends BaseModel implements Parcelable{
	public ArrayList<CouponConfig> couponConfig;
	
	public CouponConfigMenu() {
	}
	
	/**
	 * Parcel round trips carry nothing: writeToParcel writes no data and this reads none, so
	 * couponConfig comes back null.
	 */
	public CouponConfigMenu(Parcel in) {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CouponConfigMenu createFromParcel(Parcel in) {
            return new CouponConfigMenu(in);
        }

        public CouponConfigMenu[] newArray(int size) {
            return new CouponConfigMenu[size];
        }
    };
}
