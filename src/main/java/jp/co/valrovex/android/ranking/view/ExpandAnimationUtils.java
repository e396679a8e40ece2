/*
 * Both directions run one Animation that rewrites the view's layout height on each frame and
 * requests a layout. At the end the height returns to WRAP_CONTENT, and a collapsing view becomes
 * GONE.
 */
package jp.co.valrovex.android.ranking.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a view by animating its height; a closed view is GONE.
 */
public class ExpandAnimationUtils {

	private static final int DURATION = 300;

	public static void expand(final View view) {
		// Measures the natural height at the parent's width with no height limit; the parent must
		// be a View that has already been laid out.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int target = view.getMeasuredHeight();
		// Starting at height 0 before turning VISIBLE keeps the view from showing at full size for
		// a frame.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		animate(view, 0, target, true);
	}

	public static void collapse(final View view) {
		animate(view, view.getMeasuredHeight(), 0, false);
	}

	private static void animate(final View view, final int from, final int to, final boolean open) {
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float time, Transformation t) {
				if (time == 1) {
					view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					if (!open) {
						view.setVisibility(View.GONE);
					}
				} else {
					// Linear interpolation: going from 0 to 200, time 0.5 gives a height of 100.
					view.getLayoutParams().height = (int) (from + (to - from) * time);
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(DURATION);
		view.startAnimation(animation);
	}
}
