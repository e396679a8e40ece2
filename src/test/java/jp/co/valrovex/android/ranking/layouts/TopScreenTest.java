/*
 * Starts the app from its launcher intent under Robolectric, with StubServer started and the user
 * marked as past the tutorial, and checks what the top screen, MainLayoutActivity, shows and
 * stores. Each test first sets up some state (a leftover cache file, a cookie with stored stores,
 * or no active network), then calls launch, then checks views, shared preferences and the StoreDao
 * database. launch requires AppRootActivity to finish itself and start MainLayoutActivity. It then
 * builds that screen from the same intent and calls StartApp.settle, so background results are
 * posted before any check runs.
 */
package jp.co.valrovex.android.ranking.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.valrovex.android.ranking.AppRootActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.model.StoreDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class TopScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Writes tutorial_shown=true into the tutorial_init preferences, so every launch below
        // starts as a returning user.
        StartApp.returningUser(app);
    }

    /** Starts the app as the launcher does and returns the screen that AppRootActivity opened. */
    private Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, and AppRootActivity must have called finish and
        // started its next screen during them.
        Activity root = Robolectric.buildActivity(AppRootActivity.class, launcher).setup().get();
        assertTrue(root.isFinishing());
        // If nothing was started, this is null and the next line fails with a NullPointerException
        // instead of an assertion message.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
        // The very intent AppRootActivity sent is replayed, so any extras it added reach
        // MainLayoutActivity.
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, next).setup().get();
        StartApp.settle();
        return top;
    }

    private static String marqueeText(View marquee) throws Exception {
        // getDeclaredField searches only the view's own class, so a view that inherits mText from
        // a superclass throws NoSuchFieldException here.
        Field text = marquee.getClass().getDeclaredField("mText");
        text.setAccessible(true);
        return (String) text.get(marquee);
    }

    @Test
    public void launcherOpensTopScreenFilledFromTheServer() throws Exception {
        // createNewFile gives true only if no such file existed. After launch this cache file must
        // be gone and a database with the same name must exist.
        File oldWebDb = new File(app.getCacheDir(), "dbchache");
        assertTrue(oldWebDb.createNewFile());

        Activity top = launch();

        View info = top.findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(marqueeText(info).contains("2026年12月10日    年末年始の営業時間のお知らせ"));
        assertEquals(View.VISIBLE, top.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.numOfCoupon).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.loading).getVisibility());
        assertEquals(0, LoginStatusHelper.getUserLoginStatus());

        assertFalse(oldWebDb.exists());
        assertTrue(app.getDatabasePath("dbchache").exists());
        // The database is the one the launch left behind, so store 0101 must already carry its
        // name.
        StoreDao dao = new StoreDao(app);
        assertEquals("渋谷駅前店", dao.getStoreName("0101"));
        dao.close();
    }

    @Test
    public void firstStartHandsTheEarlierWebVersionsStorageToTheApp() throws Exception {
        WebView page = (WebView) launch().findViewById(R.id.webview);
        assertEquals("file:///android_asset/storage_access.html", shadowOf(page).getLastLoadedUrl());
        Map<String, String> stored = new HashMap<String, String>();
        stored.put("last_update_time", "1765000000000");
        stored.put("info", "[{\"infoId\":\"11\"}]");
        stored.put("favourite", "[{\"urlCd\":\"10000001\"}]");
        stored.put("stores", "[{\"storeId\":\"0205\",\"storeName\":\"新宿南口店\"}]");
        // each stored key, handed to the bridge method that the page names for it
        Scanner in = new Scanner(app.getAssets().open("storage_access.html"), "UTF-8").useDelimiter("\\A");
        // The \A delimiter makes the whole asset one token, and the pattern picks each key:
        // "method" pair of word characters out of it.
        Matcher call = Pattern.compile("(\\w+): \"(\\w+)\"").matcher(in.next());
        in.close();
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        while (call.find()) {
            // remove gives null for a key that is not in the map or is named twice, and that null
            // is passed on as the argument. A bridge without a public one-String method of that
            // name throws NoSuchMethodException.
            bridge.getClass().getMethod(call.group(2), String.class).invoke(bridge, stored.remove(call.group(1)));
        }
        // Empty only if the page named all four keys.
        assertTrue(stored.isEmpty());
        assertEquals("1765000000000", app.getSharedPreferences("info", 0).getString("last_update_time", null));
        // The stored info value is expected under the key data in the info preferences, not under
        // info.
        assertEquals("[{\"infoId\":\"11\"}]", app.getSharedPreferences("info", 0).getString("data", null));
        assertTrue(ProductHelper.isAdded(app, "10000001"));
        StoreDao dao = new StoreDao(app);
        assertTrue(dao.checkRegisteredStore("0205"));
        dao.close();
    }

    @Test
    public void memberStoresAreSyncedKeepingEachStoresName() throws Exception {
        CookieManager.getInstance().setCookie("https://www.shop.example/", "tolid=T0001");
        LoginStatusHelper.setAppMyfcMergeStatus(app, 1);
        StoreDao dao = new StoreDao(app);
        // Three stores are registered with flag 1 before launch. Afterwards 0101 must stay, 0205
        // must be added, and 0999 and 0998 must be unregistered while keeping their names.
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.updateRegisteredStore("0999", "閉店A", 1);
        dao.updateRegisteredStore("0998", "閉店B", 1);
        dao.close();

        launch();

        dao = new StoreDao(app);
        assertTrue(dao.checkRegisteredStore("0101"));
        assertTrue(dao.checkRegisteredStore("0205"));
        assertFalse(dao.checkRegisteredStore("0999"));
        assertFalse(dao.checkRegisteredStore("0998"));
        assertEquals("閉店A", dao.getStoreName("0999"));
        assertEquals("閉店B", dao.getStoreName("0998"));
        dao.close();
    }

    @Test
    public void withoutNetworkTheAccessErrorPanelShowsAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo now returns null for the launch below.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity top = launch();

        View error = top.findViewById(R.id.error_access);
        assertEquals(View.VISIBLE, error.getVisibility());
        // performClick runs the listener at once, and the GONE check follows with no looper idling
        // in between.
        error.findViewById(R.id.loading_button_cancel).performClick();
        assertEquals(View.GONE, error.getVisibility());
    }
}
