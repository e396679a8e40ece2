/*
 * Shows a full-screen ad whose data arrives as a Parcelable argument and whose image comes over
 * the network. newInstance packs the Ad and a page ID into the arguments, onCreate unpacks them,
 * and onCreateView wires the taps. A background tap just closes; the close button records the ad
 * as shown for that page and closes; the link button records it and hands the ad to the host
 * activity. The host must implement AdCallbacks, which onAttach checks, and the Volley queue
 * created for the image is stopped when the view is torn down.
 */
package jp.co.valrovex.android.ranking.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.Tracker;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.TAPImageCache;

/**
 * 広告を表示するFragment
 */
public class AdFragment extends Fragment {
    static final String ARG_AD = "ARG_AD";
    static final String ARG_PAGE_ID = "ARG_PAGE_ID";

    private Ad mAd;
    private String mPageID;
    private AdCallbacks mCallbacks;
    private Tracker tracker;
    private RequestQueue queue;


    public static AdFragment newInstance(Ad ad, String pageID) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_AD, ad);
        args.putString(ARG_PAGE_ID, pageID);
        fragment.setArguments(args);

        return fragment;
    }

    public AdFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must come from newInstance; without them args is null and this throws.
        mAd = args.getParcelable(ARG_AD);
        mPageID = args.getString(ARG_PAGE_ID);
        GAUtils.postGA(getActivity(), "top_info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //全てのViewを破棄
        container.removeAllViews();

        // A new queue is made for every view and only stopped in onDestroyView, so each view
        // creation starts its own request threads.
        queue = Volley.newRequestQueue(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_ad, container, false);

        LinearLayout adBodyView = (LinearLayout) rootView.findViewById(R.id.ad_body);
        adBodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        //閉じるボタン
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.ad_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNotDisplayAd();
                close();
            }
        });


        //Ad画像
        NetworkImageView imageView = (NetworkImageView) rootView.findViewById(R.id.ad_image);
        // The image is fetched through an ImageLoader built on this queue with a TAPImageCache.
        imageView.setImageUrl(mAd.imageURL, new ImageLoader(queue, new TAPImageCache()));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //ボタン
        Button linkButton = (Button) rootView.findViewById(R.id.ad_link_button);
        // Unlike the close button, this does not close the fragment; what happens next is up to
        // the host's onClickDetailButton.
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNotDisplayAd();
                mCallbacks.onClickDetailButton(AdFragment.this, mAd);
            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (AdCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Passes the page ID and activity to Ad.updateLatestDisplayAd; both the close and link buttons
     * call it before acting.
     */
    private void addNotDisplayAd() {
        mAd.updateLatestDisplayAd(mPageID, getActivity());
    }

    /**
     * Closing goes through the activity's back handling rather than a fragment transaction.
     */
    private void close() {
        getActivity().onBackPressed();
    }


    @Override
    public void onDestroyView() {
        // 画像読み込み用のスレッドを止める
        queue.stop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Extends WebViewFragmentCallbacks, so a host activity must implement those methods as well.
     */
    public interface AdCallbacks extends WebViewFragment.WebViewFragmentCallbacks {
        void onClickDetailButton(AdFragment adFragment, Ad ad);
    }

}
