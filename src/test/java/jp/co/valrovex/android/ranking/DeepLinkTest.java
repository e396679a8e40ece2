/*
 * Checks the app's custom-scheme links end to end. Each link is resolved through the package
 * manager and must land on AppRootActivity, which routes it and finishes. The router must then
 * start the top screen followed by at most one target screen. open drives that route and returns
 * what followed the top screen, and assertOpens checks the target's class and its "URL" extra.
 * pageOf goes one step further: it starts the target with the router's own intent and returns its
 * web view, so the loaded address and user agent can be checked.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.HostRunner;

@RunWith(HostRunner.class)
public class DeepLinkTest {

    /**
     * Base of the release-calendar pages; several links share it, so the table and the calendar
     * check build their expected addresses from it.
     */
    private static final String RELS = "http://s.shop.example/smartphone/ap/search/rels_v6/";

    /** Opens the link as the system does and returns what AppRootActivity started after the top screen. */
    private static List<Intent> open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the component from resolveActivity sends the intent only to the activity the
        // manifest's filters pick for this link, as a real tap would; the next line checks that
        // this is the router.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setComponent(view.resolveActivity(app.getPackageManager()));
        assertEquals(AppRootActivity.class.getName(), view.getComponent().getClassName());
        // setup runs the router's whole start-up in one call, so any routing it does has already
        // happened before the asserts below.
        Activity root = Robolectric.buildActivity(AppRootActivity.class, view).setup().get();
        // The router must close itself after dispatching rather than stay on the back stack.
        assertTrue(root.isFinishing());
        List<Intent> started = new ArrayList<Intent>();
        // Each intent the shadow hands out goes to the front of the list, so the list ends in the
        // reverse of the hand-out order, and the code then expects the top screen at index 0. The
        // loop drains the queue, which also keeps one link's screens out of the next call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            started.add(0, i);
        }
        // The top screen is always started first and is dropped here, so callers see only what the
        // link itself opened; an empty result means the link was not recognised.
        assertEquals(MainLayoutActivity.class.getName(), started.remove(0).getComponent().getClassName());
        return started;
    }

    /**
     * Expects exactly one screen besides the top one, of the given class and with the given "URL"
     * extra; a null url means the screen is started without that extra. The link is the assert
     * message, so a failing row names itself.
     */
    private static void assertOpens(String link, Class<?> screen, String url) {
        List<Intent> started = open(link);
        assertEquals(link, 1, started.size());
        assertEquals(link, screen.getName(), started.get(0).getComponent().getClassName());
        assertEquals(link, url, started.get(0).getStringExtra("URL"));
    }

    @Test
    public void everyLinkOpensItsScreenWithItsPage() {
        // Rows of link, expected screen class and expected "URL" extra. Relative page names are
        // compared as they are; whether they become asset or absolute addresses is checked in
        // webScreensLoadTheirPageAssetOrAbsolute. The product, store and search rows show the
        // link's path or query carried into the extra, e.g. product/K0042 becomes
        // productKey=K0042.
        Object[][] links = {
            {"tsutayaapp://rels_top/", ReleaseCalendarActivity.class, RELS + "dvd_rental.html"},
            {"tsutayaapp://rels_dvd/", ReleaseCalendarActivity.class, RELS + "dvd_rental.html"},
            {"tsutayaapp://rels_cd/", ReleaseCalendarActivity.class, RELS + "cd_rental.html"},
            {"tsutayaapp://rels_game/", ReleaseCalendarActivity.class, RELS + "game_sell.html"},
            {"tsutayaapp://rels_comic/", ReleaseCalendarActivity.class, RELS + "comic_rental.html"},
            {"tsutayaapp://ranking/", RankingActivity.class, "ranking_new.html"},
            {"tsutayaapp://coupon/", ClimorCouponActivity.class, "climorcoupon.html"},
            {"tsutayaapp://special/", SpecialActivity.class, "http://www.shop.example/movie/ms/t-hr/iphone/index_for_app_ranking.html"},
            {"tsutayaapp://favorite/", FavoriteActivity.class, "favorites.html"},
            {"tsutayaapp://history/", ValrovexLogActivity.class, "tsutayalogapp.html"},
            {"tsutayaapp://ar/", CameraActivity.class, "valrovex_ar"},
            {"tsutayaapp://service/", RelatedLinkActivity.class, "http://www.shop.example/smartphone/ap/search/service.html"},
            {"tsutayaapp://product/K0042", RankingActivity.class, "product_detail.html?productKey=K0042"},
            {"tsutayaapp://rels_dvdrental/", ContentsBaseActivity.class, RELS + "dvd_rental.html"},
            {"tsutayaapp://rels_cdrental/", ContentsBaseActivity.class, RELS + "cd_rental.html"},
            {"tsutayaapp://rels_comicrental/", ContentsBaseActivity.class, RELS + "comic_rental.html"},
            {"tsutayaapp://rels_dvdsell/", ContentsBaseActivity.class, RELS + "dvd_sell.html"},
            {"tsutayaapp://rels_cdsell/", ContentsBaseActivity.class, RELS + "cd_sell.html"},
            {"tsutayaapp://rels_booksell/", ContentsBaseActivity.class, RELS + "book_sell.html"},
            {"tsutayaapp://rels_gamesell/", ContentsBaseActivity.class, RELS + "game_sell.html"},
            {"tsutayaapp://ranking_dvdrental/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D045"},
            {"tsutayaapp://ranking_cdrental_albam/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D001"},
            {"tsutayaapp://ranking_comicrental/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D055"},
            {"tsutayaapp://ranking_dvdsell/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D050"},
            {"tsutayaapp://ranking_cdsell_albam/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D032"},
            {"tsutayaapp://ranking_booksell/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D060"},
            {"tsutayaapp://ranking_gamesell/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=W090"},
            {"tsutayaapp://ranking_cdrental_single/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D002"},
            {"tsutayaapp://ranking_cdsell_single/", RankingActivity.class, "ranking_new.html?rankingConcentrationCd=D033"},
            {"tsutayaapp://rank/", ContentsBaseActivity.class, "http://portal.example/site_rank/"},
            {"tsutayaapp://webcatalog", WebMagazineListActivity.class, null},
            {"tsutayaapp://appinfo", InformationActivity.class, null},
            {"tsutayaapp://used_purchase", ContentsBaseActivity.class, "http://s.shop.example/smartphone/ap/search/recycle_top.html"},
            {"tsutayaapp://store_detail/0101", ContentsBaseActivity.class, "store_detail.html?storeId=0101"},
            {"tsutayaapp://store_search_result/?k=shibuya", StockSearchActivity.class, "store_search_result.html?k=shibuya"},
            {"tsutayaapp://search_result/?k=cinema&item=all", StockSearchActivity.class, "search_result.html?k=cinema&item=all"},
            {"tsutayaapp://login/", LoginActivity.class, "https://www.shop.example/smartphone/ap/search/cp_login/login.html"},
            {"tsutayaapp://storemap/", StoreMapActivity.class, null},
            {"tsutayaapp://top/", MainLayoutActivity.class, null},
        };
        for (Object[] link : links) {
            assertOpens((String) link[0], (Class<?>) link[1], (String) link[2]);
        }
        // For these two links the target is a page of the top screen itself, not a URL. The
        // started intent's EXT_OPEN_PAGE_TYPE picks the page: 1 for settings, 2 for store search.
        // The 0 is only the default returned if the extra is missing.
        Intent setting = open("tsutayaapp://setting/").get(0);
        assertEquals(1, setting.getIntExtra(MainLayoutActivity.EXT_OPEN_PAGE_TYPE, 0));
        Intent storeSearch = open("tsutayaapp://store_search/").get(0);
        assertEquals(2, storeSearch.getIntExtra(MainLayoutActivity.EXT_OPEN_PAGE_TYPE, 0));
        // This link hands off to an outside address, so the started intent carries it as data
        // rather than as a "URL" extra.
        Intent facebook = open("tsutayaapp://fb/").get(0);
        assertEquals("https://facebook.com/example.page", facebook.getDataString());
        // An unknown host still opens the top screen, but nothing after it.
        assertTrue(open("tsutayaapp://no_such_screen/").isEmpty());
    }

    @Test
    public void usedPurchaseLinkCarriesTheRegisteredStores() {
        // Two stores are registered before the link is opened. The expected address shows their
        // ids and their names, each joined with commas in the order they were stored. They are
        // appended as storeId and storeName to the plain used-purchase page seen in the table.
        StoreDao dao = new StoreDao(RuntimeEnvironment.getApplication());
        dao.updateRegisteredStore("0101", "Shibuya", 1);
        dao.updateRegisteredStore("0205", "Shinjuku", 1);
        dao.close();
        assertOpens("tsutayaapp://used_purchase", ContentsBaseActivity.class,
                "http://s.shop.example/smartphone/ap/search/recycle_top.html?storeId=0101,0205&storeName=Shibuya,Shinjuku");
    }

    /** The screen the link opens, started with the router's intent. */
    private static WebView pageOf(String link) {
        // Takes the single screen the router started after the top one and starts it with that
        // very intent, so the screen sees exactly the extras the router set.
        Intent intent = open(link).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) intentClass(intent);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Every screen checked here shows its page in the view with id tabContents.
        return (WebView) screen.findViewById(R.id.tabContents);
    }

    /**
     * Turns the intent's component name back into a class; a missing class becomes an
     * AssertionError, so the test fails without every caller declaring a checked exception.
     */
    private static Class<?> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void webScreensLoadTheirPageAssetOrAbsolute() {
        assertEquals("file:///android_asset/ranking_new.html?rankingConcentrationCd=D045",
                shadowOf(pageOf("tsutayaapp://ranking_dvdrental/")).getLastLoadedUrl());
        assertEquals("file:///android_asset/store_detail.html?storeId=0101",
                shadowOf(pageOf("tsutayaapp://store_detail/0101")).getLastLoadedUrl());
        // Absolute addresses are loaded as given.
        assertEquals("https://www.shop.example/smartphone/ap/search/cp_login/login.html",
                shadowOf(pageOf("tsutayaapp://login/")).getLastLoadedUrl());
        WebView calendar = pageOf("tsutayaapp://rels_cd/");
        assertEquals(RELS + "cd_rental.html", shadowOf(calendar).getLastLoadedUrl());
        // The history screen puts the STORE-APP marker in its user agent and the release calendar
        // does not, so the two screens must set up their web views differently.
        assertTrue(!calendar.getSettings().getUserAgentString().contains("STORE-APP"));
        WebView history = pageOf("tsutayaapp://history/");
        assertEquals("file:///android_asset/tsutayalogapp.html", shadowOf(history).getLastLoadedUrl());
        assertTrue(history.getSettings().getUserAgentString().contains("STORE-APP"));
    }
}
