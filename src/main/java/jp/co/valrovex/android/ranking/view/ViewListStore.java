/*
 * Shows a fixed column of five store slots. Each slot starts as an unregistered placeholder and is
 * filled or emptied by store id. addStore writes the id into the tag of the first free slot and
 * into the ids list. removeStore replaces the matching slot with a fresh placeholder appended at
 * the bottom, so filled slots keep their order and free slots gather at the end. Placeholders
 * built by removeStore get whatever listener setDefaultItemListener last stored.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.R;

public class ViewListStore extends LinearLayout {

    /**
     * Number of slots; every loop below expects exactly this many children.
     */
    private static final int MAX_STORE = 5;

    private LayoutInflater inflater;
    
    /**
     * Ids of the filled slots in the order they were added, matching the non-null tags of the
     * children.
     */
    private List<String> ids;

    public ViewListStore(Context context) {
        super(context);
        init(context);
    }

    public ViewListStore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // リストに表示するViewの設定
        this.setOrientation(LinearLayout.VERTICAL);
        this.removeAllViews();
        
        ids = new ArrayList<String>();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < MAX_STORE; i++) {
            View view = inflater.inflate(R.layout.list_item5, null);
            ((TextView) view.findViewById(R.id.text)).setText(R.string.unregister);
            ((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.blue));
            // A null tag marks a slot as free, and addStore and removeStore both key on it.
            view.setTag(null);
            addView(view);
        }
    }
    
    public boolean hasItem(String id) {
        return ids.contains(id);
    }
    
    public List<String> getItemIds() {
        // Returns the live list, not a copy, so callers see later changes.
        return ids;
    }
    
    private OnClickListener defaultListener;
    
    /**
     * Applies to all current slots, filled ones included, and is kept for the placeholders that
     * removeStore creates later.
     */
    public void setDefaultItemListener(OnClickListener listener) {
        this.defaultListener = listener;
        for (int i = 0; i < MAX_STORE; i++) {
            RelativeLayout rel = (RelativeLayout) getChildAt(i);
            rel.setOnClickListener(listener);
        }
    }
    
    public void addStore(String id, String name, OnClickListener listener) {
        // Does not check whether the id is already present, so the same id can fill two slots;
        // callers can check first with hasItem.
        for (int i = 0; i < MAX_STORE; i++) {
            RelativeLayout rel = (RelativeLayout) getChildAt(i);
            Object tag = rel.getTag();
            // The first free slot is used. When all five are filled the call does nothing and the
            // id is not recorded.
            if (tag == null) {
                ids.add(id);
                rel.setTag(id);
                ((TextView) rel.getChildAt(1)).setText(name);
                ((TextView) rel.getChildAt(1)).setTextColor(getResources().getColor(R.color.font_dark));
                // Replaces the default listener for this slot only.
                rel.setOnClickListener(listener);
                break;
            }
        }
    }
    
    public void removeStore(String id) {
        for (int i = 0; i < MAX_STORE; i++) {
            RelativeLayout rel = (RelativeLayout) getChildAt(i);
            Object tag = rel.getTag();
            if (tag != null) {
                String item_id = (String) tag;
                if (item_id.equals(id)) {
                    // Removing the row and appending a new placeholder keeps five children. For
                    // example, removing slot 2 when slots 0 to 3 are filled moves slot 3 up to
                    // index 2 and puts the new free slot at index 4.
                    removeView(rel);
                    View view = inflater.inflate(R.layout.list_item5, null);
                    ((TextView) view.findViewById(R.id.text)).setText(R.string.unregister);
                    ((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.blue));
                    view.setTag(null);
                    view.setOnClickListener(defaultListener);
                    addView(view);
                    // Removes the first entry equal to id and then stops, so an id stored twice
                    // needs a second call.
                    ids.remove(id);
                    break;
                }
            }
        }
    }
    
}
