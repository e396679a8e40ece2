/*
 * Drives HomeActivity's three-page pager and the script bridge its web views expose, standing in
 * for page script by calling bridge methods through reflection. setUp builds a fresh home screen
 * for each test. page picks one of its three web views, and call finds and runs a bridge method on
 * it, then drains the main looper. The checks follow each effect outward: loaded URLs, overlay
 * visibility, title text, stored stores, login status, broadcasts, dialogs, evaluated script and
 * started activities. The beacon test uses only the shared application.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.model.StoreDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;

@RunWith(HostRunner.class)
public class HomeAndBridgesTest {

    private Application app;
    private HomeActivity home;
    private ViewPager pager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        pager = (ViewPager) home.findViewById(R.id.activity_home_viewpager);
    }

    /**
     * Index 1 is the centre page and 2 the right; any other value, 0 included, gives the left
     * page.
     */
    private WebView page(int index) {
        return index == 1 ? home.getCenterWebPageView().getWebView()
                : index == 2 ? home.getRightWebPageView().getWebView() : home.getLeftWebPageView().getWebView();
    }

    /** Calls a bridge method as page script would. */
    private static Object call(WebView page, String method, Object... args) throws Exception {
        // The bridge is whatever object the page registered under the script name "android".
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        for (Method m : bridge.getClass().getMethods()) {
            // Methods are matched by name and argument count only, so the first public overload
            // with that count wins. A missing method fails the test rather than returning null.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                Object result = m.invoke(bridge, args);
                // Idling the main looper lets anything the bridge method queued for the UI thread
                // run before the caller asserts.
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    @Test
    public void homeShowsItsThreePagesAndClosesTheLoadingWhenTheyAreDone() {
        assertEquals(3, pager.getAdapter().getCount());
        // The loading view stays up until all three pages have reported finishing. The loop
        // reports all three before idling, after which the view must be gone and the pager must
        // rest on the centre page.
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
        for (int i = 0; i < 3; i++) {
            shadowOf(page(i)).getWebViewClient().onPageFinished(page(i), "file:///android_asset/");
        }
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
        assertEquals(1, pager.getCurrentItem());

        home.getWebViewOverlay().setVisibility(View.VISIBLE);
        // Back with the overlay shown hides it (INVISIBLE, not GONE) instead of leaving the
        // screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, home.getWebViewOverlay().getVisibility());

        home.openDebugMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the debug menu must reload the centre page exactly once.
        shadowOf(menu).clickOnItem(3);
        assertEquals(1, shadowOf(page(1)).getReloadInvocations());
    }

    @Test
    public void thePagesBridgeDoesWhatPageScriptAsks() throws Exception {
        WebView center = page(1);
        call(center, "goToUrl", "ranking_new.html");
        assertEquals("file:///android_asset/ranking_new.html", shadowOf(center).getLastLoadedUrl());
        // openOverlay takes a JSON string; its url is loaded in the shared overlay view, which
        // also becomes visible.
        call(center, "openOverlay", "{\"url\":\"store_search.html\"}");
        assertEquals(View.VISIBLE, home.getWebViewOverlay().getVisibility());
        assertEquals("file:///android_asset/store_search.html", shadowOf(home.getWebViewOverlay()).getLastLoadedUrl());
        // once the overlay's page is done, its later app links still open their screens
        WebView overlay = home.getWebViewOverlay();
        shadowOf(overlay).getWebViewClient().onPageFinished(overlay, "file:///android_asset/store_search.html");
        // shouldOverrideUrlLoading returning true means the overlay handled the app link itself,
        // by starting an activity whose data is that link.
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "tsutayaapp://top/"));
        assertEquals("tsutayaapp://top/", shadowOf(app).getNextStartedActivity().getDataString());
        call(center, "setTitlebar", "{\"title\":\"ランキング\"}");
        assertEquals("ランキング", ((TextView) home.getCenterWebPageView().getLayout()
                .findViewById(R.id.fragment_textview_title)).getText().toString());

        // The store written through the bridge is read back through a separate StoreDao, so the
        // check goes to storage rather than to the bridge.
        call(center, "updateRegisteredStore", "0101", "渋谷駅前店", 1);
        StoreDao dao = new StoreDao(app);
        assertTrue(dao.checkRegisteredStore("0101"));
        dao.close();
        // The status goes in as a string and the bridge hands it back as a string, while
        // LoginStatusHelper holds it as an int.
        call(center, "changeLoginStatus", "1");
        assertEquals("1", call(center, "getUserLoginStatus"));
        assertEquals(1, LoginStatusHelper.getUserLoginStatus());
        call(center, "getCouponCount", "3");
        // Only the latest broadcast is checked; its NEWARRIVALS extra must carry the passed count
        // unchanged.
        assertEquals("3", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
                .getStringExtra("NEWARRIVALS"));

        // Pressing the positive button makes the bridge call back into the page with index 0.
        call(center, "confirm", "確認", "よろしいですか", "はい", "いいえ");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("app.alertCallback(0);", shadowOf(center).getLastEvaluatedJavascript());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled first and the location is simulated only after the first
        // request; the second request must produce script that carries the latitude as a quoted
        // string.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        call(center, "getGeoLocation", "onPosition");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.658);
        here.setLongitude(139.7016);
        shadowOf(lm).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        call(center, "getGeoLocation", "onPosition");
        assertTrue(shadowOf(center).getLastEvaluatedJavascript(),
                shadowOf(center).getLastEvaluatedJavascript().contains("latitude:\"35.658\""));
        // the page's own position request waits for the user's answer
        final Boolean[] allowed = new Boolean[1];
        // The prompt's callback stays unanswered (null) until a dialog button is pressed; the
        // negative button denies it.
        shadowOf(center).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.shop.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(null, allowed[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, allowed[0]);

        // startMap passes the store id on to the map screen as STORE_ID.
        call(center, "startMap", "storemap", "0101");
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("0101", map.getStringExtra("STORE_ID"));
        call(center, "goToStoreMenu");
        Intent stores = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreSearchActivity.class.getName(), stores.getComponent().getClassName());
        assertEquals("store_search.html", stores.getStringExtra("URL"));

        // closeOverlay is called on the overlay's own bridge and hides the overlay again.
        call(home.getWebViewOverlay(), "closeOverlay", "{}");
        assertEquals(View.INVISIBLE, home.getWebViewOverlay().getVisibility());
    }

    @Test
    public void beaconDialogOpensItsPageOrCloses() {
        Intent beacon = new Intent(app, BeaconAlertDialogActivity.class).putExtra("TITLE", "渋谷駅前店")
                .putExtra("MESSAGE", "ご来店ありがとうございます").putExtra("URL", "store_detail.html?storeId=0101")
                .putExtra("ACTION_ID", "A1");
        Activity dialog = Robolectric.buildActivity(BeaconAlertDialogActivity.class, beacon).setup().get();
        // The negative button is the one that opens the page. It starts ContentsBaseActivity with
        // the URL and ACTION_ID extras passed through, and the dialog screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentsBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("store_detail.html?storeId=0101", page.getStringExtra("URL"));
        assertEquals("A1", page.getStringExtra("ACTION_ID"));
        assertTrue(dialog.isFinishing());
    }
}
