/*
 * Drives the top screen's my-page and my-store shortcuts under Robolectric. It checks which
 * screens and URLs each panel's rows open, how my store shows, syncs and prunes the registered
 * stores, and its offline and empty-keyword paths. Every test starts the stub server and a
 * returning user in setUp. fromTop builds the top screen, clicks a shortcut, checks the started
 * intent and builds the panel from that same intent. started() then collects each click's intents
 * oldest first, which is why most assertions read index 1: in the first my-page check, index 0 is
 * the return to the top screen.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.util.CouponUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

/** My page and my store, opened from the top screen's shortcut bar. */
@RunWith(HostRunner.class)
public class PanelsTest {

    /**
     * Set anew in setUp for each test. It is the context for every intent, for the store database
     * and for the started-activity queue read through shadowOf(app).
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        StartApp.returningUser(app);
        // Tutorial mode is off by default here; only the offline my-store test turns it on, before
        // its screen is built.
        TutorialHelper.setTutorial(false);
    }

    /** The screen the top screen's shortcut opens. */
    private Activity fromTop(int shortcut, Class<? extends Activity> screen) throws Exception {
        // The top screen is built from a real intent and settled first, so its shortcuts exist
        // before one is clicked.
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        StartApp.settle();
        // What the top screen started on its own is dropped, so the shortcut click's intent is the
        // next one read.
        StartApp.dropStarted(app);
        top.findViewById(shortcut).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The panel is built from the very intent the shortcut started, so any extras the top
        // screen put on it reach the panel.
        Activity panel = Robolectric.buildActivity(screen, intent).setup().get();
        StartApp.settle();
        // Cleared again, so a test's first started() call holds only what its own clicks opened.
        StartApp.dropStarted(app);
        return panel;
    }

