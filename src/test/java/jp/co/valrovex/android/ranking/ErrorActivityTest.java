/*
 * Starts ErrorActivity with or without an "error" mode extra and checks how each mode closes. The
 * default mode swallows the back key and, on cancel, finishes with RESULT_OK (-1) and a "close"
 * flag. ERROR_ACCESS shows its own message and leaves the result at RESULT_CANCELED (0).
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class ErrorActivityTest {

    /**
     * A null mode leaves the extra out entirely, which is how the default mode is reached.
     */
    private Activity start(Integer mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class);
        if (mode != null) {
            intent.putExtra("error", mode);
        }
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    @Test
    public void errorModeClosesWithCloseResultAndIgnoresBack() {
        Activity activity = start(null);
        // dispatchKeyEvent returning true means the back press was consumed; the activity is
        // checked as finishing only after the cancel click.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.findViewById(R.id.loading_button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("close", false));
    }

    @Test
    public void accessErrorModeShowsItsLayoutAndKeepsTheDefaultResult() {
        Activity activity = start(ErrorActivity.ERROR_ACCESS);
        // The message is reached through the cancel button's parent and must be that panel's first
        // child.
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.loading_button_cancel).getParent();
        assertEquals(activity.getString(R.string.error_access_message), ((TextView) panel.getChildAt(0)).getText().toString());
        activity.findViewById(R.id.loading_button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
    }
}
