/*
 * Turns getItem and getView into the page lifecycle that PagerAdapter asks for: each page's view
 * serves as its own key object, added on creation and removed on destruction.
 */
package jp.co.valrovex.android.ranking.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are views made by getView from getItem.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public abstract Object getItem(int position);

    protected abstract View getView(Object item, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The convertView is always null, so views are never recycled and getView is asked for one
        // each time.
        View view = getView(getItem(position), null, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
