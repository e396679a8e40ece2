/*
 * Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        // Moves at once, without the add-on's animation.
        mapView.moveTo(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }
}
