/*
 * Runs the store finder, the store map and the stock map under Robolectric with a known last GPS
 * position, and checks the map centre, the pins and the balloons they show. findShop reaches the
 * finder the way the top screen's my-store shortcut does when no store is registered. pins gathers
 * the StoreOverlay layers of a screen's map. items reads each overlay's private item list by
 * reflection, so pins can be counted and tapped. The tests compare overlay and item counts to see
 * how registered and other stores are split.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDataManager;
import jp.co.valrovex.android.ranking.overlay.StoreOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class StoreMapTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        StartApp.returningUser(app);
        // the device is at Shibuya
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled here. The location-off test turns both off again before
        // building the finder, which is what leads to its error dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 35.658 degrees becomes 35658000 as the map's microdegree latitude, which the finder test
        // checks.
        here.setLatitude(35.658);
        here.setLongitude(139.7016);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The store finder, as the top screen's "my store" opens it when no store is registered. */
    private FindShopActivity findShop() throws Exception {
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        StartApp.settle();
        // Every intent the top screen started on its own is drained, so the next read is the one
        // the myStore click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the page ad
        }
        top.findViewById(R.id.myStore).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FindShopActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the top screen's own intent, then drained again for the same reason.
        FindShopActivity finder = Robolectric.buildActivity(FindShopActivity.class, intent).setup().get();
        StartApp.settle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the page ad
        }
        return finder;
    }

    /**
     * Only StoreOverlay layers are kept, in the map's overlay order. Other overlays are skipped,
     * so indexes 0 and 1 always refer to store layers.
     */
    private static List<StoreOverlay> pins(Activity screen) {
        List<StoreOverlay> pins = new ArrayList<StoreOverlay>();
        for (Overlay overlay : ((MapView) screen.findViewById(R.id.mapview)).getOverlays()) {
            if (overlay instanceof StoreOverlay) {
                pins.add((StoreOverlay) overlay);
            }
        }
        return pins;
    }

    private static List<?> items(StoreOverlay pins) throws Exception {
        // If the private items field is renamed in StoreOverlay, getDeclaredField throws
        // NoSuchFieldException, and every test that counts or taps pins fails.
        Field items = StoreOverlay.class.getDeclaredField("items");
        items.setAccessible(true);
        return (List<?>) items.get(pins);
    }

    private static int count(StoreOverlay pins) throws Exception {
        return items(pins).size();
    }

    @Test
    public void finderShowsTheStoresAroundTheCurrentPositionRedWhenRegistered() throws Exception {
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0205", "新宿南口店", 0);
        dao.close();
        FindShopActivity finder = findShop();
        MapView map = (MapView) finder.findViewById(R.id.mapview);
        // 35.658 times one million gives 35658000, so the map is centred on the device's latitude.
        assertEquals(35658000, map.getMapCenter().getLatitudeE6());
        List<StoreOverlay> pins = pins(finder);
        // With 0205 stored but flagged 0, all 8 nearby stores share one overlay.
        assertEquals(1, pins.size());
        assertEquals(8, count(pins.get(0)));

        dao = new StoreDao(app);
        dao.updateRegisteredStore("0205", "新宿南口店", 1);
        dao.close();
        // Searching again around the same point picks up the flag changed just before.
        finder.startStoreSearchWithPoint();
        StartApp.settle();
        pins = pins(finder);
        // Flag 1 makes 0205 registered, and the same 8 stores split into two overlays: 1 in the
        // first and 7 in the second.
        assertEquals(2, pins.size());
        assertEquals(1, count(pins.get(0)));
        assertEquals(7, count(pins.get(1)));
    }

    @Test
    public void keywordSearchOpensTheStoreSearchAndAnEmptyOneDoesNothing() throws Exception {
        FindShopActivity finder = findShop();
        // The first click has an empty keyword field: nothing starts and the finder stays open.
        finder.findViewById(R.id.search_submit).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(finder.isFinishing());

        ((EditText) finder.findViewById(R.id.search_keyword)).setText("渋谷");
        finder.findViewById(R.id.search_submit).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreSearchActivity.class.getName(), search.getComponent().getClassName());
        // The two typed characters reach the k parameter as six percent-encoded UTF-8 bytes.
        assertEquals("store_search_result.html?k=%E6%B8%8B%E8%B0%B7", search.getStringExtra("URL"));
    }

    @Test
    public void withLocationOffTheErrorDialogLeadsToTheSettings() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FindShopActivity finder = findShop();
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        // The error dialog's second button carries the settings string, and clicking it starts the
        // system location-source settings action.
        assertEquals(app.getString(R.string.settings), ((TextView) error.findViewById(R.id.dialog_btn_2)).getText().toString());
        error.findViewById(R.id.dialog_btn_2).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private static void tap(MapView map, int x, int y) throws Exception {
        // Every tap is followed by settle, so the balloon and any started screen are in place
        // before the caller checks them.
        StartApp.tap(map, x, y);
        StartApp.settle();
    }

    /** Taps the first pin of the overlay; the balloon then stands on the pin's point, showing its store. */
    private static View tapPin(Activity screen, StoreOverlay pins) throws Exception {
        MapView map = (MapView) screen.findViewById(R.id.mapview);
        OverlayItem item = (OverlayItem) items(pins).get(0);
        // toPixels turns the item's geo point into screen pixels; passing null makes it return a
        // new Point.
        Point p = map.getProjection().toPixels(item.getPoint(), null);
        // The tap lands two pixels above the pin's point rather than exactly on it.
        tap(map, p.x, p.y - 2);
        // The balloon is taken as the map's first child view.
        View balloon = map.getChildAt(0);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals(item.getTitle(), ((TextView) balloon.findViewById(R.id.store_name)).getText().toString());
        assertEquals(p.y, balloon.getBottom());
        // The centre is allowed one pixel of drift. For example, left 100 and right 201 give
        // (100+201)/2 = 150 in integer division, which passes for a point at x 151.
        assertEquals(p.x, (balloon.getLeft() + balloon.getRight()) / 2, 1);
        return balloon;
    }

    @Test
    public void aTapOnTheMapOpensTheStoreMapWhoseBalloonOpensAStore() throws Exception {
        FindShopActivity finder = findShop();
        MapView map = (MapView) finder.findViewById(R.id.mapview);
        View balloon = tapPin(finder, pins(finder).get(0));
        // A tap on a pin only opens its balloon. A tap at (10,10), away from the pins, hides the
        // balloon and opens the store map.
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(map, 10, 10);
        assertEquals(View.GONE, balloon.getVisibility());
        Intent storeMap = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreMapActivity.class.getName(), storeMap.getComponent().getClassName());

        StoreMapActivity screen = Robolectric.buildActivity(StoreMapActivity.class, storeMap).setup().get();
        StartApp.settle();
        // The store map has two store overlays, and its second holds 8 stores. That overlay's
        // first pin is tapped and its balloon clicked to open the store detail.
        assertEquals(2, pins(screen).size());
        assertEquals(8, count(pins(screen).get(1)));
        tapPin(screen, pins(screen).get(1)).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreSearchActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringExtra("URL").startsWith("store_detail.html?storeId="));
    }

    @Test
    public void aGivenStoreIsCentredOnceTheStoreDataIsReadable() throws Exception {
        // a refresh of our own, done once every refresh started before it is done
        new StoreDataManager(app).execute().get(10, TimeUnit.SECONDS);
        Field updating = StoreDataManager.class.getDeclaredField("updating");
        updating.setAccessible(true);
        // The field is static, hence the null target. While it is true, the finder opened for
        // store 0205 shows the updating message in its title instead of centring.
        updating.set(null, true);
        Intent intent = new Intent(app, FindShopActivity.class).putExtra("STORE_ID", "0205");
        FindShopActivity finder = Robolectric.buildActivity(FindShopActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.error_storedata_updating),
                ((TextView) finder.findViewById(R.id.gps_title)).getText().toString());
        // Once updating is false again and the work settles, the map centres on 0205 at 35688400
        // microdegrees, that is 35.6884 degrees.
        updating.set(null, false);
        StartApp.settle();
        assertEquals(35688400, ((MapView) finder.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
    }

    @Test
    public void stockMapShowsOnlyTheStoresWithTheProduct() throws Exception {
        Intent intent = new Intent(app, StockMapActivity.class).putExtra("PRODUCT_KEY", "P77");
        StockMapActivity screen = Robolectric.buildActivity(StockMapActivity.class, intent).setup().get();
        StartApp.settle();
        // For product P77 the second store overlay has only 3 pins, against 8 in the store map,
        // and there are two store overlays in all.
        assertEquals(3, count(pins(screen).get(1)));
        assertTrue(pins(screen).size() == 2);
    }
}
