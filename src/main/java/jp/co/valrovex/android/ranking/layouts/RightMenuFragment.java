/*
 * Builds the menu panel as a list of the registered stores, read from the database each time the
 * view is created, so a later registration shows only once the view is rebuilt.
 */
package jp.co.valrovex.android.ranking.layouts;

import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.view.ViewListStore;

/**
 * The my-store menu panel: the registered stores.
 */
public class RightMenuFragment extends BaseMenuFragment {

	@Override
	protected View createMenuView(LayoutInflater inflater) {
		ViewListStore stores = new ViewListStore(getActivity());
		StoreDao dao = new StoreDao(getActivity());
		try {
			// Null means no registered stores; the list then stays empty.
			List<StoreDto> registered = dao.getRegisteredStores();
			if (registered != null) {
				for (StoreDto store : registered) {
					stores.addStore(store.storeId, store.storeName, null);
				}
			}
		} finally {
			// Closing in finally releases the connection even when the read throws.
			dao.close();
		}
		return stores;
	}
}
