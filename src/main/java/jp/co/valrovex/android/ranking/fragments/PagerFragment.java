/*
 * Builds one pager page from its arguments: the string under "comment" goes into a TextView and
 * the image at "imageUrl" is loaded into an ImageView by the app's ImageLoader.
 */
package jp.co.valrovex.android.ranking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.util.ImageLoader;

public class PagerFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_item_pager, container, false);
        // The fragment must be given arguments before its view is created; otherwise data is null
        // and getString throws.
        final Bundle data = getArguments();
        String imageUrl = data.getString("imageUrl");
        String comment = data.getString("comment");
        TextView txtcomment = (TextView)root.findViewById(R.id.comment);
        txtcomment.setText(comment);
        new ImageLoader().load(imageUrl, (ImageView)root.findViewById(R.id.image), 1);
        return root;
    }
}
