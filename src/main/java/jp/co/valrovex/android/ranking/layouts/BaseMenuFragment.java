/*
 * Wraps a subclass's menu view in a ScrollView and reports each show and hide to the host
 * activity. onResume reports the menu as opened and onPause as closed. The host is found by
 * casting the attached activity, and the scroll methods act on the view built in onCreateView.
 */
package jp.co.valrovex.android.ranking.layouts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import jp.co.valrovex.android.ranking.fragments.WebViewFragment;

/**
 * A slide-in menu panel: a scrolling view that tells its host when it opens and closes.
 */
public abstract class BaseMenuFragment extends Fragment {

	public interface MenuCallbacks extends WebViewFragment.WebViewFragmentCallbacks {

		void onMenuItemSelected(int menuId);

		void onMenuOpend(BaseMenuFragment menu);

		void onMenuClosed(BaseMenuFragment menu);
	}

	private ScrollView scrollView;
	private MenuCallbacks callbacks;

	protected abstract View createMenuView(LayoutInflater inflater);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MenuCallbacks; any other activity fails here with a
		// ClassCastException.
		callbacks = (MenuCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = new ScrollView(getActivity());
		scrollView.addView(createMenuView(inflater));
		return scrollView;
	}

	@Override
	public void onResume() {
		super.onResume();
		callbacks.onMenuOpend(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		callbacks.onMenuClosed(this);
	}

	public boolean isOpened() {
		return isResumed() && isVisible();
	}

	/**
	 * Only valid after onCreateView has built scrollView; before that the field is null.
	 */
	public void scrollTo(int x, int y) {
		scrollView.scrollTo(x, y);
	}

	public void scrollToTop() {
		scrollView.fullScroll(View.FOCUS_UP);
	}
}
