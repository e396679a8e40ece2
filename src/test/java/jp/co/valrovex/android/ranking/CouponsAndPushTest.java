/*
 * Covers coupons and push messages against StubServer, with the app in its returning-user state.
 * The list test builds MainLayoutActivity and ListCouponActivity from the intents they start. It
 * checks the order of coupons, switching stores by button, by swipe and by a new intent, and the
 * alert shown for a store slot with no store registered. The face test builds DetailCouponActivity
 * from a CouponInfo that holds only ids and a store name, and checks each coupon type's layout.
 * The push tests deliver GCM broadcasts through the app's receiver and run the started
 * GCMIntentService by hand, then check the device token, the notification or popup, and the coupon
 * status flag.
 */
package jp.co.valrovex.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

import java.lang.reflect.Method;

import jp.co.valrovex.android.ranking.api.model.CouponInfo;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.CouponDao;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;
import stubs.StartApp;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class CouponsAndPushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Each test starts StubServer and puts the app in its returning-user state before any
        // screen is built.
        StartApp.returningUser(app);
    }

    @Test
    public void couponListShowsTheStoresCouponsNewestFirstAndOpensOne() throws Exception {
        StartApp.registerStores(app);
        CouponDao read = new CouponDao(app);
        // S0007 is put in CouponDao before the list loads. The list still shows all 8 coupons,
        // with S0008 first.
        read.insertCoupon("S0007");
        read.close();
        Activity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        StartApp.settle();
        StartApp.dropStarted(app);
        top.findViewById(R.id.coupon_top).performClick();
        Intent listIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ListCouponActivity.class.getName(), listIntent.getComponent().getClassName());
        // The controller is kept so that a new intent can later be delivered to this same screen.
        ActivityController<ListCouponActivity> listScreen = Robolectric.buildActivity(ListCouponActivity.class, listIntent).setup();
        Activity coupons = listScreen.get();
        StartApp.settle();
        StartApp.dropStarted(app);

        ListView list = (ListView) coupons.findViewById(R.id.listview);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("S0008", ((CouponInfo) list.getAdapter().getItem(0)).sendId);
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailCouponActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("S0008", ((CouponInfo) detail.getParcelableExtra("BUNDLE_COUPON")).sendId);

        assertEquals("レンタル半額8本まで", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());
        // a slide from the right edge opens my store, even when the gesture ends in a cancel
        int width = app.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        coupons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 2, 300, 0));
        coupons.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width / 2, 300, 0));
        coupons.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, width / 2, 300, 0));
        assertEquals(MyStoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Store 2's button reloads the list with that store's 2 coupons.
        StartApp.tap(coupons.findViewById(R.id.store2_btn));
        StartApp.settle();
        assertEquals(2, list.getAdapter().getCount());
        // the list on top, asked again for store 1, shows store 1's coupons
        listScreen.newIntent(new Intent(app, ListCouponActivity.class).putExtra("BUNDLE_STORE_ID", "0101"));
        StartApp.settle();
        assertEquals(8, list.getAdapter().getCount());
        // Only two stores are registered, so the third store's button raises an alert. Its
        // negative button leads to the store finder once the looper has run.
        coupons.findViewById(R.id.store3_btn).performClick();
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        register.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FindShopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a coupon face from a CouponInfo that holds only the send id and store 0101's id and
     * name; settle waits for what the screen loads for that coupon.
     */
    private Activity face(String sendId) throws Exception {
        CouponInfo info = new CouponInfo();
        info.sendId = sendId;
        info.leadingFcid = "0101";
        info.fcnm = "渋谷駅前店";
        Intent intent = new Intent(app, DetailCouponActivity.class).putExtra("BUNDLE_COUPON", info);
        Activity face = Robolectric.buildActivity(DetailCouponActivity.class, intent).setup().get();
        StartApp.settle();
        return face;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void couponFacesRenderTheirTypes() throws Exception {
        StartApp.registerStores(app);
        // S0001 uses one item, one incentive, the QR code and the large caution. The large caution
        // must have been laid out to a non-zero height.
        Activity rental = face("S0001");
        assertEquals("旧作で\n100円", text(rental, R.id.item1));
        assertTrue(rental.findViewById(R.id.qr_code_iv).isShown());
        assertTrue(rental.findViewById(R.id.show_qa_code_message).isShown());
        assertEquals(app.getString(R.string.show_qa_code_message), text(rental, R.id.show_qa_code_message));
        assertEquals(View.VISIBLE, rental.findViewById(R.id.incentive1_iv).getVisibility());
        for (int other : new int[] { R.id.item2, R.id.incentive2_iv, R.id.comment_iv, R.id.caution_s,
                R.id.time_cost_message, R.id.webview005, R.id.webview006 }) {
            assertEquals(View.GONE, rental.findViewById(other).getVisibility());
        }
        assertTrue(rental.findViewById(R.id.caution_l).getHeight() > 0);
        // S0003 shows its comment text, and S0006 shows the birthday image.
        Activity twoIncentives = face("S0003");
        assertEquals("おすすめ", text(twoIncentives, R.id.comment_tv));
        assertEquals(View.VISIBLE, face("S0006").findViewById(R.id.happy_birthday_iv).getVisibility());
        // S0007 uses the small caution with two images. Tapping the first image opens the buy-back
        // list for store 0101, whose adapter holds a header and 3 products.
        Activity buyBack = face("S0007");
        assertEquals(View.VISIBLE, buyBack.findViewById(R.id.caution_s).getVisibility());
        assertTrue(buyBack.findViewById(R.id.caution1_img).getHeight() > 0);
        assertTrue(buyBack.findViewById(R.id.caution2_img).getHeight() > 0);
        buyBack.findViewById(R.id.caution1_img).performClick();
        Intent sellIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SellActivity.class.getName(), sellIntent.getComponent().getClassName());
        Activity sell = Robolectric.buildActivity(SellActivity.class, sellIntent).setup().get();
        StartApp.settle();
        ListView products = (ListView) sell.findViewById(R.id.listProduct);
        assertEquals(4, products.getAdapter().getCount());
        StartApp.tap(sell.findViewById(R.id.store2_btn));
        StartApp.settle();
        // the second store buys nothing: its list holds only the header
        assertEquals("新宿南口店", text(sell, R.id.name_store_tv));
        assertEquals(1, products.getAdapter().getCount());
        // S0008 shows the time-and-cost message, and S0009 loads the free template page into
        // webview006.
        assertEquals(View.VISIBLE, face("S0008").findViewById(R.id.time_cost_message).getVisibility());
        Activity free = face("S0009");
        assertEquals(View.VISIBLE, free.findViewById(R.id.webview006).getVisibility());
        assertEquals("http://www.coupon-shop.example/tsearch/cl/template/free.html",
                shadowOf((WebView) free.findViewById(R.id.webview006)).getLastLoadedUrl());
        // an irregular coupon without its text shows the text under it
        assertTrue(shadowOf((WebView) face("S0011").findViewById(R.id.webview005)).getLastLoadData().data.contains("<div style=\"word-wrap:break-word;line-height:1.5em;\" ><br />ご利用上の注意11</div>"));
        // S0010, an irregular coupon, loads markup containing an image into webview005.
        Activity irregular = face("S0010");
        assertEquals(View.VISIBLE, irregular.findViewById(R.id.webview005).getVisibility());
        assertTrue(shadowOf((WebView) irregular.findViewById(R.id.webview005)).getLastLoadData().data.contains("<img src="));

        // The store row opens store 0205's page even though the intent named 0101. So the store
        // shown comes from the loaded coupon, not from leadingFcid.
        irregular.findViewById(R.id.store_name_rl).performClick();
        assertEquals("store_detail.html?storeId=0205", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
    }

    /** Delivers the push service's intent through the app's receiver and runs the service it starts. */
    private void push(Intent intent) throws Exception {
        // Limiting the broadcast to the app's package keeps it to the app's own receiver. The
        // receiver only queues a service, which runStartedServices then runs.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        runStartedServices();
    }

    /** Robolectric starts no service by itself: runs each GCMIntentService the receiver started. */
    private void runStartedServices() throws Exception {
        // Pending main-thread work runs first. onHandleIntent is protected on
        // GCMBaseIntentService, so it is reached by reflection and opened with setAccessible. Each
        // queued intent gets a freshly created GCMIntentService, and the loop stops when no
        // started service is left.
        ShadowLooper.idleMainLooper();
        Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
            handle.invoke(Robolectric.buildIntentService(GCMIntentService.class, service).create().get(), service);
        }
    }

    @Test
    public void deviceRegistrationReachesTheServerAndAMessageNotifies() throws Exception {
        StartApp.registerStores(app);
        // A tolid preference is stored before the main screen is set up. The registration service
        // that setup queues is then run by hand.
        CouponUtils.putPreferenceData(app, "tolid", "T0001");
        Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class)).setup();
        runStartedServices();
        StartApp.settle();
        String token = CouponUtils.getPreferenceData(app, "device_token");
        assertNotNull(token);
        String encoded = CouponUtils.getPreferenceData(app, "encoded_device_token");
        // The encoded token is the token's UTF-8 bytes in URL-safe Base64, with no padding and no
        // line breaks. For example, the 4-byte token abcd gives YWJjZA rather than YWJjZA==.
        assertEquals(Base64.encodeToString(token.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), encoded);
        assertTrue(ContentsBaseActivity.registeredDeviceTokenFlag);

        ContentsBaseActivity top = Robolectric.buildActivity(MainLayoutActivity.class, new Intent(app, MainLayoutActivity.class))
                .setup().get();
        // Registering two shops sends the encoded token to the server. Afterwards, the server's
        // mfl lookup for that token answers with an mcl link.
        top.registerShops("0101,0205", true);
        StartApp.settle();
        assertTrue(HttpUtils.getAscii("http://c.shop.example/mfl?devicetoken=" + encoded, "UTF-8").contains("/mcl?f="));

        // A receive broadcast with a message posts a notification carrying that text. The
        // notification's content intent opens the coupon list, and the coupon status flag is set.
        push(new Intent(GCMBroadcastReceiver.ACTION_RECEIVE).putExtra("message", "新しいクーポンが届きました"));
        StartApp.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新しいクーポンが届きました", shadowOf(notification).getContentText());
        assertEquals(ListCouponActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(CouponUtils.getCouponStatus(app));
    }

    @Test
    public void aDialogStylePushOpensThePopupWhoseOkOpensTheCoupons() throws Exception {
        // Notification style 2 replaces the notification with CouponPopupActivity. Its dialog's
        // positive button opens the climor coupon page and finishes the popup.
        CouponUtils.putNotificationSetting(app, "KEY_NOTIFICATION_STYLE", 2);
        push(new Intent(GCMBroadcastReceiver.ACTION_RECEIVE).putExtra("message", "クーポン"));
        StartApp.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(CouponPopupActivity.class, popupIntent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent coupons = shadowOf(app).getNextStartedActivity();
        assertEquals(ClimorCouponActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals("climorcoupon.html", coupons.getStringExtra("URL"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void fromANotificationWithoutStoresTheNoStoreAlertLeadsToTheFinder() throws Exception {
        // Opened from a notification with no stores registered, the list finishes at once and
        // starts the no-store alert. The alert's negative button leads to the finder, and the
        // coupon status flag stays false.
        Intent fromNotification = new Intent(app, ListCouponActivity.class).putExtra("BUNDLE_COUPON_FROM_NOTIFICATION", true);
        Activity list = Robolectric.buildActivity(ListCouponActivity.class, fromNotification).setup().get();
        assertTrue(list.isFinishing());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertNoStoreActivity.class.getName(), alert.getComponent().getClassName());
        StartApp.dropStarted(app);
        Robolectric.buildActivity(AlertNoStoreActivity.class, alert).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FindShopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(CouponUtils.getCouponStatus(app));
    }
}
