/*
 * Holds one log record of item, title, shop and date strings, together with an error code and
 * message, a datalist of further records and a Header of paging values. Only twelve string fields
 * cross a parcel, written and read in the same order. Every other field, including errCd, datalist
 * and header, is null after unparceling. CREATOR rebuilds single records and arrays from that
 * parcel form.
 */
package jp.co.valrovex.android.ranking.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TLog extends BaseModel implements Parcelable {

    public String cccartnm1;
    public String errMsg;
    public String jikoku;
    public String kishucd;
    public String kishuryakunm;
    public String naibushncd;
    public String tenpocd;
    public String cccartcd1;
    public String cccartyakucd1;
    public String cccartyakunm1;
    public String cccnaiburenban;
    public String cccsakuhincd;
    public String kansu;
    public String chugenrecd;
    public String chugenrenm;
    public String daigenrecd;
    public String daigenrenm;
    public String itmcd;
    public String itmnm;
    public String jacketurl;
    public String sellrentdate;
    public String sellrentkbn;
    public String tenponm;
    public String titlenm;
    public String urlcd;
    public String rentshohincd;
    public String jan;
    /**
     * cccSakuhincd and cccsakuhincd differ only in case and are separate fields. Only cccSakuhincd
     * is parceled.
     */
    public String cccSakuhincd;
    public String errCd; // エラーコード
    public ArrayList<TLog> datalist; // データリスト
    public Header header;

    /**
     * 初期化
     */
    public TLog() {
    }

    /**
     * シリアライズ化
     *
     * @param in
     */
    public TLog(Parcel in) {
        // Reading starts with cccartnm1 and then jumps to itmcd, skipping the fields declared
        // between them, because writeToParcel writes exactly these twelve in this order.
        cccartnm1 = in.readString();
        itmcd = in.readString();
        itmnm = in.readString();
        jacketurl = in.readString();
        sellrentdate = in.readString();
        sellrentkbn = in.readString();
        tenponm = in.readString();
        titlenm = in.readString();
        urlcd = in.readString();
        rentshohincd = in.readString();
        jan = in.readString();
        cccSakuhincd = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(cccartnm1);
        parcel.writeString(itmcd);
        parcel.writeString(itmnm);
        parcel.writeString(jacketurl);
        parcel.writeString(sellrentdate);
        parcel.writeString(sellrentkbn);
        parcel.writeString(tenponm);
        parcel.writeString(titlenm);
        parcel.writeString(urlcd);
        parcel.writeString(rentshohincd);
        parcel.writeString(jan);
        parcel.writeString(cccSakuhincd);
    }

    // このクラスをArrayListで受け取るためのおまじない
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TLog createFromParcel(Parcel in) {
            return new TLog(in);
        }

        public TLog[] newArray(int size) {
            return new TLog[size];
        }
    };

    /**
     * ヘッダークラス
     *
     */
    public class Header {
        /**
         * Every paging value here, including the start and end index and the total count, is kept
         * as a String, so callers must parse it before doing arithmetic.
         */
        public String endindex;
        public String errorcd;
        public String errormsg;
        public String startindex;
        public String totalcount;
    }
}
