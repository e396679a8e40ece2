/*
 * Presents a product search form with a keyword field and a category spinner, prefilled from the
 * last search stored in the private "search" SharedPreferences. Submitting saves the keyword and
 * category value back to those preferences and opens a tsutayaapp search-result URI through an
 * ACTION_VIEW intent. Other buttons clear the keyword, open CameraActivity, or go back when the
 * blank area is tapped. Category labels and values come from two parallel string arrays,
 * genre_text for display and genre_value for storage and the URI, matched by index.
 */
package jp.co.valrovex.android.ranking.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;

public class ProductSearchFragment extends Fragment {
    private TextView mKeywordTextView;
    private Spinner mCategorySpinner;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductSearchFragment.
     */
    public static ProductSearchFragment newInstance() {
        ProductSearchFragment fragment = new ProductSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = getActivity();
        // The keys "item" and "k" read here are the ones written by saveSearchParams; both default
        // to null on the first run.
        SharedPreferences data = activity.getSharedPreferences("search",
                FragmentActivity.MODE_PRIVATE);
        String item = data.getString("item", null);
        String k = data.getString("k", null);

        View rootView = inflater.inflate(R.layout.fragment_product_search,
                container, false);

        mCategorySpinner = configureSpinner(rootView, item);
        mKeywordTextView = configureKeywordTextView(rootView, k);

        rootView.findViewById(R.id.product_search_keyword_clear).
                setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mKeywordTextView.setText(null);
            }

        });

        rootView.findViewById(R.id.product_search_submit).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        doSearch();
                    }

                });

        rootView.findViewById(R.id.product_search_launch_camera).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity().getApplication(), CameraActivity.class);
                        // CameraActivity receives the fixed value "valrovex_ar" under the "URL"
                        // extra.
                        i.putExtra("URL", "valrovex_ar");
                        startActivity(i);
                    }
                });

        rootView.findViewById(R.id.product_search_blank_space_view).
                setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }

        });

        return rootView;
    }

    private TextView configureKeywordTextView(View rootView, String k) {
        TextView textView = (TextView)
                rootView.findViewById(R.id.product_search_keyword);
        textView.setText(k);
        return textView;
    }

    /**
     * Fills the adapter with genre_text labels but selects by genre_value, so the two arrays must
     * have the same order and length. If item is null nothing is selected explicitly; if it isn't
     * found the position stays 0. Example: values {"all", "book", "cd"} with item "cd" select
     * position 2.
     */
    private Spinner configureSpinner(View rootView, String item) {
        Spinner spinner = (Spinner) rootView.findViewById(R.id.product_search_categories);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.product_serach_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String[] genre_text = getResources().getStringArray(R.array.genre_text);
        addItems(adapter, genre_text);

        spinner.setAdapter(adapter);

        String[] genre_value = getResources().getStringArray(R.array.genre_value);
        if(item != null) {
            int position = 0;
            for (int i=0; i<genre_value.length; i++) {
                if(genre_value[i].equals(item)){
                    position = i;
                    break;
                }
            }
            spinner.setSelection(position);
        }

        return spinner;
    }

    private void addItems(ArrayAdapter<String> adapter, String[] items) {
        for (int i = 0; i < items.length; i++) {
            adapter.add(items[i]);
        }
    }


    private void doSearch() {
        String keyword = mKeywordTextView.getText().toString();
        // toString never returns null, so only the length check matters; an empty keyword leaves
        // the form as it is and saves nothing.
        if(keyword == null || keyword.length() < 1) {
            return;
        }
        String[] genre_value = getResources().getStringArray(R.array.genre_value);
        // The selected position indexes genre_value, relying on the same index alignment as
        // configureSpinner.
        String selected = genre_value[mCategorySpinner.getSelectedItemPosition()];

        saveSearchParams(keyword, selected);

        // Only the keyword is escaped: "a b" becomes k=a%20b, while the category value is appended
        // as stored.
        String url = "tsutayaapp://search_result/?k="+Uri.encode(keyword)+"&item="+selected;
        Uri uri = Uri.parse(url);
        getActivity().getIntent();
        // If no installed activity handles the tsutayaapp scheme, startActivity throws
        // ActivityNotFoundException.
        Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * commit writes synchronously, so the values are stored before the search activity starts.
     */
    private void saveSearchParams(String keyword, String selected) {
        SharedPreferences preference = getActivity().getSharedPreferences("search",
                FragmentActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("k", keyword);
        editor.putString("item", selected);
        editor.commit();
    }
}
