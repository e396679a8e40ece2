/*
 * Exercises the buy-back screen (SellActivity) and the product search form against StubServer,
 * with the tutorial off. Each screen is built by hand from the intent that the previous screen
 * started. StartApp.settle lets pending loads finish before counts are read, and
 * StartApp.dropStarted clears earlier started intents so that getNextStartedActivity returns the
 * one a click just produced. The tests cover paging by genre across an offline pause, keyword and
 * syllable searches, the empty state without stores, and the search form with its month picker and
 * camera button.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import jp.co.valrovex.android.ranking.api.model.SellState;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class BuyBackAndSearchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // StubServer answers the screens' requests, and the tutorial is switched off before any
        // screen is built.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TutorialHelper.setTutorial(false);
    }

    /** The buy-back list, as my store's buy-back entry opens it. */
    private Activity buyBack() throws Exception {
        // My store is settled first. Then its sell entry is clicked, and the intent that click
        // starts is opened as the buy-back list.
        Activity myStore = Robolectric.buildActivity(MyStoreActivity.class, new Intent(app, MyStoreActivity.class))
                .setup().get();
        StartApp.settle();
        StartApp.dropStarted(app);
        myStore.findViewById(R.id.sell_wrapper).performClick();
        Intent sell = shadowOf(app).getNextStartedActivity();
        StartApp.dropStarted(app);
        return open(sell);
    }

    /**
     * Checks that the intent targets SellActivity, builds the screen, lets its loads settle and
     * drops whatever it started while loading.
     */
    private Activity open(Intent sell) throws Exception {
        assertEquals(SellActivity.class.getName(), sell.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SellActivity.class, sell).setup().get();
        StartApp.settle();
        StartApp.dropStarted(app);
        return screen;
    }

    private static ListView list(Activity sell) {
        return (ListView) sell.findViewById(R.id.listProduct);
    }

    /** Product rows, less the header. */
    private static int rows(Activity sell) {
        // The adapter count includes the header and any footers. For example, an adapter count of
        // 5 with one footer view gives 5 - 1 - 1 = 3 product rows.
        return list(sell).getAdapter().getCount() - 1 - shadowOf(list(sell)).getFooterViews().size();
    }

    @Test
    public void buyBackListPagesThroughAStoresProductsByGenre() throws Exception {
        StartApp.registerStores(app);
        Activity sell = buyBack();
        // Both registered stores are named, joined by a comma.
        assertEquals("渋谷駅前店,新宿南口店", ((TextView) sell.findViewById(R.id.name_store_tv)).getText().toString());
        assertTrue(sell.findViewById(R.id.book_btn).isEnabled());
        assertEquals(3, rows(sell));
        // a store that buys is not told that it doesn't
        ArrayList<View> noBuy = new ArrayList<View>();
        sell.getWindow().getDecorView().findViewsWithText(noBuy, app.getString(R.string.sell_product_buyflg_zero),
                View.FIND_VIEWS_WITH_TEXT);
        for (View shown : noBuy) {
            assertFalse(shown.isShown());
        }
        assertTrue(sell.findViewById(R.id.condition_select_tv).isShown());
        assertTrue(list(sell).getChildCount() > 1);
        // Switching to the DVD genre replaces the list with its first page of 20 rows.
        sell.findViewById(R.id.dvd_btn).performClick();
        StartApp.settle();
        assertEquals(20, rows(sell));
        // the next page waits while offline and loads once back online
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // onScroll(list, 15, 6, 21) reports the last row as visible, since 15 + 6 = 21 items in
        // all. With no active network the first call adds nothing. Once the network info is
        // restored, the same call loads the next page, taking the list from 20 rows to 25.
        network.setActiveNetworkInfo(null);
        shadowOf(list(sell)).getOnScrollListener().onScroll(list(sell), 15, 6, 21);
        network.setActiveNetworkInfo(online);
        shadowOf(list(sell)).getOnScrollListener().onScroll(list(sell), 15, 6, 21);
        StartApp.settle();
        assertEquals(25, rows(sell));

        // Position 1 is the first product, because position 0 is the header.
        shadowOf(list(sell)).performItemClick(1);
        assertEquals("product_detail.html?productKey=B00001", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        // Going back to the book genre reloads the list, which now holds 4 rows.
        sell.findViewById(R.id.book_btn).performClick();
        StartApp.settle();
        assertEquals(4, rows(sell));
    }

    @Test
    public void keywordAndSyllableSearchesOpenAFilteredListAndABlankOneDoesNothing() throws Exception {
        StartApp.registerStores(app);
        Activity sell = buyBack();
        sell.findViewById(R.id.dvd_btn).performClick();
        StartApp.settle();
        // With the keyword box empty, submitting starts no screen.
        sell.findViewById(R.id.search_submit_ib).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) sell.findViewById(R.id.search_keyword_et)).setText("映画1");
        // A keyword search opens a new buy-back screen whose SellState filter carries the keyword,
        // and that screen lists 11 matches.
        sell.findViewById(R.id.search_submit_ib).performClick();
        Intent filtered = shadowOf(app).getNextStartedActivity();
        assertEquals("映画1", ((SellState) filtered.getSerializableExtra("store_filter")).getKeyword());
        Activity result = open(filtered);
        assertEquals(11, rows(result));

        // The syllable entry opens a pop-up whose content is a GridView. Tapping cell 0 starts a
        // filtered screen whose SellState holds character 0, and that screen lists 15 rows.
        sell.findViewById(R.id.look_50_character_container).performClick();
        GridView syllables = (GridView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(syllables).performItemClick(0);
        Intent byRow = shadowOf(app).getNextStartedActivity();
        assertEquals(0, ((SellState) byRow.getSerializableExtra("store_filter")).getCharacter());
        assertEquals(15, rows(open(byRow)));
    }

    @Test
    public void withoutStoresTheBuyBackScreenOffersToRegisterOne() throws Exception {
        // No stores are registered in this test, so a screen opened straight from an intent shows
        // the no-store panel, and its button leads to my store.
        Activity sell = open(new Intent(app, SellActivity.class));
        assertEquals(View.VISIBLE, sell.findViewById(R.id.no_store_container_ll).getVisibility());
        sell.findViewById(R.id.go_my_store_btn).performClick();
        assertEquals(MyStoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void productSearchSendsTheQueryAndDatesAndOpensTheCamera() throws Exception {
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        top.findViewById(R.id.actionbar_search).performClick();
        Intent searchIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        StartApp.dropStarted(app);
        Activity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();

        ((EditText) search.findViewById(R.id.product_search_keyword)).setText("ゴジラ & コング");
        ((Spinner) search.findViewById(R.id.product_search_categories)).setSelection(9);
        // Category 9 is chosen first, and the date fields become visible once the main looper has
        // run.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutDate).getVisibility());
        search.findViewById(R.id.month1).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // the months run down from 12, with the "not set" label just above this month
        boolean labelFirst = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        ((WheelView) picker.findViewById(R.id.wheelNumber)).setCurrentItem(labelFirst ? 1 : 0);
        picker.findViewById(R.id.btnPickerOk).performClick();
        String month = ((TextView) search.findViewById(R.id.month1).findViewById(R.id.spinner)).getText().toString();
        assertTrue(month, month.matches("\\d\\d"));

        search.findViewById(R.id.product_search_submit).performClick();
        Intent query = shadowOf(app).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), query.getComponent().getClassName());
        Uri url = Uri.parse(query.getStringExtra("URL"));
        // The keyword with spaces and an ampersand comes back intact from the URL, so it was
        // encoded as one query value. Category 9 is sent as sell_dvd, the picked month is sent as
        // dfm, and submitting also finishes the search screen.
        assertEquals("ゴジラ & コング", url.getQueryParameter("k"));
        assertEquals("sell_dvd", url.getQueryParameter("item"));
        assertEquals(month, url.getQueryParameter("dfm"));
        assertTrue(search.isFinishing());

        // A fresh search screen is built from the same intent, because the first one has finished.
        search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        search.findViewById(R.id.product_search_launch_camera).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("valrovex_ar", camera.getStringExtra("URL"));
        assertFalse(camera.hasExtra("tsutayaapp://ar/"));
    }
}
