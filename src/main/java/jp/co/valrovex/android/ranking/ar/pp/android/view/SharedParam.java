/*
 * Reads the default display's width and height into static fields when initialize is called with
 * an Activity; until then both stay 0.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.view;

import android.app.Activity;
import android.view.Display;

public class SharedParam {

    public static int sDisplaySizeWidth;
    public static int sDisplaySizeHeight;

    public static void initialize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        sDisplaySizeWidth = display.getWidth();
        sDisplaySizeHeight = display.getHeight();
    }
}