    /** What the screen started since the last look, oldest first. */
    private List<Intent> started() throws Exception {
        StartApp.settle();
        List<Intent> started = new ArrayList<Intent>();
        // getNextStartedActivity returns null once the queue is empty, which ends the loop. Each
        // read also removes the intent, so a later call sees only later starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            // Inserting every intent at the front reverses the read order, which gives the
            // oldest-first list the comment promises.
            started.add(0, i);
        }
        return started;
    }

    @Test
    public void myPageShowsTheNewInfoMarkAndItsRowsOpenTheirScreens() throws Exception {
        Activity myPage = fromTop(R.id.myPage, MyPageActivity.class);
        assertEquals(View.VISIBLE, myPage.findViewById(R.id.new_info).getVisibility());

        // A history row click starts two screens in order: the top screen, then the log screen
        // with its page in the URL extra. It also finishes my page.
        myPage.findViewById(R.id.history_wrapper).performClick();
        List<Intent> started = started();
        assertEquals(MainLayoutActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(ValrovexLogActivity.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals("tsutayalogapp.html", started.get(1).getStringExtra("URL"));
        assertTrue(myPage.isFinishing());

        // Each later click is read with its own started() call, so index 1 there refers only to
        // that click's intents.
        myPage.findViewById(R.id.info_wrapper).performClick();
        assertEquals(InformationActivity.class.getName(), started().get(1).getComponent().getClassName());
        myPage.findViewById(R.id.favourite_wrapper).performClick();
        assertEquals("favorites.html", started().get(1).getStringExtra("URL"));
        myPage.findViewById(R.id.txt_tpoint).performClick();
        // The txt_tpoint text opens its page as intent data rather than as a URL extra, so it is
        // checked through getDataString.
        assertTrue(started().get(1).getDataString().startsWith("https://portal.example/tm/pc/login/"));
    }

    @Test
    public void myStoreListsTheStoresAndOpensBuyBackAndStoreSearch() throws Exception {
        // The last argument 1 marks a store as registered, as the later checkRegisteredStore calls
        // in this file confirm for stores written this way.
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.updateRegisteredStore("0205", "新宿南口店", 1);
        // The DAO is closed before the screen is built, and a new one is opened for each later
        // read.
        dao.close();
        Activity myStore = fromTop(R.id.myStore, MyStoreActivity.class);
        assertEquals("渋谷駅前店", ((TextView) myStore.findViewById(R.id.shop1).findViewById(R.id.shop_name)).getText());
        // Two registered stores fill shop1 and shop2 only. shop3 stays gone while the add-store
        // row still shows.
        assertEquals(View.VISIBLE, myStore.findViewById(R.id.shop2).getVisibility());
        assertEquals(View.GONE, myStore.findViewById(R.id.shop3).getVisibility());
        assertEquals(View.VISIBLE, myStore.findViewById(R.id.add_shop_wrapper).getVisibility());

        myStore.findViewById(R.id.sell_wrapper).performClick();
        Intent sell = started().get(1);
        assertEquals(SellActivity.class.getName(), sell.getComponent().getClassName());
        // The buy-back URL carries every registered id and name as two comma-joined lists in
        // registration order. Stores 0101 and 0205 give storeId=0101,0205, followed by their names
        // in the same order.
        assertEquals("http://s.store.example/smartphone/ap/search/recycle_top.html?storeId=0101,0205&storeName=渋谷駅前店,新宿南口店",
                sell.getStringExtra("URL"));

        ((EditText) myStore.findViewById(R.id.search_keyword)).setText("渋谷");
        myStore.findViewById(R.id.search_submit).performClick();
        Intent search = started().get(1);
        assertEquals(StoreSearchActivity.class.getName(), search.getComponent().getClassName());
        // The keyword goes into the k parameter percent-encoded as UTF-8, so the two typed
        // characters become six escaped bytes.
        assertEquals("store_search_result.html?k=%E6%B8%8B%E8%B0%B7", search.getStringExtra("URL"));
    }

    @Test
    public void myStoreSyncsTheMembersStoresKeepingEachStoresName() throws Exception {
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.updateRegisteredStore("0999", "閉店A", 1);
        dao.updateRegisteredStore("0998", "閉店B", 1);
        dao.close();
        // Merge status 1 and a tolid cookie are both set before the screen is built. These are the
        // conditions under which this test expects my store to sync with the member's stores on
        // start.
        LoginStatusHelper.setAppMyfcMergeStatus(app, 1);
        CookieManager.getInstance().setCookie("https://www.rental-shop.example/", "tolid=T0001");
        // Built directly rather than through fromTop, so the sync runs on this screen's own start.
        Activity myStore = Robolectric.buildActivity(MyStoreActivity.class, new Intent(app, MyStoreActivity.class)).setup().get();
        StartApp.settle();
        // After the sync only shop1 and shop4 show. The two other local stores no longer fill
        // shop2 and shop3, and shop4 holds 0205, a store that was never registered locally.
        assertEquals(View.VISIBLE, myStore.findViewById(R.id.shop1).getVisibility());
        assertEquals(View.GONE, myStore.findViewById(R.id.shop2).getVisibility());
        assertEquals(View.GONE, myStore.findViewById(R.id.shop3).getVisibility());
        View synced = myStore.findViewById(R.id.shop4);
        assertEquals(View.VISIBLE, synced.getVisibility());
        assertEquals("新宿南口店", ((TextView) synced.findViewById(R.id.shop_name)).getText());
        synced.performClick();
        // The synced row opens the detail page for its own store id.
        assertEquals("store_detail.html?storeId=0205", started().get(1).getStringExtra("URL"));
        // The database now has 0205 registered and 0999 unregistered. The names of 0999 and 0998
        // are still stored, so the sync drops a registration without losing the store's name.
        dao = new StoreDao(app);
        assertTrue(dao.checkRegisteredStore("0205"));
        assertFalse(dao.checkRegisteredStore("0999"));
        assertEquals("閉店A", dao.getStoreName("0999"));
        assertEquals("閉店B", dao.getStoreName("0998"));
        dao.close();
    }

    @Test
    public void myStoreOfflineDuringTheTutorialOnlyLeadsBackToTheTop() throws Exception {
        TutorialHelper.setTutorial(true);
        // With no active network the device is offline before the screen starts. Its start-up
        // therefore shows the dialog whose positive button is pressed next.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MyStoreActivity> myStore = Robolectric.buildActivity(MyStoreActivity.class,
                new Intent(app, MyStoreActivity.class)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted, after which the top screen is
        // the next started activity.
        ShadowLooper.idleMainLooper();
        assertEquals(MainLayoutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        myStore.destroy();
    }

    @Test
    public void storeSearchWithoutKeywordOnlyAsksForOne() throws Exception {
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.close();
        Activity myStore = fromTop(R.id.myStore, MyStoreActivity.class);
        myStore.findViewById(R.id.search_submit).performClick();
        // An empty keyword only shows an alert: nothing is started and my store stays open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(myStore.isFinishing());
    }

    @Test
    public void thePagesBridgeDropsTheStoresTheServerHasClosed() throws Exception {
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.updateRegisteredStore("0999", "閉店した店", 1);
        dao.updateRegisteredStore("0998", "閉店した店2", 1);
        dao.close();
        // The device token preference is filled before my store opens, so the page and its bridge
        // start with it present.
        CouponUtils.putPreferenceData(app, "encoded_device_token", "ZGV2aWNl");
        Activity myStore = fromTop(R.id.myStore, MyStoreActivity.class);
        WebView page = (WebView) myStore.findViewById(R.id.tabContents);
        // My store loads its store search page from the app's assets into the tabContents WebView.
        assertEquals("file:///android_asset/store_search.html", shadowOf(page).getLastLoadedUrl());

        // The object the page sees as android is taken from the shadow and called by reflection,
        // the way the page's script would call it.
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // Of the three ids passed, only 0101 stays registered; the other two are dropped from the
        // database.
        bridge.getClass().getMethod("deleteClosedShops", String.class).invoke(bridge, "0101,0999,0998");
        StartApp.settle();

        dao = new StoreDao(app);
        assertTrue(dao.checkRegisteredStore("0101"));
        assertFalse(dao.checkRegisteredStore("0999"));
        assertFalse(dao.checkRegisteredStore("0998"));
        dao.close();
        // The bridge then calls the page's updateStoreList with just the removed ids, comma-joined
        // in the order given: 0999,0998.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("updateStoreList(\"0999,0998\")"));
    }
}
