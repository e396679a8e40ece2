/*
 * Holds the map, the location search and the store search that the map screens share, and leaves
 * subclasses to decide what a found position or a list of stores means. A position search starts
 * with startSearchLocation, which picks a provider and arms a 15-second timeout, and then
 * startRequestUpdateLocation, which subscribes to updates. The first fix, or a position already
 * known, reaches goToCurrentLocation; a missing provider or the timeout reaches
 * onGetLocationFailed instead. A store search fetches JSON off the UI thread and hands the rows to
 * endStoreSearch on it, and a tapped pin opens a balloon whose tap starts the store's page.
 */
package jp.co.valrovex.android.ranking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.valrovex.android.ranking.overlay.StoreOverlay;
import jp.co.valrovex.android.ranking.util.HttpUtils;

/**
 * A content screen with a store map: the current position, store searches around a point and the
 * information of a tapped store pin.
 */
public class MapBaseActivity extends ContentsBaseActivity {

	private static final String STORE_URL = "https://mobile-api.example/appapi/Store";
	/**
	 * Milliseconds to wait for a fix before giving up; a location update cancels it first.
	 */
	private static final int LOCATION_TIMEOUT = 15000;
	/**
	 * Zoom level used by animateToWithZoom whenever the map jumps to a point.
	 */
	private static final int ZOOM = 15;

	protected MapView mapView;
	protected LocationManager locationManager;
	protected String locationProvider;
	protected CurrentLocationOverlay myLocationOverlay;
	/**
	 * Set by startSearchLocation; subclasses clear it on the first fix they handle, so later fixes
	 * do not move the map again.
	 */
	protected boolean goToMyLocationFlg = false;
	protected boolean FLAG_GET_CURRENT_LOCATION = true;
	/**
	 * True for 1000 ms after a pin tap: showStoreInfo sets it, and a delayed runnable on
	 * mUiHandler clears it.
	 */
	protected boolean onPinTapping = false;

	/**
	 * The store balloon; null until initInfoView runs, and both the map-tap overlay and
	 * showStoreInfo skip it while it is null.
	 */
	private View infoView;

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A fix arrived, so the pending timeout must not report a failure later.
			mUiHandler.removeCallbacks(locationTimeout);
			goToCurrentLocation();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable locationTimeout = new Runnable() {
		public void run() {
			onGetLocationFailed();
		}
	};

	/** The blue dot of the current position. */
	public static class CurrentLocationOverlay extends Overlay {

		private GeoPoint point;

