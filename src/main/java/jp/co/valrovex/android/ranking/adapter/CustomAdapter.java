package jp.co.valrovex.android.ranking.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.valrovex.android.ranking.view.ViewLeftMenu;

/**
 * Pager adapter with two pages, the menu and the given view; the page views come from getItem and
 * are returned unchanged by getView.
 */
public class CustomAdapter extends BasePagerAdapter {

    private Context mContext;
    private View mView;
    private ViewLeftMenu mViewLeftMenu;

    public CustomAdapter(Context ctx, View view) {
        this.mContext = ctx;
        this.mView = view;
        mViewLeftMenu = new ViewLeftMenu(ctx);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 gets a newly built menu view on every call.
        View view = null;
        switch (position) {
            case 0:
                view = new ViewLeftMenu(mContext);
                break;
            case 1:
                view = mView;
                break;

            default:
                break;
        }
        return view;
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup container) {
        return (View) item;
    }
}
