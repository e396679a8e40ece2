/*
 * Opens the member-facing screens against StubServer and checks what they list, store and start.
 * setUp starts the server and resets the login status to 0 before each test, so screens open
 * logged out unless a test sets otherwise. open builds a screen, waits with StartApp.settle, then
 * drains any activities started along the way, so later checks see only what the test itself
 * triggered. answer presses a button on the newest dialog. Favourites and history share
 * ProductHelper's stored list, which their star buttons read and write.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.jsi.JsInterface;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.view.CustomSrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

/** Information, settings, favourites and purchase history, as my page opens them. */
@RunWith(HostRunner.class)
public class MemberScreensTest {

    private static final String IMAGE = "https://mobile-api.example/appapi/images/campaign.png";

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Tests that need a member set status 1 themselves.
        LoginStatusHelper.setUserLoginStatus(0);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StartApp.settle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // page ads
        }
        return activity;
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling lets the dialog's handler finish before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void informationListsTheNoticesAndMarksTheUnreadOnes() throws Exception {
        // Notice 11 is stored as already read before the screen opens.
        app.getSharedPreferences("info", 0).edit().putString("data", "[{\"infoId\":\"11\"}]").commit();
        Activity info = open(InformationActivity.class, new Intent(app, InformationActivity.class));
        ViewGroup list = (ViewGroup) info.findViewById(R.id.list_container);
        // The server lists two notices. The first row is unread and shows its marker, while the
        // second, already read, shows none. Afterwards the stored list must also contain 12, so
        // showing a notice records it as read.
        assertEquals(2, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unread).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.unread).getVisibility());
        assertTrue(app.getSharedPreferences("info", 0).getString("data", "").contains("\"12\""));

        // Tapping a header expands that notice, and its link opens as a view intent.
        list.getChildAt(0).findViewById(R.id.header_wrapper).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.content_wrapper).getVisibility());
        list.getChildAt(0).findViewById(R.id.link).performClick();
        assertEquals("http://www.shop.example/support/term.html", shadowOf(app).getNextStartedActivity().getDataString());
        // The login entry shows because setUp left the member logged out.
        assertEquals(View.VISIBLE, info.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void logoutRunsThroughTheLogoutPageAndOtherRowsOpenTheirScreens() throws Exception {
        // The member is logged in with a stored tolid and a matching cookie, so the logout path
        // has something to clear.
        LoginStatusHelper.setUserLoginStatus(1);
        CouponUtils.putPreferenceData(app, "tolid", "T0001");
        CookieManager.getInstance().setCookie("https://www.shop.example/", "tolid=T0001");
        Activity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        TextView loginLabel = (TextView) setting.findViewById(R.id.login_logout);
        assertEquals(app.getString(R.string.logout), loginLabel.getText().toString());
        // The version line is the ver label followed by the app's version name.
        assertEquals(app.getString(R.string.ver) + "1.0", ((TextView) setting.findViewById(R.id.version)).getText().toString());

        // Tapping the login row clears the stored tolid at once. The status changes only when the
        // logout page reports back through JsInterface.onLogout, called here directly, which
        // resets the status, relabels the row and removes the cookie.
        setting.findViewById(R.id.item_login).performClick();
        assertEquals("", CouponUtils.getPreferenceData(app, "tolid"));
        new JsInterface(setting).onLogout();
        ShadowLooper.idleMainLooper();
        assertEquals(0, LoginStatusHelper.getUserLoginStatus());
        assertEquals(app.getString(R.string.login_register), loginLabel.getText().toString());
        assertNull(CookieManager.getInstance().getCookie("https://www.shop.example/"));

        // The other rows start their screens: notifications with setting.html, and the tutorial as
        // the main layout with the tutorial flag set.
        setting.findViewById(R.id.item_notification).performClick();
        Intent notification = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationSettingActivity.class.getName(), notification.getComponent().getClassName());
        assertEquals("setting.html", notification.getStringExtra("URL"));
        setting.findViewById(R.id.item_tutorial).performClick();
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(MainLayoutActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("tutorial", false));
    }

    @Test
    public void favouritesAreListedFilteredOpenedAndDeleted() throws Exception {
        // With nothing stored, only the empty-state container shows.
        Activity none = open(FavoriteActivity.class, new Intent(app, FavoriteActivity.class));
        assertTrue(none.findViewById(R.id.container_wrapper_zero).isShown());
        // Three favourites are added: the DVD and game items have no work code, while the CD item
        // has X2.
        ProductHelper.addProduct(app, "10000001", IMAGE, "DVDの作品", "俳優", null);
        ProductHelper.addProduct(app, "20000002", IMAGE, "CDの作品", "歌手", "X2");
        ProductHelper.addProduct(app, "30000003", IMAGE, "ゲームの作品", "", null);
        Activity favorites = open(FavoriteActivity.class, new Intent(app, FavoriteActivity.class));
        ViewGroup rows = (ViewGroup) favorites.findViewById(R.id.container_wrapper_all);
        assertEquals(3, rows.getChildCount());
        // Rows come newest first, so the game item, added last, is row 0.
        assertEquals("ゲームの作品", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item6_name)).getText());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.login_wrapper).getVisibility());

        // The CD tab hides every row but the CD item at index 1.
        favorites.findViewById(R.id.btn_cd).performClick();
        // the selected tab's white word stands on a dark tab
        assertEquals(app.getResources().getColor(R.color.header_black),
                ((ColorDrawable) favorites.findViewById(R.id.btn_cd).getBackground().getCurrent()).getColor());
        assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
        favorites.findViewById(R.id.btn_all).performClick();

        // A row with a work code opens the search on that code. A row without one, after settling,
        // opens it on C followed by the product key, e.g. 10000001 becomes C10000001.
        rows.getChildAt(1).performClick();
        assertEquals("search_result.html?cccSakuhinCd=X2", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        rows.getChildAt(2).performClick();
        StartApp.settle();
        Intent looked = shadowOf(app).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), looked.getComponent().getClassName());
        assertEquals("search_result.html?cccSakuhinCd=C10000001", looked.getStringExtra("URL"));

        // In edit mode a tap selects a row. done asks for confirmation and, once confirmed,
        // deletes the selection from storage and from the list.
        favorites.findViewById(R.id.btn_edit).performClick();
        rows.getChildAt(0).performClick();
        favorites.findViewById(R.id.done).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ProductHelper.isAdded(app, "30000003"));
        assertEquals(2, rows.getChildCount());

        // The star on the remaining first row, now the CD item, also asks first, and only that
        // item is removed.
        rows.getChildAt(0).findViewById(R.id.list_item6_fav).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ProductHelper.isAdded(app, "20000002"));
        assertTrue(ProductHelper.isAdded(app, "10000001"));
    }

    @Test
    public void historyOpensWithTheMembersCookieAndLoadsPageAfterPage() throws Exception {
        // Member cookies are set before the history page opens; the page finishes at once and
        // hands them to the list screen in its "cookie" extra.
        CookieManager.getInstance().setCookie("https://www.valrovex.co.jp/", "TOLID=T0001");
        CookieManager.getInstance().setCookie("https://www.valrovex.co.jp/", "TOLSES=S3CR3T");
        Intent fromMyPage = new Intent(app, ValrovexLogActivity.class).putExtra("URL", "tsutayalogapp.html");
        Activity page = Robolectric.buildActivity(ValrovexLogActivity.class, fromMyPage).setup().get();
        assertTrue(page.isFinishing());
        Intent listIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ValrovexLogListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertTrue(listIntent.getStringExtra("cookie").contains("TOLSES=S3CR3T"));

        Activity history = open(ValrovexLogListActivity.class, listIntent);
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.list_wrapper);
        // The first page from the server gives 20 rows. The month heading shows only on a month's
        // first row, so the second row hides it.
        assertEquals(20, rows.getChildCount());
        assertEquals("2026年12月", ((TextView) rows.getChildAt(0).findViewById(R.id.title_date)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.title_date).getVisibility());
        assertEquals("購入：", ((TextView) rows.getChildAt(0).findViewById(R.id.sellrent_label)).getText().toString());
        // Starring a history row asks first and then stores the item as a favourite under its work
        // code.
        rows.getChildAt(0).findViewById(R.id.list_item7_fav).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProductHelper.getAddedProducts(app, null).contains("\"cccSakuhinCd\":\"C0001\""));

        rows.getChildAt(0).findViewById(R.id.item_wrapper).performClick();
        assertEquals("product_detail.html?productKey=4900000000001", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));

        // For the second row, the share popup's review entry is disabled.
        rows.getChildAt(1).findViewById(R.id.share).performClick();
        StartApp.settle();
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        assertNotNull(share);
        assertFalse(share.getContentView().findViewById(R.id.share_review).isEnabled());

        ((CustomSrollView.ScrollToBottomListener) history).onScrollToBottom((CustomSrollView) history.findViewById(R.id.scoller));
        StartApp.settle();
        assertEquals(25, rows.getChildCount());
        // a favourite dropped elsewhere shows on the first page's row when the list is back
        ProductHelper.removeProduct(app, "10000101");
        ((ValrovexLogListActivity) history).onResume();
        ImageView star = (ImageView) rows.getChildAt(0).findViewById(R.id.list_item7_fav);
        assertEquals(R.drawable.star_off, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
