/*
 * Stand-in for the Google Maps v1 add-on's MapActivity (the add-on library is not served by any
 * registry). A plain Activity base, with the add-on's one abstract member.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
