/*
 * Coupon response model whose data holds an fcid, an fcnm, a count and a list of CouponInfo.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Coupon extends BaseModel implements Parcelable{
	public Data data;
	
	public class Data {
		public String fcid;
		public String fcnm;
		public int count;
		public ArrayList<CouponInfo> couponInfo;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public Coupon() {}
	
	/**
	 * The parcel carries no fields, so a Coupon rebuilt here has data null and the inherited
	 * fields at their defaults.
	 */
	public Coupon(Parcel in) {}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
