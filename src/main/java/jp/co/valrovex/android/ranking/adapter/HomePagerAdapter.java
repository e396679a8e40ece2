/*
 * Shows a list of WebPageView objects as pager pages, each page being that object's own layout.
 */
package jp.co.valrovex.android.ranking.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.valrovex.android.ranking.view.WebPageView;

/**
 * The home screen's pages: one WebPageView each.
 */
public class HomePagerAdapter extends BasePagerAdapter {

    private final ArrayList<WebPageView> pages;

    public HomePagerAdapter(Context context, ArrayList<WebPageView> pages) {
        // The caller's list is kept, not copied, so getCount follows changes to it; the pager
        // still needs notifyDataSetChanged after a change.
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup container) {
        return ((WebPageView) item).getLayout();
    }
}
