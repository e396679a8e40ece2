/*
 * Shows a GridView inside a focusable PopupWindow that drops down under an anchor view. It poses
 * as a DialogInterface, so a tapped cell reaches a DialogInterface.OnClickListener with its
 * adapter position as the which argument. A caller builds it from the anchor, sets the adapter,
 * column count and listener, and then calls show. Both dismiss and cancel just close the window.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

/**
 * A pop-up grid of items shown under its anchor view; a tap reports the item's index.
 */
public class QuickActionView implements DialogInterface {

	private final View anchor;
	private final PopupWindow window;
	private final GridView grid;

	private QuickActionView(View anchor) {
		this.anchor = anchor;
		grid = new GridView(anchor.getContext());
		grid.setBackgroundColor(0xFFFFFFFF);
		// The width is read from the anchor at construction, so an anchor that is not yet laid out
		// gives a zero-wide popup. The height wraps the grid, and the final true makes the window
		// focusable.
		window = new PopupWindow(grid, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.setOutsideTouchable(true);
	}

	public static QuickActionView Builder(View anchor) {
		return new QuickActionView(anchor);
	}

	public void setAdapter(BaseAdapter adapter) {
		grid.setAdapter(adapter);
	}

	public void setNumColumns(int columns) {
		grid.setNumColumns(columns);
	}

	public void setOnClickListener(final DialogInterface.OnClickListener listener) {
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onClick(QuickActionView.this, position);
			}
		});
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	@Override
	public void dismiss() {
		window.dismiss();
	}

	@Override
	public void cancel() {
		dismiss();
	}
}
