/*
 * Stand-in for the Google Maps v1 add-on's Projection: between points on the map and pixels of its
 * MapView, in the web-map scale of the MapView's zoom level (256 px for the world at level 0).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double pixelsPerMicrodegree() {
        return 256.0 * (1 << mapView.getZoomLevel()) / 360e6;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
        // Latitude is scaled linearly like longitude, unlike the add-on's Mercator projection,
        // which stretches it away from the equator.
        out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) / scale),
                center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) / scale));
    }
}
