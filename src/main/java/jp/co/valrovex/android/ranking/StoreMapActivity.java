/*
 * Decides where the map starts and how the search results are coloured. With a STORE_ID, the
 * store's position comes from the local StoreDao and drives one store search; without one,
 * MapBaseActivity's location search runs and its first fix drives the search. Each result becomes
 * a pin in one of two overlays, chosen by whether the store is registered.
 */
package jp.co.valrovex.android.ranking;

import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.overlay.StoreOverlay;

/**
 * A store map: the store of STORE_ID and the stores around it, or the stores around the current
 * position when STORE_ID is empty; registered stores are red, the others purple.
 */
public class StoreMapActivity extends MapBaseActivity {

	private String storeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNaviTitle(R.string.find_shop_emap_title);
		findViewById(R.id.gps_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.infoText1)).setText(R.string.registered);
		((TextView) findViewById(R.id.infoText2)).setText(R.string.unregistered);
		initInfoView(R.layout.map_store_overlay);
		storeId = getIntent().getStringExtra("STORE_ID");
		// TextUtils.isEmpty treats a missing extra and an empty string alike; both start the
		// position search.
		if (TextUtils.isEmpty(storeId)) {
			startProgress();
			startSearchLocation();
			startRequestUpdateLocation();
		} else {
			showStore();
		}
	}

	/** Centres on the store, retrying while the store data is being updated. */
	private void showStore() {
		StoreDao dao = new StoreDao(this);
		try {
			GeoPoint point = dao.getStoreGeoData(storeId);
			setTitleText(dao.getStoreName(storeId));
			setTitleTextBlack();
			// A store without stored coordinates keeps its title, but the map does not move and no
			// search runs.
			if (point != null) {
				animateToWithZoom(point);
				startStoreSearch(point);
			}
		} catch (SQLException e) {
			// Retries every 1000 ms for as long as the store data throws SQLException; the DAO is
			// closed after each attempt.
			setTitleTextRed(getString(R.string.error_storedata_updating));
			mUiHandler.postDelayed(new Runnable() {
				public void run() {
					showStore();
				}
			}, 1000);
		} finally {
			dao.close();
		}
	}

	@Override
	public void goToCurrentLocation() {
		Location location = locationManager.getLastKnownLocation(locationProvider);
		// The flag lets only the first fix act, whether it came from the posted last known
		// location or from the listener.
		if (goToMyLocationFlg && location != null) {
			goToMyLocationFlg = false;
			// This also cancels the timeout armed by startSearchLocation.
			stopRequestUpdateLocation();
			myLocationOverlay.setCurrentLocation(location);
			GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			animateToWithZoom(point);
			startStoreSearch(point);
		}
	}

	@Override
	public void onGetLocationFailed() {
		super.onGetLocationFailed();
		// After the failure is shown, no later fix can move the map.
		stopRequestUpdateLocation();
		setTitleTextRed(getString(R.string.title_error_location));
	}

	@Override
	public boolean endStoreSearch(String[][] rows) {
		if (!super.endStoreSearch(rows)) {
			return false;
		}
		StoreOverlay registered = createStoreOverlay(R.drawable.pinred);
		StoreOverlay others = createStoreOverlay(R.drawable.pinpurple);
		StoreDao dao = new StoreDao(this);
		try {
			for (String[] row : rows) {
				// The pin's title is the store name and its snippet is the id, which showStoreInfo
				// puts in the detail link. The shown store skips the DAO check through the
				// short-circuit ||.
				OverlayItem item = new OverlayItem(new GeoPoint(Integer.parseInt(row[2]), Integer.parseInt(row[3])),
						row[1], row[0]);
				(row[0].equals(storeId) || dao.checkRegisteredStore(row[0]) ? registered : others).addPoint(item);
			}
		} finally {
			dao.close();
		}
		mapView.getOverlays().add(registered);
		mapView.getOverlays().add(others);
		mapView.invalidate();
		return true;
	}
}
