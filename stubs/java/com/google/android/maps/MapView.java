/*
 * Stand-in for the Google Maps v1 add-on's MapView, a plain map renderer: it draws no tiles, only a
 * plain ground and its overlays around a centre point, pans by drags, offers taps to its
 * overlays and lays out child views given a point on the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

    /** A child view's place: its alignment point stands on the map point. */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }

    /**
     * No apiKey attribute is read and any Context is taken, whereas the add-on's MapView throws
     * IllegalArgumentException when not created inside a MapActivity.
     */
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
        requestLayout();
        invalidate();
    }

    int zoomTo(int level) {
        zoomLevel = Math.max(1, Math.min(MAX_ZOOM, level));
        requestLayout();
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                Point p = projection.toPixels(params.point, null);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int x = p.x - ((params.alignment & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL ? w / 2 : 0);
                int y = p.y - ((params.alignment & Gravity.BOTTOM) == Gravity.BOTTOM ? h : 0);
                child.layout(x, y, x + w, y + h);
            }
        }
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
            // Each overlay is drawn once, with shadow false, while the add-on draws every overlay
            // first with shadow true, then false.
            overlay.draw(canvas, this, false);
        }
    }
}
