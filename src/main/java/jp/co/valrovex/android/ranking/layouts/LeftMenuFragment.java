/*
 * Fills the menu panel with a ViewLeftMenu built on the activity; the inflater it is given goes
 * unused.
 */
package jp.co.valrovex.android.ranking.layouts;

import android.view.LayoutInflater;
import android.view.View;

import jp.co.valrovex.android.ranking.view.ViewLeftMenu;

/**
 * The my-page menu panel.
 */
public class LeftMenuFragment extends BaseMenuFragment {

	@Override
	protected View createMenuView(LayoutInflater inflater) {
		return new ViewLeftMenu(getActivity());
	}
}
