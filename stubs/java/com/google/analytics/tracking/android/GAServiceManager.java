/*
 * Stand-in for Google Analytics v2's GAServiceManager: dispatching sends the queued page views to the
 * log, as no analytics server can be had.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private final List<String> pending = new ArrayList<String>();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    synchronized void queue(String appScreen) {
        pending.add(appScreen);
    }

    public synchronized void dispatch() {
        for (String appScreen : pending) {
            Log.i("GAServiceManager", "view " + appScreen);
        }
        pending.clear();
    }
}
