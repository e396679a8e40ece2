/*
 * Lays its children side by side, wider than itself, and shows part of the row by scrolling. A
 * scrollX of 0 shows the menu, and a scrollX equal to the menu width shows the next child. A
 * Scroller animates between the two, advanced by computeScroll on each redraw, and onLayout snaps
 * to the resting position whenever no animation runs.
 */
package jp.co.valrovex.android.ranking.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

import jp.co.valrovex.android.ranking.R;

/**
 * A side menu and the screen beside it, in a row: the menu (first child) is as wide as the screen
 * less R.integer.slide_base_width dp and lies off the left edge until the layout slides open.
 */
public class ScrollerLinearLayout extends LinearLayout {

	private final Scroller scroller;
	private boolean opened;

	public ScrollerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		scroller = new Scroller(context);
	}

	private int menuWidth() {
		return getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Converts dp to pixels. Example: a width of 720 px, slide_base_width 60 and density 2
		// give a 600 px menu and a 720 px second child.
		int base = (int) (getResources().getInteger(R.integer.slide_base_width) * getResources().getDisplayMetrics().density);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getLayoutParams().width = i == 0 ? width - base : width;
		}
		// An unspecified width lets the children add up to more than the parent; the measured
		// width is then reset to the width given.
		super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
		setMeasuredDimension(width, getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scroller.isFinished()) {
			scrollTo(opened ? 0 : menuWidth(), 0);
		}
	}

	public void openSidemenu() {
		slide(true);
	}

	public void closeSidemenu() {
		slide(false);
	}

	public boolean isMenuOpened() {
		return opened;
	}

	private void slide(boolean open) {
		// opened changes when the slide starts, so isMenuOpened reports the target state while the
		// animation runs.
		opened = open;
		int target = open ? 0 : menuWidth();
		// Starts from wherever the row is now, so reversing a slide halfway continues from that
		// point.
		scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
