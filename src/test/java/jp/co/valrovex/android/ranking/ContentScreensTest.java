/*
 * Builds content screens from hand-made intents and checks what they show or start. The cases are
 * the side menu with its item list and keyword search, screens that show a title and load a page,
 * the in-app browser's routing of links, and the web magazine list. Most checks read the intent
 * the screen started, through getNextStartedActivity, together with its URL extra. Only the
 * magazine list test starts StubServer.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.slide.ScrollerLinearLayout;
import jp.co.valrovex.android.ranking.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class ContentScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity special() {
        // A SpecialActivity on the new-release ranking page serves as a host screen that has the
        // side menu.
        Intent intent = new Intent(app, SpecialActivity.class).putExtra("URL", "ranking_new.html");
        return Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
    }

    @Test
    public void sideMenuOpensAndItsItemsAndSearchOpenTheirScreens() {
        Activity screen = special();
        ScrollerLinearLayout menu = (ScrollerLinearLayout) screen.findViewById(R.id.side_slide);
        assertFalse(menu.isMenuOpened());
        ((ContentsBaseActivity) screen).showStockSearch(null);
        assertTrue(menu.isMenuOpened());

        ListView items = (ListView) screen.findViewById(R.id.side_menu_list);
        // Item 3 opens the favorites page and closes the menu.
        shadowOf(items).performItemClick(3);
        Intent favorites = shadowOf(app).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());
        assertEquals("favorites.html", favorites.getStringExtra("URL"));
        assertFalse(menu.isMenuOpened());

        ((ContentsBaseActivity) screen).showStockSearch(null);
        ((EditText) screen.findViewById(R.id.side_keyword)).setText("ゴジラ");
        ((Spinner) screen.findViewById(R.id.side_genre)).setSelection(2);
        ((EditText) screen.findViewById(R.id.side_keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), search.getComponent().getClassName());
        Uri query = Uri.parse(search.getStringExtra("URL"));
        assertEquals("search_result.html", query.getPath());
        assertEquals("ゴジラ", query.getQueryParameter("k"));
        assertEquals("rental_dvd", query.getQueryParameter("item"));
        assertFalse(menu.isMenuOpened());
    }

    @Test
    public void titledScreensShowTheirTitleAndPage() {
        Intent intent = new Intent(app, NotificationSettingActivity.class).putExtra("URL", "setting.html");
        Activity settings = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.notification_setting),
                ((TextView) settings.findViewById(R.id.title_text)).getText().toString());
        // A relative URL extra is loaded from the app's assets, while the magazine issue's
        // absolute URL is loaded as given.
        assertEquals("file:///android_asset/setting.html",
                shadowOf((WebView) settings.findViewById(R.id.tabContents)).getLastLoadedUrl());

        String issue = "https://www.store-app.example/webmagazine/club/2611/";
        intent = new Intent(app, WebMagazineActivity.class).putExtra("URL", issue);
        WebView magazine = (WebView) Robolectric.buildActivity(WebMagazineActivity.class, intent).setup().get()
                .findViewById(R.id.tabContents);
        assertEquals(issue, shadowOf(magazine).getLastLoadedUrl());
        // The magazine WebView's user agent does not carry the STORE-APP marker.
        assertFalse(magazine.getSettings().getUserAgentString().contains("STORE-APP"));
    }

    @Test
    public void searchWithoutKeywordDoesNothing() {
        Activity screen = special();
        ((ContentsBaseActivity) screen).showStockSearch(null);
        ((EditText) screen.findViewById(R.id.side_keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no keyword, the search action starts nothing and the menu stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(((ScrollerLinearLayout) screen.findViewById(R.id.side_slide)).isMenuOpened());
    }

    /** Opens a link in the in-app browser and returns it. */
    private Activity browse(String url) {
        // Opens the URL from a special screen with the last flag false, then builds the
        // WebViewActivity it started so that its link routing runs on create.
        Utils.openInappBrowers(special(), url, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void inAppBrowserShowsSitePagesAndHandsOnTheOthers() {
        Activity page = browse("http://www.valrovex.co.jp/tap_campaign/index.html");
        WebView web = (WebView) page.findViewById(R.id.contentWeb);
        assertEquals("http://www.valrovex.co.jp/tap_campaign/index.html", shadowOf(web).getLastLoadedUrl());
        // A page on the app's own site loads in the WebView, and the screen stays open.
        assertFalse(page.isFinishing());
        // a link on the page that is handed on is not loaded here too
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/news.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // A store_detail link in the app's own scheme closes the browser and opens the store page
        // with storeId 0101.
        assertTrue(browse("tsutayaapp://store_detail/0101/").isFinishing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentsBaseActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("store_detail.html?storeId=0101", store.getStringExtra("URL"));

        // A stock search link is rewritten into the app's own page: o=3 becomes order=3, k=1
        // becomes saleRentalCd=1, v=A12 becomes cccSakuhinCd=A12, and type=areastock becomes
        // areastock=areastock.
        browse("http://store-valrovex.tsite.jp/item/search_result.html?k=1&v=A12&o=3&type=areastock");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("search_result.html?order=3&saleRentalCd=1&cccSakuhinCd=A12&areastock=areastock",
                search.getStringExtra("URL"));

        // A product detail link with type=areastock opens the stock map for productKey P77 instead
        // of a page.
        browse("http://store-valrovex.tsite.jp/item/rental_dvd/detail.html?productKey=P77&type=areastock");
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(StockMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("P77", map.getStringExtra("PRODUCT_KEY"));

        // A link to another site closes the browser and hands the URL to an ACTION_VIEW intent.
        assertTrue(browse("http://www.example.org/news.html").isFinishing());
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://www.example.org/news.html", outside.getDataString());
    }

    @Test
    public void webMagazineListShowsBothMagazinesAndOpensAnIssue() throws Exception {
        StubServer.start();
        Intent intent = new Intent(app, WebMagazineListActivity.class);
        Activity list = Robolectric.buildActivity(WebMagazineListActivity.class, intent).setup().get();
        StartApp.settle();

        ViewGroup pages = (ViewGroup) list.findViewById(R.id.magazine_pager);
        // The list has two magazine pages. Only the first is visible until the second magazine's
        // button swaps them.
        assertEquals(2, pages.getChildCount());
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertEquals(View.GONE, pages.getChildAt(1).getVisibility());
        list.findViewById(R.id.btn_asia_mag).performClick();
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());

        // The first back-number row opens that issue's URL in WebMagazineActivity.
        View backNumbers = pages.getChildAt(0).findViewById(R.id.list);
        ((ViewGroup) backNumbers).getChildAt(0).performClick();
        Intent issue = shadowOf(app).getNextStartedActivity();
        assertEquals(WebMagazineActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("https://www.store-app.example/webmagazine/club/2611/", issue.getStringExtra("URL"));
    }
}
