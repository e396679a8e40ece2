/*
 * Runs the cover-photo camera against the stub server with a shadowed camera that hands over a
 * prepared JPEG. It checks which screen each photo opens, the error panels, lifecycle handling,
 * and the result list and detail screens. photo builds a flat grey picture, camera builds the
 * camera screen and drains the page ad, and shoot feeds a photo, taps the screen and returns the
 * next started intent. The grey level is what the tests vary: 130 opens one product, 220 a list of
 * three, 60 an empty list, 5 the service-ended error and 2 the access error.
 */
package jp.co.valrovex.android.ranking.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.DetailActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.ListActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.OtherActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.util.SharedPreferencesWrapper;
import jp.co.valrovex.android.ranking.helper.ProductHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.HostRunner;
import stubs.PhotoCamera;
import stubs.StartApp;
import stubs.StubServer;

/**
 * Native graphics mode gives real pixel data, so the JPEG from photo carries the grey level the
 * tests depend on.
 */
@RunWith(HostRunner.class)
@Config(shadows = PhotoCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverPhotoSearchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A photo of one grey level. */
    private static byte[] photo(int grey) {
        // 320 by 240 pixels, all one grey, so the grey value is the only thing that differs
        // between the photos.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private Activity camera() throws Exception {
        Intent intent = new Intent(app, CameraActivity.class).putExtra("URL", "valrovex_ar");
        Activity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        StartApp.settle();
        // Drains every started intent, the page ad included, so shoot reads only what the photo
        // opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the page ad
        }
        return camera;
    }

    /** Takes the photo with a tap on the camera screen and returns what it opened. */
    private Intent shoot(Activity camera, int grey) throws Exception {
        PhotoCamera.setPhoto(photo(grey));
        // A click on the content view takes the photo.
        camera.findViewById(R.id.content).performClick();
        StartApp.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void photosAreRecognisedIntoTheProductTheListOrNothing() throws Exception {
        Activity camera = camera();
        // the server's recognising animation has replaced the default one
        assertTrue(new File(app.getFilesDir(), "metadata.zip").exists());
        Intent one = shoot(camera, 130);
        assertEquals(ContentsBaseActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("product_detail.html?productKey=K001", one.getStringExtra("URL"));

        // A fresh camera is built for each further photo.
        Intent several = shoot(camera(), 220);
        assertEquals(ListActivity.class.getName(), several.getComponent().getClassName());
        Intent none = shoot(camera(), 60);
        assertEquals(ListActivity.class.getName(), none.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(ListActivity.class, none).setup().get();
        // The list opened for grey 60 shows its not-found layout.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_notfound).getVisibility());
    }

    @Test
    public void theEndOfTheServiceAndNoNetworkShowTheirErrors() throws Exception {
        Activity camera = camera();
        // Grey 5 shows the error panel on the same camera screen.
        shoot(camera, 5);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.error).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly built camera shows the access error on start-up.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, camera().findViewById(R.id.error_access).getVisibility());
    }

    @Test
    public void pausesTheMenuLateErrorsAndReopeningLeaveTheCameraWorking() throws Exception {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("URL", "valrovex_ar")).setup();
        StartApp.settle();
        Activity camera = screen.get();
        ViewGroup content = (ViewGroup) camera.findViewById(R.id.content);
        // Pausing and resuming must not add views to the content: the child count is the same
        // before and after.
        int views = content.getChildCount();
        screen.pause().resume();
        assertEquals(views, content.getChildCount());

        // the server's error comes after the screen has paused
        PhotoCamera.setPhoto(photo(2));
        // The click and an idle of the main looper start the request. The screen pauses before
        // settle lets the error arrive, and the access error is still shown.
        content.performClick();
        ShadowLooper.idleMainLooper();
        screen.pause();
        StartApp.settle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.error_access).getVisibility());
        screen.resume();

        // with the service ended the side menu still opens and closes
        shoot(camera, 5);
        // The search button opens the side menu and the back press closes it, after the
        // service-ended error.
        camera.findViewById(R.id.actionbar_search).performClick();
        camera.onBackPressed();

        // a camera opened after this one closed fetches the animation again
        screen.destroy();
        // The file and its stored hash are both removed, so the next camera has neither and writes
        // metadata.zip again.
        new File(app.getFilesDir(), "metadata.zip").delete();
        SharedPreferencesWrapper.removeString("meta_data_hash_key");
        camera();
        assertTrue(new File(app.getFilesDir(), "metadata.zip").exists());
    }

    @Test
    public void theResultListShowsItsRowsAndOpensThem() throws Exception {
        Intent several = shoot(camera(), 220);
        Activity list = Robolectric.buildActivity(ListActivity.class, several).setup().get();
        StartApp.settle();
        ListView rows = (ListView) list.findViewById(R.id.match_list);
        // Three rows, and the hit-count text holds 3 once every non-digit is stripped.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("3", ((TextView) list.findViewById(R.id.hit_count)).getText().toString().replaceAll("\\D", ""));

        // a cut-off thumbnail ends its row's wait; a row without one shows none
        View cut = rows.getAdapter().getView(1, null, rows);
        // Row 2 is built only so that its load runs; nothing on it is checked.
        rows.getAdapter().getView(2, null, rows);
        StartApp.settle();
        // After settle, row 1's wait indicator is gone.
        assertEquals(View.GONE, cut.findViewById(R.id.col_wait).getVisibility());

        View first = rows.getAdapter().getView(0, null, rows);
        // The star on row 0 asks first. The positive answer and a looper idle then add product
        // 10000001.
        first.findViewById(R.id.fav).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ProductHelper.isAdded(app, "10000001"));

        // Row 0 opens the product page as a URL extra, and row 2 opens an outside link as intent
        // data.
        shadowOf(rows).performItemClick(0);
        assertEquals("product_detail.html?productKey=K001", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        shadowOf(rows).performItemClick(2);
        assertEquals("http://www.example.org/feature.html", shadowOf(app).getNextStartedActivity().getDataString());

        // DetailActivity gets the recognition result from the list's intent together with position
        // 1, wrapped in a bundle under name.selected.content. It loads its page into the
        // content_detail WebView.
        Bundle selected = new Bundle();
        selected.putSerializable("key.result", several.getBundleExtra("name.recognize.result").getSerializable("key.result"));
        selected.putInt("key.position", 1);
        Intent detail = new Intent(app, DetailActivity.class).putExtra("name.selected.content", selected);
        WebView page = (WebView) Robolectric.buildActivity(DetailActivity.class, detail).setup().get()
                .findViewById(R.id.content_detail);
        assertEquals("http://www.works-catalog.example/works/10000003.html", shadowOf(page).getLastLoadedUrl());
        WebView topics = (WebView) Robolectric.buildActivity(OtherActivity.class, new Intent(app, OtherActivity.class))
                .setup().get().findViewById(R.id.free_area);
        assertEquals("http://www.shop.example/smartphone/ap/ar/topics.html", shadowOf(topics).getLastLoadedUrl());
    }
}
