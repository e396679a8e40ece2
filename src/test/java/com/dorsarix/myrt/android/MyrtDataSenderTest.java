/*
 * Drives MyrtDataSender against StubServer, then fetches the hits the server recorded and searches
 * them by text. The first sender checks three things: the first post leaves at once, later posts
 * within the interval share one hit whose path carries the account and device id, and a post made
 * between the fail and recover calls arrives later marked as a resend. The second sender checks
 * the plain query of packet-capture mode. Sending happens off the test thread, so every check
 * waits by polling.
 */
package com.dorsarix.myrt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.net.URLDecoder;

import jp.co.valrovex.android.ranking.util.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.HostRunner;
import stubs.StubServer;

@RunWith(HostRunner.class)
public class MyrtDataSenderTest {

    private static JSONArray hits() throws Exception {
        return new JSONObject(HttpUtils.getAscii("http://t7.analytics.example/hits", "UTF-8")).getJSONArray("hits");
    }

    private static String hitWith(String text) throws Exception {
        JSONArray hits = hits();
        for (int i = 0; i < hits.length(); i++) {
            // Each hit is percent-decoded twice, so searches can use plain text such as view=list,
            // or a value that contains a space.
            String hit = URLDecoder.decode(URLDecoder.decode(hits.getString(i), "UTF-8"), "UTF-8");
            if (hit.contains(text)) {
                return hit;
            }
        }
        return null;
    }

    private static void waitFor(String text) throws Exception {
        // Polls at most 100 times, 100 ms apart, which is about ten seconds. On timeout it returns
        // quietly, and the assertion that follows is what fails.
        for (int i = 0; i < 100 && hitWith(text) == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void postsAreSentInBatchesAndFailedOnesAreSentAgain() throws Exception {
        StubServer.start();
        // the device's id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MyrtDataSender sender = new MyrtDataSender(RuntimeEnvironment.getApplication(), "AQ1", "app.example", "ranking");
        sender.setInterval(200);
        sender.start();
        // the first post goes at once; the next ones wait out the interval and go together
        sender.post("view", "list");
        waitFor("view=list");
        sender.post("view", "top");
        sender.post("tap", "coupon");
        waitFor("tap=coupon");
        String batch = hitWith("tap=coupon");
        assertTrue(batch, batch.startsWith("/cgi-bin/asp/tagx/h/AQ1/1=a1b2c3/2="));
        assertTrue(batch, batch.contains("http://app.example/ranking/?view=top&tap=coupon"));

        HttpUtils.getAscii("http://t7.analytics.example/fail", "UTF-8");
        sender.post("view", "mypage");
        Thread.sleep(1000);
        HttpUtils.getAscii("http://t7.analytics.example/recover", "UTF-8");
        waitFor("view=mypage");
        String again = hitWith("view=mypage");
        assertTrue(again, again.contains("resendStatus=on"));
        sender.stop();
        // There are three hits: view=list alone, view=top batched with tap=coupon, and the resent
        // view=mypage.
        assertEquals(3, hits().length());

        // packet-capture mode sends keys and values as they are, escaping what a URL can't hold
        MyrtDataSender capture = new MyrtDataSender(RuntimeEnvironment.getApplication(), "AQ1", "t7.analytics.example/pc", "ranking");
        capture.setSendMode(MyrtDataSender.PACKETCAPTUREMODE);
        capture.start();
        capture.post("search", "new release");
        waitFor("search=new release");
        String raw = hitWith("search=new release");
        assertTrue(raw, raw.startsWith("/pc?uid=a1b2c3&app=ranking&search=new release&angle="));
    }
}
