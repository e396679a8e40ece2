/*
 * Coupon entry model; only sendId, leadingFcid, fcnm and fcid travel through a Parcel.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponInfo extends BaseModel implements Parcelable{
	public String sendId;
	public String leadingFcid;
	public String leadingFcnm;
	public String fcid;
	public String fcnm;
	public int couponFlg;
	public String[] canpainPeriod;
	public String sendYmd;
	public String couponSendType;
	public String fcItem;
	public String insentive;
	public String item1;
	public String item2;
	public String item3;
	public String item4;
	public String item5;
	public String tokuten1;
	public String tokuten2;
	public String comment;
	
	
	public CouponInfo() {
		
	}
	
	/**
	 * Reads in the write order sendId, leadingFcid, fcnm, fcid. The two orders must stay in step,
	 * because swapping fcid and fcnm on only one side would exchange their values. Every other
	 * field comes back null or 0.
	 */
	public CouponInfo(Parcel in) {
		sendId = in.readString();
		leadingFcid = in.readString();
		fcnm = in.readString();
		fcid = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CouponInfo createFromParcel(Parcel in) {
            return new CouponInfo(in);
        }

        public CouponInfo[] newArray(int size) {
            return new CouponInfo[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(sendId);
		parcel.writeString(leadingFcid);
		parcel.writeString(fcnm);
		parcel.writeString(fcid);
	}
}
