/*
 * Shows coupon rows from a Coupon response and marks each one read or unread against the sendId
 * list loaded from CouponDao. setData stamps the shop name and id onto every coupon, keeps the
 * response's own list, sorts it and refreshes the display. getView then fills each row from that
 * list and the read set. The read set is loaded once in the constructor, so a row changes colour
 * after its coupon is read only when getAllCouponRead runs again and the list is redrawn.
 */
package jp.co.valrovex.android.ranking.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.api.model.Coupon;
import jp.co.valrovex.android.ranking.api.model.CouponInfo;
import jp.co.valrovex.android.ranking.model.CouponDao;

/**
 * Keeps its own list instead of ArrayAdapter's storage, which is why getCount and getItem are
 * overridden; ArrayAdapter's inherited add or clear would not touch mList.
 */
public class ListCouponAdapter extends ArrayAdapter<CouponInfo> {

    private ArrayList<CouponInfo> mList;
    private Activity mContext;
    private ArrayList<String> mListCouponReaded;

    public ListCouponAdapter(Context context) {
        super(context, R.layout.item_list_coupon);
        this.mList = new ArrayList<CouponInfo>();
        // The cast fails for any Context that is not an Activity; getView needs the Activity for
        // its layout inflater and resources.
        this.mContext = (Activity) context;
        getAllCouponRead();
    }

    static class ViewHolder {
        public TextView text1, text2, text3;
        public LinearLayout background;
    }

    public int getCount() {
        return mList.size();
    }

    public CouponInfo getItem(int position) {
        return mList.get(position);
    }

    /**
     * Sets the coupon list, copying the shop name and id into each coupon
     * 
     * @param data
     */
    public void setData(Coupon data) {
        // A null response or a null couponInfo list leaves the current rows and display untouched.
        if (data != null) {
            ArrayList<CouponInfo> listCoupon = data.data.couponInfo;
            if (listCoupon == null)
                return;
            for (int i = 0; i < listCoupon.size(); i++) {
                listCoupon.get(i).fcnm = data.data.fcnm;
                listCoupon.get(i).fcid = data.data.fcid;
            }
            // The adapter holds the response's list object itself, so the fcnm and fcid writes
            // above, the sorting and a later clearData all act on that Coupon's couponInfo too.
            this.mList = listCoupon;
            sortList();
            notifyDataSetChanged();
        }
    }

    /**
     * Get all coupon had read into Database
     */
    public void getAllCouponRead() {
        // Replaces the read set with every id the database returns and closes the DAO right after;
        // getView checks each item's sendId against this set.
        CouponDao mCouponDao = new CouponDao(mContext);
        mListCouponReaded = mCouponDao.getCouponAll();
        mCouponDao.close();
    }

    /**
     * Clear all data from List
     */
    public void clearData() {
        mList.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        /* optimized list layout */
        if (view == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            view = inflater.inflate(R.layout.item_list_coupon, null);
            viewHolder = new ViewHolder();
            viewHolder.text1 = (TextView) view.findViewById(R.id.text1);
            viewHolder.text2 = (TextView) view.findViewById(R.id.text2);
            viewHolder.text3 = (TextView) view.findViewById(R.id.text3);
            viewHolder.background = (LinearLayout) view.findViewById(R.id.background);
            // The holder is stored as the tag so that a recycled row skips the findViewById
            // lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // canpainPeriod must hold at least two entries, a start and an end, because both are read
        // for the third text.
        CouponInfo item = mList.get(position);
        /*
         * Item 1
         */
        viewHolder.text1.setText(getTextItemIncentive(item));
        /*
         * Item 2
         */
        viewHolder.text2.setText(item.fcnm);
        /*
         * Item 3
         */
        viewHolder.text3.setText(converPeriodTime(item.canpainPeriod[0], item.canpainPeriod[1]));
        /*
         * Read
         */

        if (mListCouponReaded.contains(item.sendId)) {
            // Both branches set the colour because a recycled row may still carry the other state.
            viewHolder.background.setBackgroundColor(mContext.getResources().getColor(
                    android.R.color.white));
        } else {
            viewHolder.background.setBackgroundColor(mContext.getResources().getColor(
                    R.color.unread_coupon));
        }

        return view;
    }

    /**
     * Builds the text for item 1
     * 
     * @param item
     * @return
     */
    private String getTextItemIncentive(CouponInfo item) {
        // The fallback string is used only when all six parts are empty strings.
        String text = item.item1 + item.item2 + item.item3 + item.item4 + item.item5 + item.insentive;
        if (text == null || text.equals("")) {
            text = mContext.getString(R.string.empty_item_incentive);
        }
        return text;
    }

    /**
     * Formats the campaign period for item 3
     * 
     * @param date1
     * @param date2
     * @return
     */
    private String converPeriodTime(String date1, String date2) {
        // Parses the raw values as yyyyMMdd and writes them as year, month and day separated by
        // dots, followed by the Japanese weekday name in brackets.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
        SimpleDateFormat sdf_real = new SimpleDateFormat("yyyy. MM. dd (E)",
                Locale.JAPANESE);
        // A value that fails to parse is shown as it came; the " ～ " separator is added only when
        // the end date parses, so a bad end value is joined to the start with no separator.
        String result_date1 = date1;
        String result_date2 = date2;
        try {
            Date result = sdf.parse(date1);
            result_date1 = sdf_real.format(result);
        } catch (ParseException e) {
        }

        try {
            Date result = sdf.parse(date2);
            result_date2 = " \uff5e " + sdf_real.format(result);
        } catch (ParseException e) {
        }
        return result_date1 + result_date2;
    }

    /**
     * Sort the array list
     */
    public void sortList() {
        // The first pass orders by sendYmd, greater string first. The second compares sendId, also
        // greater first, only for entries with equal sendYmd and reports every other pair as
        // equal; Collections.sort is stable, so pairs reported equal keep their order from the
        // first pass. Because sendIds are compared as strings, "9" sorts before "10", since '9' is
        // greater than '1'.
        Collections.sort(mList, new SortSendYmd());
        Collections.sort(mList, new SortSendId());
    }

    class SortSendYmd implements Comparator<CouponInfo> {
        @Override
        public int compare(CouponInfo e1, CouponInfo e2) {
            return e2.sendYmd.compareTo(e1.sendYmd);
        }
    }

    class SortSendId implements Comparator<CouponInfo> {
        @Override
        public int compare(CouponInfo e1, CouponInfo e2) {
            if (e1.sendYmd.equals(e2.sendYmd)) {
                return e2.sendId.compareTo(e1.sendId);
            } else {
                return 0;
            }
        }
    }

}
