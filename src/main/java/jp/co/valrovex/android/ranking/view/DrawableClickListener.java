/*
 * Hit-tests a TextView's compound drawable by the touch position, since the drawable itself
 * receives no touch events.
 */
package jp.co.valrovex.android.ranking.view;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listeners that react to a tap on a compound drawable of a TextView.
 */
public class DrawableClickListener {

	/** Calls onDrawableClick when the right drawable is tapped; other touches go on as usual. */
	public abstract static class RightDrawableClickListener implements View.OnTouchListener {

		private final TextView view;

		public RightDrawableClickListener(TextView view) {
			this.view = view;
		}

		public abstract boolean onDrawableClick();

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Index 2 of getCompoundDrawables is the right drawable.
			Drawable right = view.getCompoundDrawables()[2];
			if (right != null && event.getAction() == MotionEvent.ACTION_UP
					&& event.getX() >= view.getWidth() - view.getPaddingRight() - right.getBounds().width()) {
				return onDrawableClick();
			}
			return false;
		}
	}
}
