/*
 * Scroll view that calls a listener once when its first child has been scrolled to within a set
 * margin of its bottom. It then stays silent until notifyDataChanged clears the flag, so a
 * listener can load more content without being called again while that load is pending.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CustomSrollView extends ScrollView {

	/**
	 * ScrollView内コンテンツの一番下(で設定されたマージン分も足して)までスクロールされたときに呼ばれるイベントリスナ。
	 */
	public interface ScrollToBottomListener {
		/**
		 * @param scrollView パラメータにscrollViewの参照を渡す。
		 */
		public void onScrollToBottom(CustomSrollView scrollView);
	}

	/** 一番下までスクロールされたときのイベントリスナ */
	private ScrollToBottomListener scrollToBottomListener;
	/** コンテンツの一番下ぴったりにならなくても引っかかってくれるマージン */
	private int scrollBottomMargin = 0;
	/** 多重のイベント通知を防ぐためのフラグ */
	private boolean scrolling;

	public CustomSrollView(Context context) {
		super(context);
	}

	public CustomSrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 一番下までスクロールされたことを受け取るリスナの登録
	 *
	 * @param l 攻勢スクロールのリスナ
	 */
	public void setScrollToBottomListener(ScrollToBottomListener l) {
		scrollToBottomListener = l;
	}

	/**
	 * 一番下に判定するスクロール可能高さのマージンを設定。
	 * コンテンツの一番下ぴったりにイベントを通知させたくない場合に設定する。
	 *
	 * @param value ピクセル単位のマージン値
	 */
	public void setScrollBottomMargin(int value) {
		scrollBottomMargin = value;
	}

	/**
	 * コンテンツを更新したことを通知。
	 */
	public void notifyDataChanged() {
		// 次、最下段にスクロールされたときにイベント通知するようにフラグを戻す
		scrolling = false;
	}

	/**
	 * Example: a view 800 px tall with a 2000 px child and a 100 px margin fires once sy reaches
	 * 1100, since 800 + 1100 >= 2000 - 100. Only the first child is measured, so nothing fires
	 * while the view has no child.
	 */
	@Override
	protected void onScrollChanged(int sx, int sy, int ox, int oy) {
		super.onScrollChanged(sx, sy, ox, oy);

		View child = getChildAt(0);
		// 最下段にスクロールされ、まだイベント通知をしてない場合は通知する
		if (null != scrollToBottomListener && null != child && !scrolling
		 	&& getHeight() + sy >= child.getHeight() - scrollBottomMargin) {
			scrollToBottomListener.onScrollToBottom(this);

			// notifyDataChangedを呼んでもらえるまで多重イベント通知しない
			scrolling = true;
		}
	}
}
