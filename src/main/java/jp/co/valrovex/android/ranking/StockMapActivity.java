/*
 * Narrows the store map to stores that hold one product: the search runs as in StoreMapActivity,
 * with the intent's PRODUCT_KEY appended to each store search request.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;

/**
 * The stores around the current position that have the product of PRODUCT_KEY in stock.
 */
public class StockMapActivity extends StoreMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNaviTitle(R.string.stock_map_title);
	}

	@Override
	protected String storeSearchUrl(GeoPoint point) {
		return super.storeSearchUrl(point) + "&productKey=" + getIntent().getStringExtra("PRODUCT_KEY");
	}
}
