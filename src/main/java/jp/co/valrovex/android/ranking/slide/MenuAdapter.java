/*
 * Serves a fixed list of side-menu rows, pairing each position's R.integer id with the string at
 * the same index of R.array.menu_titles. Every bind sets the row again from scratch, so the coupon
 * mark is recomputed each time, and updateMenuList only asks the list to rebind.
 */
package jp.co.valrovex.android.ranking.slide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.util.CouponUtils;

/**
 * The side-menu items. Each row's view id is its R.integer.menu_* id; the coupon row shows the
 * new-coupon mark while a coupon is unread.
 */
public class MenuAdapter extends BaseAdapter {

	/**
	 * The order and length must match R.array.menu_titles; a shorter array would throw
	 * ArrayIndexOutOfBoundsException in getItem or getView.
	 */
	private static final int[] MENU_IDS = { R.integer.menu_ranking, R.integer.menu_release,
			R.integer.menu_storesearch, R.integer.menu_favorite, R.integer.menu_coupon, R.integer.menu_related,
			R.integer.menu_settings };

	private final Context context;
	private final String[] titles;

	public MenuAdapter(Context context) {
		this.context = context;
		titles = context.getResources().getStringArray(R.array.menu_titles);
	}

	/** Shows the coupon state as it is now. */
	public void updateMenuList() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return MENU_IDS.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		// The item id is the resource id, not the position.
		return MENU_IDS[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
		// Set on every bind because a recycled row may carry another position's id.
		row.setId(MENU_IDS[position]);
		((TextView) row.findViewById(R.id.menu_title)).setText(titles[position]);
		// Only the coupon row asks CouponUtils; every other row hides the mark.
		boolean unread = MENU_IDS[position] == R.integer.menu_coupon && CouponUtils.getCouponStatus(context);
		row.findViewById(R.id.menu_new).setVisibility(unread ? View.VISIBLE : View.GONE);
		return row;
	}
}
