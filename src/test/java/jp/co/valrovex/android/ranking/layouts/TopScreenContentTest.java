/*
 * Builds the top screen against the stub server and checks its server-driven modules, their taps
 * and favourite stars, pull-to-refresh, and the first-start tutorial. It also checks the shortcuts
 * and edge swipes, the page ad, and that closing screens stops their worker threads. top writes
 * whether the tutorial was seen before building the screen. next reads started intents past any
 * ad. modules, title and moduleTitled find a module by its header text. workers counts live
 * threads, so the last test can compare counts before and after the screens are destroyed.
 */
package jp.co.valrovex.android.ranking.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.volley.NetworkDispatcher;

import jp.co.valrovex.android.ranking.AdActivity;
import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.FindShopActivity;
import jp.co.valrovex.android.ranking.MyPageActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.RankingActivity;
import jp.co.valrovex.android.ranking.ReleaseCalendarActivity;
import jp.co.valrovex.android.ranking.WebMagazineListActivity;
import jp.co.valrovex.android.ranking.WebViewActivity;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;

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

@RunWith(HostRunner.class)
public class TopScreenContentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Tutorial mode is off for every test; the tutorial pages here are driven by the
        // tutorial_init preference that top writes.
        TutorialHelper.setTutorial(false);
    }

    private Activity top(boolean tutorialSeen) throws Exception {
        // commit writes synchronously, so the screen built next already sees the value.
        app.getSharedPreferences("tutorial_init", 0).edit().putBoolean("tutorial_shown", tutorialSeen).commit();
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        StartApp.settle();
        return top;
    }

    private Intent next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Ad intents are skipped. An intent with no component, such as an ACTION_VIEW one, gives
        // the string null, which never equals the ad's class name, so such an intent is returned.
        while (intent != null && AdActivity.class.getName().equals(String.valueOf(
                intent.getComponent() == null ? null : intent.getComponent().getClassName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** The module views after the container's fixed first three children. */
    private static List<View> modules(Activity top) {
        ViewGroup container = (ViewGroup) top.findViewById(R.id.container);
        List<View> modules = new ArrayList<View>();
        // A container with three or fewer children gives an empty list.
        for (int i = 3; i < container.getChildCount(); i++) {
            modules.add(container.getChildAt(i));
        }
        return modules;
    }

    private static String title(View module) {
        // A module uses one of three header ids and the first one found wins. A module with none
        // gets an empty title, which matches no real module.
        for (int id : new int[] {R.id.header_text, R.id.pager_header_text, R.id.ranking_txt}) {
            View text = module.findViewById(id);
            if (text != null) {
                return ((TextView) text).getText().toString();
            }
        }
        return "";
    }

    /** The last module of the title (the ranking button comes before the ranking module). */
    private static View moduleTitled(Activity top, String title) {
        View found = null;
        for (View module : modules(top)) {
            if (title(module).equals(title)) {
                found = module;
            }
        }
        // An unknown title raises an AssertionError naming it, rather than returning null.
        if (found == null) {
            throw new AssertionError("no module " + title);
        }
        return found;
    }

    @Test
    public void modulesShowInTheServersOrderWhenVisible() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (View module : modules(top(false))) {
            titles.add(title(module));
        }
        // The first ten titles must match in server order, with ランキング twice. The two personal
        // modules only need to be present, and the hidden related app must not show.
        assertEquals("[Webマガジン, ランキング, リリースカレンダー, おすすめ, ランキング, 今週のリリース, 関連アプリ, Facebook, 特集, 注目コーナー]",
                titles.subList(0, 10).toString());
        assertTrue(titles.containsAll(Arrays.asList("あなたへのおすすめ", "話題の作品")));
        assertFalse(titles.contains("非表示の関連アプリ"));
    }

    @Test
    public void tapsFollowTheLinkRuleAndHeadersOpenTheirScreens() throws Exception {
        Activity top = top(false);
        ViewGroup recommend = (ViewGroup) moduleTitled(top, "おすすめ").findViewById(R.id.list);
        recommend.getChildAt(0).performClick();
        // Row 0 of おすすめ opens in the in-app WebViewActivity with a URL extra, while row 2 leaves
        // the app through ACTION_VIEW with the link as data.
        Intent browser = next();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.valrovex.co.jp/tap_movie/index.html", browser.getStringExtra("URL"));
        recommend.getChildAt(2).performClick();
        Intent outside = next();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://www.example.org/anime.html", outside.getDataString());
        ((ViewGroup) moduleTitled(top, "特集").findViewById(R.id.list)).getChildAt(0).performClick();
        Intent book = next();
        assertEquals("http://booklive.jp/feature/winter?sc_ext=apsto_book", book.getStringExtra("URL"));
        // The default false means a missing isBook extra would fail here.
        assertTrue(book.getBooleanExtra("isBook", false));

        // Each module header opens its own screen. The ranking header also passes its page as the
        // URL extra.
        moduleTitled(top, "ランキング").findViewById(R.id.header).performClick();
        Intent ranking = next();
        assertEquals(RankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("ranking_new.html", ranking.getStringExtra("URL"));
        moduleTitled(top, "今週のリリース").findViewById(R.id.header).performClick();
        assertEquals(ReleaseCalendarActivity.class.getName(), next().getComponent().getClassName());
        moduleTitled(top, "Webマガジン").findViewById(R.id.pager_header).performClick();
        assertEquals(WebMagazineListActivity.class.getName(), next().getComponent().getClassName());

        ((ViewGroup) moduleTitled(top, "ランキング").findViewById(R.id.list)).getChildAt(0).performClick();
        // A ranking row opens the product page in ContentsBaseActivity.
        Intent product = next();
        assertEquals(ContentsBaseActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("product_detail.html?productKey=K001", product.getStringExtra("URL"));
    }

    @Test
    public void starAddsAndRemovesTheFavouriteAfterConfirming() throws Exception {
        Activity top = top(false);
        View row = ((ViewGroup) moduleTitled(top, "ランキング").findViewById(R.id.list)).getChildAt(0);
        View star = row.findViewById(R.id.list_item3_fav);
        star.performClick();
        // Answering no leaves the product unadded, so the star changes the favourite only once
        // confirmed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ProductHelper.isAdded(top, "10000001"));
        star.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProductHelper.isAdded(top, "10000001"));
        // The drawable's source resource is read through its shadow to tell star_on from star_off.
        assertEquals(R.drawable.star_on, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
        // A second confirmed tap removes the product and shows star_off.
        star.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ProductHelper.isAdded(top, "10000001"));
        assertEquals(R.drawable.star_off, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the button posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static void pull(Activity top) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) top.findViewById(R.id.refresh_layout);
        // The listener is taken from the private mListener by reflection and called directly
        // instead of a pull gesture. A different field name in the support library makes
        // getDeclaredField throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsOrShowsTheAccessError() throws Exception {
        Activity top = top(true);
        int loaded = modules(top).size();
        pull(top);
        StartApp.settle();
        // A reload keeps the same number of modules, so the refreshed modules replace the old ones
        // rather than being added after them.
        assertEquals(loaded, modules(top).size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(top);
        // Offline, the pull shows the access error at once, without a settle.
        assertEquals(View.VISIBLE, top.findViewById(R.id.error_access).getVisibility());
    }

    @Test
    public void firstStartShowsTheTutorialUntilClosed() throws Exception {
        Activity top = top(false);
        View tutorial = top.findViewById(R.id.tutorial);
        ViewFlipper pages = (ViewFlipper) top.findViewById(R.id.tutorial_flipper);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // Next shows flipper page 1 and back returns to page 0. Closing hides the tutorial and
        // stores tutorial_shown as true.
        top.findViewById(R.id.tutorial_next).performClick();
        assertEquals(1, pages.getDisplayedChild());
        top.findViewById(R.id.tutorial2_back).performClick();
        assertEquals(0, pages.getDisplayedChild());
        top.findViewById(R.id.tutorial_close).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(app.getSharedPreferences("tutorial_init", 0).getBoolean("tutorial_shown", false));
    }

    private static void swipe(Activity top, float fromX, float toX) {
        // Down, move and up share one down time, 50 ms apart, all at y 300. obtain takes down
        // time, event time, action, x, y and meta state.
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 300, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void shortcutsAndEdgeSwipesOpenMyPageAndTheStoreFinder() throws Exception {
        Activity top = top(false);
        top.findViewById(R.id.tutorial_close).performClick();
        // Whatever closing the tutorial started is discarded, so the shortcut intents are read
        // next.
        next();
        top.findViewById(R.id.myPage).performClick();
        assertEquals(MyPageActivity.class.getName(), next().getComponent().getClassName());
        top.findViewById(R.id.myStore).performClick();
        assertEquals(FindShopActivity.class.getName(), next().getComponent().getClassName());

        // The root view's width puts x 2 and width - 2 two pixels inside the left and right edges.
        int width = top.findViewById(R.id.container).getRootView().getWidth();
        // Two right-edge swipes toward the middle each open the finder, so the gesture works more
        // than once.
        for (int i = 0; i < 2; i++) {
            swipe(top, width - 2, width / 2);
            assertEquals(FindShopActivity.class.getName(), next().getComponent().getClassName());
        }
        // A left-edge swipe opens my page instead.
        swipe(top, 2, width / 2);
        assertEquals(MyPageActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void pageAdOpensItsScreenAndIsNotShownAgainAfterClosing() throws Exception {
        // viewFlg 1 is written before the top screen is built, and with it this test expects the
        // page ad to start.
        app.getSharedPreferences("tapAdInit", 0).edit().putInt("viewFlg", 1).commit();
        top(true);
        Intent adIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
        // The ad's link button opens ranking and finishes the ad.
        ad.findViewById(R.id.ad_link_button).performClick();
        Intent ranking = shadowOf(app).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertTrue(ad.isFinishing());

        ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
        // A second ad is closed with two taps on close. An ad built afterwards from the same
        // intent then finishes at once.
        ad.findViewById(R.id.ad_close_button).performClick();
        ad.findViewById(R.id.ad_close_button).performClick();
        assertTrue(ad.isFinishing());
        Activity again = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
        assertTrue(again.isFinishing());
    }

    @Test
    public void closedTopAndAdScreensStopTheirSlideTimersAndImageQueues() throws Exception {
        app.getSharedPreferences("tapAdInit", 0).edit().putInt("viewFlg", 1).commit();
        StartApp.returningUser(app);
        // Baselines are taken first because threads from earlier work may already be alive; only
        // the change is compared.
        int timers = workers(false);
        ActivityController<MainLayoutActivity> top = Robolectric.buildActivity(MainLayoutActivity.class,
                new Intent(app, MainLayoutActivity.class)).setup();
        StartApp.settle();
        // Building the top screen adds at least one Timer- thread.
        assertTrue(workers(false) > timers);
        int queues = workers(true);
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Building the ad adds at least one network dispatcher.
        assertTrue(workers(true) > queues);
        ad.destroy();
        top.destroy();
        // Each round makes one or two workers calls of 100 ms sleep each, so 30 rounds end as soon
        // as both counts are back, or after about 3 to 6 seconds.
        for (int i = 0; i < 30 && (workers(true) != queues || workers(false) != timers); i++) {
            // the stopped threads end
        }
        // Both counts must be back at their baselines, meaning destroying the screens ended every
        // thread they started.
        assertEquals(queues, workers(true));
        assertEquals(timers, workers(false));
    }

    /** Live worker threads: Volley's network dispatchers, or else the slides' timers. */
    private static int workers(boolean dispatchers) throws InterruptedException {
        // The sleep gives stopped threads time to end before they are counted.
        Thread.sleep(100);
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- plus a number by default, which is how
            // slide timers are recognised. Dispatchers are matched by class.
            if (t.isAlive() && (dispatchers ? t instanceof NetworkDispatcher : t.getName().startsWith("Timer-"))) {
                count++;
            }
        }
        return count;
    }
}
