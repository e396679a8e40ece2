/*
 * Coupon detail response whose data extends CouponInfo with delivery, campaign, item, link and
 * mail text fields.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponDetail extends BaseModel implements Parcelable{
	
	public Data data;
	/**
	 * Non-static inner class, so each Data belongs to a CouponDetail. It redeclares fcid, fcnm,
	 * fcItem and couponSendType, which hides the CouponInfo fields of the same names. Code that
	 * holds a Data through a CouponInfo reference reads the inherited fields instead, and there
	 * couponSendType is a String rather than an int.
	 */
	public class Data extends CouponInfo {
		public int couponSendType;
		public String freeText;
		public String birthMonth;
		
		public String qrcodeText;
		public String canpainDays;
		public String charge;
		public String tsutaad1;
		public String tsutaad2;
		public String tsutaad3;
		public String tsutaad4;
		public String tsutaad1_url;
		public String tsutaad2_url;
		public String tsutaad3_url;
		public String tsutaad4_url;
		public String tokuban;
		public String item1_1;
		public String item1_2;
		public String item1_3;
		public String item1_4;
		public String item1_5;
		public String fcid;
		public String fcnm;
		public String fcItem;
		public String fcInfo;
		public String insentive1;
		public String comment1;
		public String tcard;
		public String topURL;
		public String mlType;
		public String mlmenuId;
		public String mailText;
		public String mailServiceUrl;
		public String subjectText;
		public String couponUrl;
		public String fcDetailUrl;
		public String couponText;
		public String couponTextUnder;
		public String couponYear;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public CouponDetail() {
		
	}
	
	/**
	 * Reads nothing and writeToParcel writes nothing, so data comes back null.
	 */
	public CouponDetail(Parcel in) {
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CouponDetail createFromParcel(Parcel in) {
            return new CouponDetail(in);
        }

        public CouponDetail[] newArray(int size) {
            return new CouponDetail[size];
        }
    };
}
