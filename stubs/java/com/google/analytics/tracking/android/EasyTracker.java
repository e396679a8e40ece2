/*
 * Stand-in for Google Analytics v2's EasyTracker (the SDK is served by no registry): keeps the
 * context it is given and hands out the one Tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();
    private Context context;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void activityStop(Activity activity) {
        GAServiceManager.getInstance().dispatch();
    }
}
