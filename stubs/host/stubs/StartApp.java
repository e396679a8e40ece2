/*
 * Host glue, not a test: starts the app under Robolectric as the launcher would (or with a VIEW
 * intent for -Duri=...), follows the activities it starts, prints the screen that opened (activity,
 * visible texts) and writes a PNG of it to target/screen.png. Run: see README.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.co.valrovex.android.ranking.model.StoreDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("returning")) {
            returningUser(app);
        }
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        if (!uri.isEmpty()) {
            // If no activity resolves, the component stays null and the loop below only prints the
            // intent as handed on.
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        List<Activity> open = new ArrayList<Activity>();
        Deque<Intent> pending = new ArrayDeque<Intent>();
        pending.add(intent);
        while (!pending.isEmpty()) {
            intent = pending.poll();
            if (intent.getComponent() == null) {
                System.out.println("HANDED ON " + intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("STOPPED: " + name + " is not in the build");
                break;
            }
            System.out.println("START " + name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            if (!activity.isFinishing()) {
                open.add(activity);
            }
            // the activities it started, in the order it started them
            Deque<Intent> started = new ArrayDeque<Intent>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
                // push followed by addAll queues these after the intents already pending, in the
                // reverse of the order getNextStartedActivity returned them.
                started.push(next);
            }
            pending.addAll(started);
        }
        if (open.isEmpty()) {
            System.out.println("No screen stayed open.");
        }
        // every screen that stayed open, the one on top last (target/screen.png)
        for (Activity shown : open) {
            String name = shown.getClass().getSimpleName();
            View root = shown.getWindow().getDecorView();
            System.out.println("SCREEN " + shown.getClass().getName());
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            for (String file : new String[] {"target/screen-" + name + ".png", "target/screen.png"}) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            System.out.println("PNG target/screen-" + name + ".png");
        }
    }

    /** A user who has seen the first-run tutorial. */
    public static void returningUser(Application app) {
        app.getSharedPreferences("tutorial_init", 0).edit().putBoolean("tutorial_shown", true).commit();
    }

    /** Two stores registered as my stores, as the store finder leaves them. */
    public static void registerStores(Application app) {
        StoreDao dao = new StoreDao(app);
        dao.updateRegisteredStore("0101", "渋谷駅前店", 1);
        dao.updateRegisteredStore("0205", "新宿南口店", 1);
        dao.close();
    }

    /** Drops the activities started so far (the page ads and the like). */
    public static void dropStarted(Application app) {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // not followed
        }
    }

    /** A finger's tap on the middle of the view, sent through its window as the screen sends it. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at (x, y) in the target's own coordinates. */
    public static void tap(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's background work (network, images) finish and post its results. */
    public static void settle() throws InterruptedException {
        // This is a fixed budget of 30 rounds, each with up to 200 ms of looper time and a 50 ms
        // real sleep. Work that takes longer is not waited for.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("PAGE " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
