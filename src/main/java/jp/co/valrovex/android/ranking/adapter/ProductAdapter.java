/*
 * Lists products for sale inside SellActivity, numbering each row and choosing which fields to
 * show from the activity's trading-card flag and current condition. The rows come from the
 * adapter's own public mList, which is filled through add, remove, clear or setList. Only clear
 * redraws by itself, so after add, remove or setList, notifyDataSetChanged must be called for the
 * change to show. getView reads the activity's state for every row, so a change of mode appears
 * once the list is redrawn.
 */
package jp.co.valrovex.android.ranking.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.SellActivity;
import jp.co.valrovex.android.ranking.api.model.ProductSellContent;

/**
 * Overrides add, remove, clear, getCount and getItem so that ArrayAdapter's own storage stays
 * unused and every change goes through mList.
 */
public class ProductAdapter extends ArrayAdapter<ProductSellContent> {

    Activity context;
    public ArrayList<ProductSellContent> mList;

    public ProductAdapter(Context context) {
        super(context, R.layout.list_item_product_sell);
        // Stored as an Activity for the inflater, but getView also casts it to SellActivity, so
        // rows can only be built when the adapter was created with that activity.
        this.context = (Activity) context;
        this.mList = new ArrayList<ProductSellContent>();
    }

    @Override
    public void clear() {
        mList.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void add(ProductSellContent object) {
        // Unlike clear, this does not call notifyDataSetChanged.
        mList.add(object);
    }
    
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public void remove(ProductSellContent object) {
        // Removes the first element equal to object by equals, without notifying.
        mList.remove(object);
    }

    @Override
    public ProductSellContent getItem(int position) {
        return mList.get(position);
    }

    static class ViewHolder {
        public TextView productPosition;
        public TextView productName;
        public TextView productModel;
        public TextView productGenre;
        public TextView productArtist;
        public TextView productPrice;
        public TextView productBuyPrice;
        public ImageView arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        /* optimized list layout */
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.list_item_product_sell, null);
            viewHolder = new ViewHolder();
            viewHolder.productPosition = (TextView) view.findViewById(R.id.productPosition);
            viewHolder.productName = (TextView) view.findViewById(R.id.productName);
            viewHolder.productModel = (TextView) view.findViewById(R.id.productModel);
            viewHolder.productGenre = (TextView) view.findViewById(R.id.productGenre);
            viewHolder.productArtist = (TextView) view.findViewById(R.id.productArtist);
            viewHolder.productPrice = (TextView) view.findViewById(R.id.productPrice);
            viewHolder.productBuyPrice = (TextView) view.findViewById(R.id.productBuyPrice);
            viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (viewHolder != null) {
            // Numbering is one-based: position 0 shows "1." and position 9 shows "10.".
            viewHolder.productPosition.setText(String.valueOf(position + 1) + ".");
            viewHolder.productName.setText(mList.get(position).productName);
            viewHolder.productModel.setText(mList.get(position).model);
            viewHolder.productBuyPrice.setText(context.getString(R.string.sell_product_buy_price)
                    + mList.get(position).buyPrice);
            /*
             * Display with trading card
             */
            if (((SellActivity) context).isTradingCard()) {
                // INVISIBLE rather than GONE, so the arrow still takes its space in the row while
                // hidden.
                viewHolder.arrow.setVisibility(View.INVISIBLE);
                viewHolder.productPrice.setText(context.getString(R.string.sell_product_card)
                        + mList.get(position).cardNo);
            } else {
                // Each branch sets both the visibility and the text, since a recycled row may come
                // from the other mode.
                viewHolder.arrow.setVisibility(View.VISIBLE);
                viewHolder.productPrice.setText(context.getString(R.string.sell_product_pirce)
                        + mList.get(position).price);
        	}
            /*
             * Genre and artist are shown only for conditions 0 and 1
             */
            if (((SellActivity) context).getCurrentCondition() == 1
                    || ((SellActivity) context).getCurrentCondition() == 0) {
                viewHolder.productGenre.setVisibility(View.VISIBLE);
                viewHolder.productArtist.setVisibility(View.VISIBLE);
                viewHolder.productGenre.setText(mList.get(position).genre);
                viewHolder.productArtist.setText(mList.get(position).artist);
            } else {
                // For any other condition the genre and artist views are hidden with GONE and keep
                // whatever text an earlier row left in them.
                viewHolder.productGenre.setVisibility(View.GONE);
                viewHolder.productArtist.setVisibility(View.GONE);
            }
            view.setTag(viewHolder);
        }
        return view;
    }

    /**
     * Returns the live list, not a copy; changes made through it reach the adapter without any
     * notification.
     */
    public ArrayList<ProductSellContent> getList() {
        return mList;
    }

    /**
     * Swaps in the caller's list object without notifying; from then on clear, add and remove
     * change that same list.
     */
    public void setList(ArrayList<ProductSellContent> mList) {
        this.mList = mList;
    }

}
