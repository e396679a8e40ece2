/*
 * Stand-in for the Google Maps v1 add-on's MapView, a plain map renderer: it draws no tiles, only a
 * plain ground and its overlays around a centre point, pans by drags and offers taps to its
 * overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int MAX_ZOOM = 21;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(35681236, 139767125);
    private int zoomLevel = 15;
    private float lastX;
    private float lastY;
    private boolean dragged;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void moveTo(GeoPoint point) {
        center = point;
        invalidate();
    }

    int zoomTo(int level) {
        zoomLevel = Math.max(1, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoomLevel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            GeoPoint from = projection.fromPixels((int) lastX, (int) lastY);
            GeoPoint to = projection.fromPixels((int) event.getX(), (int) event.getY());
            dragged |= Math.abs(event.getX() - lastX) + Math.abs(event.getY() - lastY) > 0;
            moveTo(new GeoPoint(center.getLatitudeE6() + from.getLatitudeE6() - to.getLatitudeE6(),
                    center.getLongitudeE6() + from.getLongitudeE6() - to.getLongitudeE6()));
            break;
        case MotionEvent.ACTION_UP:
            if (!dragged) {
                GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(tapped, this)) {
                        break;
                    }
                }
            }
            break;
        default:
            break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
