/*
 * Stand-in for Google Analytics v2's Tracker: a page view is queued for the next dispatch.
 */
package com.google.analytics.tracking.android;

public class Tracker {

    public void trackView(String appScreen) {
        GAServiceManager.getInstance().queue(appScreen);
    }
}