		public void setCurrentLocation(Location location) {
			// Degrees become integer micro-degrees, truncated: a latitude of 35.6812 gives
			// 35681200.
			point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Nothing is drawn until setCurrentLocation has run once.
			if (point != null) {
				Point p = mapView.getProjection().toPixels(point, null);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLUE);
				// The 8 is in density-independent units: on a screen of density 2.0 the dot's
				// radius is 16 pixels.
				canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = (MapView) findViewById(R.id.mapview);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		myLocationOverlay = new CurrentLocationOverlay();
		mapView.getOverlays().add(myLocationOverlay);
		// a tap on the map itself, not on a pin, closes the balloon
		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint point, MapView map) {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}
				// Returning false leaves the tap unconsumed, so other overlays such as store pins
				// still receive it.
				return false;
			}
		});
	}

	public Handler getMUiHandler() {
		return mUiHandler;
	}

	/** The balloon shown over the map for a tapped store, from the given layout. */
	public void initInfoView(int layoutRes) {
		// The map is passed as parent only to get its layout parameters; the balloon is then added
		// by hand and starts hidden.
		infoView = LayoutInflater.from(this).inflate(layoutRes, mapView, false);
		infoView.setVisibility(View.GONE);
		mapView.addView(infoView);
	}

	/** Shows a tapped store's name in the balloon at its pin; a tap on it opens the store's page. */
	public void showStoreInfo(final OverlayItem item) {
		onPinTapping = true;
		if (infoView != null) {
			((TextView) infoView.findViewById(R.id.store_name)).setText(item.getTitle());
			// Anchored at the pin's point with BOTTOM_CENTER, so the balloon's bottom edge sits
			// centred on the pin and moves with the map.
			infoView.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
			infoView.setVisibility(View.VISIBLE);
			infoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName(MapBaseActivity.this, pageScreen());
					// The item's snippet carries the store id, so the detail page opens for that
					// store.
					intent.putExtra("URL", "store_detail.html?storeId=" + item.getSnippet());
					startActivity(intent);
				}
			});
		}
		mUiHandler.postDelayed(new Runnable() {
			public void run() {
				onPinTapping = false;
			}
		}, 1000);
	}

	/** The screen a store's page opens in: the caller's (extra CLASSNAME), or the plain content screen. */
	private String pageScreen() {
		String screen = getIntent().getStringExtra("CLASSNAME");
		return screen != null ? screen : ContentsBaseActivity.class.getName();
	}

	/** Looks for the current position; goToCurrentLocation runs when one is known. */
	public void startSearchLocation() {
		goToMyLocationFlg = true;
		// Best enabled provider with no requirements. It is null when every provider is off, which
		// fails at once and also makes startRequestUpdateLocation do nothing.
		locationProvider = locationManager.getBestProvider(new Criteria(), true);
		if (locationProvider == null) {
			onGetLocationFailed();
			return;
		}
		// Removing first means repeated calls restart the 15-second window rather than stacking
		// timeouts.
		mUiHandler.removeCallbacks(locationTimeout);
		mUiHandler.postDelayed(locationTimeout, LOCATION_TIMEOUT);
		// The timeout stays armed on this path, so a subclass's goToCurrentLocation must cancel
		// it; StoreMapActivity's does this through stopRequestUpdateLocation.
		if (locationManager.getLastKnownLocation(locationProvider) != null) {
			// a position already known is taken at once, after the caller is done
			mUiHandler.post(new Runnable() {
				public void run() {
					goToCurrentLocation();
				}
			});
		}
	}

	public void startRequestUpdateLocation() {
		// Needs the provider chosen by startSearchLocation, so it must run after it; zero time and
		// distance limits deliver every fix.
		if (locationProvider != null) {
			FLAG_GET_CURRENT_LOCATION = false;
			locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
		}
	}

	public void stopRequestUpdateLocation() {
		// Cancels the timeout as well, so stopping never leaves a late failure report behind.
		mUiHandler.removeCallbacks(locationTimeout);
		locationManager.removeUpdates(locationListener);
	}

	public void onGetLocationFailed() {
		endProgress();
	}

	/** Called when a position is known; screens move their map there. */
	public void goToCurrentLocation() {
	}

	public void setTitleText(String title) {
		((TextView) findViewById(R.id.gps_title)).setText(title);
	}

	public void setTitleTextRed() {
		((TextView) findViewById(R.id.gps_title)).setTextColor(Color.RED);
	}

	public void setTitleTextRed(String title) {
		setTitleText(title);
		setTitleTextRed();
	}

	public void setTitleTextBlack() {
		((TextView) findViewById(R.id.gps_title)).setTextColor(Color.BLACK);
	}

	public void animateToWithZoom(GeoPoint point) {
		mapView.getController().animateTo(point);
		mapView.getController().setZoom(ZOOM);
	}

	public void startProgress() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	public void endProgress() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/** Searches the stores nearest the point; endStoreSearch gets them as {id, name, latE6, lonE6}. */
	public void startStoreSearch(final GeoPoint point) {
		final String url = storeSearchUrl(point);
		new AsyncTask<Void, Void, String[][]>() {
			@Override
			protected String[][] doInBackground(Void... params) {
				try {
					// Any failure, whether network, JSON or a missing key, ends in the catch and
					// yields null, which endStoreSearch reports as a network error.
					JSONArray entry = new JSONObject(HttpUtils.getAscii(url, "UTF-8")).getJSONArray("entry");
					String[][] rows = new String[entry.length()][];
					for (int i = 0; i < rows.length; i++) {
						JSONObject store = entry.getJSONObject(i);
						// Coordinates stay as the server's strings; StoreMapActivity parses them
						// as micro-degree integers.
						rows[i] = new String[] { store.getString("storeId"), store.getString("storeName"),
								store.getString("lat"), store.getString("lon") };
					}
					return rows;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String[][] rows) {
				// Runs on the UI thread, so endStoreSearch may touch views.
				endStoreSearch(rows);
			}
		}.execute();
	}

	protected String storeSearchUrl(GeoPoint point) {
		// Coordinates are sent in micro-degrees, e.g. lat=35681200; subclasses append further
		// parameters to this string.
		return STORE_URL + "?apiKey=" + getString(R.string.apiKey) + "&lat=" + point.getLatitudeE6() + "&lon="
				+ point.getLongitudeE6();
	}

	/** Takes the stores found; false when the search failed. Earlier store pins are removed. */
	public boolean endStoreSearch(String[][] rows) {
		endProgress();
		// Walks from the end so that removing index i does not shift the overlays still to be
		// checked; old pins are removed even when the new search failed.
		for (int i = mapView.getOverlays().size() - 1; i >= 0; i--) {
			if (mapView.getOverlays().get(i) instanceof StoreOverlay) {
				mapView.getOverlays().remove(i);
			}
		}
		if (rows == null) {
			setTitleTextRed(getString(R.string.title_error_network));
			return false;
		}
		// An empty entry array counts as a success and shows a count of 0.
		setTitleText(getString(R.string.store_count, rows.length));
		setTitleTextBlack();
		return true;
	}

	public StoreOverlay createStoreOverlay(int drawableRes) {
		return new StoreOverlay(getResources().getDrawable(drawableRes), this);
	}

	/** The header's current-position button. */
	public void onClickCurrentLocation(View view) {
		// startSearchLocation must come first, because startRequestUpdateLocation needs the
		// provider it chooses.
		startProgress();
		startSearchLocation();
		startRequestUpdateLocation();
	}

	@Override
	public void onPause() {
		// No location update or timeout fires while the screen is paused.
		stopRequestUpdateLocation();
		super.onPause();
	}
}
