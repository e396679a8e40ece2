/*
 * Keeps a list of points, draws one shared marker at each and hit-tests taps against the same
 * screen rectangles, so what is drawn and what is tappable always agree. A hit goes to
 * MapBaseActivity.showStoreInfo.
 */
package jp.co.valrovex.android.ranking.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.MapBaseActivity;

/**
 * Store pins of one colour; a tapped pin opens the store's information on the map screen.
 */
public class StoreOverlay extends Overlay {

	private final Drawable marker;
	private final MapBaseActivity activity;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public StoreOverlay(Drawable marker, MapBaseActivity activity) {
		this.marker = marker;
		this.activity = activity;
	}

	public void addPoint(OverlayItem item) {
		items.add(item);
	}

	/** The pin's bounds on screen: the marker stands on its point. */
	private Rect bounds(OverlayItem item, MapView mapView) {
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		// The bottom centre of the marker sits on the point. Example: a point at (100, 200) with a
		// 40×60 marker gives the rectangle (80, 140)-(120, 200).
		return new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (OverlayItem item : items) {
			// The single drawable is moved before each draw, so afterwards its bounds are those of
			// the last item.
			marker.setBounds(bounds(item, mapView));
			marker.draw(canvas);
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (OverlayItem item : items) {
			// The first item, in the order added, whose rectangle holds the tap wins. True
			// consumes the tap, and false lets other overlays see it.
			if (bounds(item, mapView).contains(tap.x, tap.y)) {
				activity.showStoreInfo(item);
				return true;
			}
		}
		return false;
	}
}
