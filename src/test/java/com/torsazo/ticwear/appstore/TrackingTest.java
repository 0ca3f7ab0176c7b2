/*
 * Runs MainActivity against the store server and checks the analytics events the app writes to its
 * on-disk queue file and posts to the server's log path. Each test starts the activity, waits for
 * the start-up events, opens the about page from the account tab and clicks the version text until
 * the queue holds 19 events; the 20th click triggers an upload. The helpers read the queue file
 * directly and filter the server's recorded requests. A test passes once the expected upload
 * appears and the queue empties, or, when the upload fails, once the events stay queued.
 */
package com.torsazo.ticwear.appstore;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.tape.QueueFile;
import com.torsazo.ticwear.appstore.server.StoreServer;
import com.torsazo.ticwear.appstore.ui.account.AccountFragment;
import com.torsazo.ticwear.appstore.ui.settings.AboutFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Events of pages and tracked buttons: the file queue, its gzipped upload to the log URL, and a failed upload. */
public class TrackingTest extends StoreTestBase {
    /**
     * Kept so the first test can pause, stop and destroy the activity it started and check the
     * page event that produces.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void pagesAndClicksAreQueuedThenUploadedAtTheTwentiethEvent() {
        MainActivity activity = start();
        // Waits for the home page impression event before navigating away.
        assertTrue(waitFor(() -> find(queued(), "_ta_key", "watchface_homepage_impression") != null));
        // Opening about and going back queues a view event for the about page, checked below; the
        // page is then opened again for the clicks.
        openAbout(activity);
        activity.onBackPressed();
        assertTrue(waitFor(() -> find(queued(), "_ta_page", "about") != null));
        AboutFragment about = openAbout(activity);

        List<String> queue = queued();
        // The auto_update event carries the wear channel as its platform property.
        assertEquals(AppUtil.getWsChannel(activity), find(queue, "_ta_key", "auto_update").getString("platform"));
        JSONObject click = find(queue, "_ta_category", "about");
        // The About click is recorded with the page it happened on (account) and the button name
        // settings, under category about.
        assertEquals("account", click.getString("_ta_page"));
        assertEquals("settings", click.getString("_ta_button"));
        assertEquals(AppUtil.getWsChannel(activity), click.getString("platform"));
        JSONObject view = find(queue, "_ta_page", "about");
        assertEquals("other", view.getString("_ta_title"));
        // Both times must be positive: a page view records when it started and how long it stayed
        // shown.
        assertTrue(view.getLongValue("_ta_start_time") > 0 && view.getLongValue("_ta_duration") > 0);
        // The whole payload wraps the properties: product type, app key, and a dimensions object
        // whose platform is watch, while the properties' platform is the channel.
        JSONObject event = JSON.parseObject(queue.get(0));
        assertEquals("Ticapps", event.getString("product_type"));
        assertEquals(activity.getPackageName(), event.getString("appkey"));
        assertEquals("watch", event.getJSONObject("dimensions").getString("platform"));
        // The oldest payload serves as the key for finding this test's upload later.
        String first = queue.get(0);

        // Brings the queue to 19 events, none of which may have been uploaded yet.
        List<String> before = clickVersionUntilQueued(about, 19);
        assertEquals(0, uploads(first).size());
        about.getView().findViewById(R.id.app_version_tv).performClick();
        // Waits until the server holds the upload and the queue file is empty.
        assertTrue(waitFor(() -> !uploads(first).isEmpty() && queued().isEmpty()));
        assertEquals(1, uploads(first).size());
        List<String> upload = uploads(first).get(0);
        // The upload holds exactly the 19 earlier events in order, plus the click that triggered
        // it, whose category is version.
        assertEquals(20, upload.size());
        assertEquals(before, upload.subList(0, 19));
        assertEquals("version", JSON.parseObject(upload.get(19)).getJSONObject("properties").getString("_ta_category"));

        // Tearing the activity down queues the main page's view event into the now empty file.
        controller.pause().stop().destroy();
        assertTrue(waitFor(() -> find(queued(), "_ta_page", "main") != null));
    }

    @Test
    public void failedUploadKeepsTheEventsForTheNextTry() throws Exception {
        // With the server stopped, the upload fails at connection level, not with an HTTP error.
        server.stop();
        List<String> kept;
        AboutFragment about;
        try {
            about = openAbout(start());
            List<String> before = clickVersionUntilQueued(about, 19);
            about.getView().findViewById(R.id.app_version_tv).performClick();
            // The failure shows only in the log of the LogSDK tag, so the test waits on that
            // message.
            assertTrue(waitFor(() -> ShadowLog.getLogsForTag("LogSDK").stream()
                    .anyMatch(log -> log.msg.startsWith("Error while uploading payloads"))));
            kept = queued();
            // All 20 events stay queued, and the oldest 19 are unchanged.
            assertEquals(20, kept.size());
            assertEquals(before, kept.subList(0, 19));
        } finally {
            // Restarted in finally, so later tests and the class teardown have a running server
            // even if an assertion fails; the new server may have another base URL, so the
            // property is set again.
            server = StoreServer.start();
            System.setProperty("appstore.server", server.baseUrl());
        }
        // A 21st click retries the upload with the kept events.
        about.getView().findViewById(R.id.app_version_tv).performClick();
        assertTrue(waitFor(() -> !uploads(kept.get(0)).isEmpty() && queued().isEmpty()));
        assertEquals(1, uploads(kept.get(0)).size());
        // The retry sends all 21 events, with the first 20 exactly as kept.
        assertEquals(21, uploads(kept.get(0)).get(0).size());
        assertEquals(kept, uploads(kept.get(0)).get(0).subList(0, 20));
    }

    @Test
    public void uploadAnsweredWithAnErrorKeepsTheEvents() {
        AboutFragment about = openAbout(start());
        List<String> before = clickVersionUntilQueued(about, 19);
        // Changed only after the 19 clicks, so only the upload triggered by the 20th click goes to
        // the /gone path.
        System.setProperty("appstore.server", server.baseUrl() + "/gone"); // the server answers 404 there
        try {
            about.getView().findViewById(R.id.app_version_tv).performClick();
            assertTrue(waitFor(() -> ShadowLog.getLogsForTag("LogSDK").stream()
                    .anyMatch(log -> log.msg.startsWith("Error while uploading payloads"))));
        } finally {
            // Restored in finally so later tests post to the normal log path.
            System.setProperty("appstore.server", server.baseUrl());
        }
        // Shows that the upload did reach the server under that path with the oldest event, so the
        // kept queue is due to the error answer.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /gone/log ") && r.contains(before.get(0))));
        // An error status keeps all 20 events queued, as a lost connection does.
        assertEquals(20, queued().size());
        assertEquals(before, queued().subList(0, 19));
    }

    private MainActivity start() {
        // setup runs create, start, resume and the first layout in one call.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = controller.get();
        // Ready means the account tab exists with a view and the start-up auto_update event is
        // queued, so later waits start from a known queue.
        assertTrue(waitFor(() -> account(activity) != null && account(activity).getView() != null
                && find(queued(), "_ta_key", "auto_update") != null));
        return activity;
    }

    private static Fragment account(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null while the pager has no adapter, or if no tab is an AccountFragment.
        for (int i = 0; pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            Fragment tab = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            if (tab instanceof AccountFragment) {
                return tab;
            }
        }
        return null;
    }

    /** Presses About on the account tab, a tracked button that opens the about page. */
    private static AboutFragment openAbout(MainActivity activity) {
        // Fails with NullPointerException if the account tab or its view is missing, so callers go
        // through start() first.
        account(activity).getView().findViewById(R.id.action_about).performClick();
        // The about fragment must fill the content frame and have its view before it is returned,
        // so callers can find its views.
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment
                && activity.getFragmentManager().findFragmentById(R.id.content_frame).getView() != null));
        return (AboutFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the tracked version text, one event at a time, until the file queue holds that many; returns the queue. */
    private static List<String> clickVersionUntilQueued(AboutFragment about, int count) {
        View version = about.getView().findViewById(R.id.app_version_tv);
        // Starts from the current queue size, so events already queued count toward the target;
        // with count or more queued, nothing is clicked. Example: 3 queued and count 19 give 16
        // clicks.
        for (int size = queued().size(); size < count; size++) {
            // A final copy for the lambda. Each click must add exactly one event, so a click that
            // queues none or two fails the test at once.
            int before = size;
            version.performClick();
            assertTrue(waitFor(() -> queued().size() == before + 1));
        }
        return queued();
    }

    /** The payloads in the app's file queue, oldest first; read again a little later while the app clears the file (zeroes, then the header). */
    private static List<String> queued() {
        // The same directory and file name the app's queue uses; getDir creates the directory if
        // it is missing.
        File file = new File(RuntimeEnvironment.getApplication().getDir("log_queue", Context.MODE_PRIVATE), "torsazo_log");
        for (int attempt = 0; ; attempt++) {
            List<String> out = new ArrayList<>();
            try {
                // Opening reads the file header. While the app is clearing the file, the open or
                // the reads can fail, and the retry below absorbs that.
                QueueFile queue = new QueueFile(file);
                try {
                    queue.forEach((in, length) -> {
                        byte[] payload = new byte[length];
                        // length is the size of this element, and the payload is decoded as UTF-8.
                        in.read(payload);
                        out.add(new String(payload, StandardCharsets.UTF_8));
                    });
                } finally {
                    // Closed on every path so no handle stays open for the next attempt.
                    queue.close();
                }
                return out;
            } catch (IOException | RuntimeException e) {
                // Eleven attempts in all, 50 ms apart, before the last failure is rethrown as an
                // assertion error.
                if (attempt == 10) {
                    throw new AssertionError(e);
                }
                // parkNanos needs no interrupt handling; 50,000,000 ns is 50 ms.
                LockSupport.parkNanos(50_000_000L);
            }
        }
    }

    /** The lines of each log upload the server received that holds the payload (apps of earlier tests upload too). */
    private static List<List<String>> uploads(String payload) {
        // Each recorded request starts with its method and path. The body after that prefix is
        // split into lines, one payload each, and an upload is kept only if one of its lines
        // equals the payload exactly.
        return server.requests().stream().filter(r -> r.startsWith("POST /log "))
                .map(r -> Arrays.asList(r.substring("POST /log ".length()).trim().split("\n")))
                .filter(lines -> lines.contains(payload)).collect(Collectors.toList());
    }

    /** The properties of the first payload whose property has the value. */
    private static JSONObject find(List<String> payloads, String key, String value) {
        for (String payload : payloads) {
            // Every payload must be JSON with a properties object or this throws; the match
            // compares strings, so a missing key never matches.
            JSONObject properties = JSON.parseObject(payload).getJSONObject("properties");
            if (value.equals(properties.getString(key))) {
                return properties;
            }
        }
        return null;
    }
}
