/*
 * Stand-in for the Google Maps v1 add-on's Overlay: something MapView draws over its map and
 * offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
