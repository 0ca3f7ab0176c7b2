/*
 * Drives MainActivity under Robolectric against the shared test store server, then reads the first
 * tab's RecyclerView back as one string per row. Each test compares those strings with fixed
 * expectations for the home list, a sublist opened from it, or a banner's topic page. start waits
 * until the first tab has a view and its list has children. rows reads the adapter's items rather
 * than laid-out views, so it sees rows that are off screen. restartServerAfter and answerAllWith
 * change the appstore.server system property for the length of one step and restore it in a
 * finally block, so later tests see the shared server again.
 */
package com.torsazo.ticwear.appstore;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.torsazo.android.wearable.MessageEvent;
import com.torsazo.android.wearable.Node;
import com.torsazo.android.wearable.PutDataMapRequest;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.server.StoreServer;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment2;
import com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.ui.watchface.BannerDetailFragment;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceTest;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.util.WearUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's sections, a section's paged list, a banner's topic, and their failed requests. */
public class HomeTest extends StoreTestBase {

    @Test
    public void homeListsBannersThenSectionsByPriority() {
        // start has already waited for the list to have children, so rows reads a loaded list
        // here.
        RecyclerView home = home(start(new Intent()));
        List<String> rows = rows(home);
        // Every row not starting with "29" must appear in exactly this order: the type-1 row, the
        // two topic rows, then a type-27 and a type-28 row for each section title.
        assertEquals(Arrays.asList("1", "23 topic 24", "23 topic 25", "27 热门推荐", "28 热门推荐", "27 工具效率",
                "28 工具效率", "27 游戏", "28 游戏"), rows.stream().filter(r -> !r.startsWith("29")).collect(Collectors.toList()));
        // The rows starting with "29" are only counted, twelve in all, so their positions among
        // the other rows are not checked.
        assertEquals(5 + 5 + 2, rows.stream().filter(r -> r.startsWith("29")).count());
    }

    @Test
    public void moreOpensSublistThatPagesPastTenAppsAndRetriesAFailedPage() throws Exception {
        MainActivity activity = start(new Intent());
        // Taps the type-28 row of the first section title, and the next line waits for a
        // SubListFragment in content_frame.
        click(home(activity), r -> r.equals("28 热门推荐"));
        assertTrue(waitFor(() -> top(activity) instanceof SubListFragment && list(top(activity)).getChildCount() > 0));
        RecyclerView list = list(top(activity));
        // The first load gives eleven rows: one extra row plus ten.
        assertEquals(1 + 10, rows(list).size());

        // With the server stopped, scrolling far past the end asks for the next page, which fails.
        // The retry view must then show, and no row that is just "5" may have been added.
        restartServerAfter(() -> {
            list.scrollBy(0, 10000);
            assertTrue(waitFor(() -> visible(top(activity).getView().findViewById(R.id.retry_ll))));
            assertFalse(rows(list).contains("5"));
        });
        // restartServerAfter started the server again in its finally block, so this retry reaches
        // a live server.
        top(activity).getView().findViewById(R.id.retry_ll).performClick();
        assertTrue(waitFor(() -> rows(list).contains("6")));
        List<String> rows = rows(list);
        // After the second page there are 1 + 13 + 1 = 15 rows. Indices 1 to 13 must be thirteen
        // distinct strings, so the retried page repeats none of the first page's rows.
        assertEquals(1 + 13 + 1, rows.size());
        assertEquals(13, new HashSet<>(rows.subList(1, 14)).size());
        // Only the prefix is matched, so whatever follows /2/10/ in the request is not checked.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/sublist/hot_recommended/2/10/")));
    }

    @Test
    public void bannerOpensItsTopicWithItsApps() {
        MainActivity activity = start(new Intent());
        // Taps the first topic row; the topic page counts as loaded once a row that is just "6"
        // appears.
        click(home(activity), r -> r.equals("23 topic 24"));
        assertTrue(waitFor(() -> top(activity) instanceof BannerDetailFragment && rows(list(top(activity))).contains("6")));
        assertEquals(Arrays.asList("3 Quick Notes", "3 Weather Radar"), rows(list(top(activity))).subList(0, 2));
        // Five rows in all: the topic's two apps in this order, plus three more, one of which is
        // the "6" row awaited above.
        assertEquals(4 + 1, rows(list(top(activity))).size());
    }

    @Test
    public void failedHomeShowsErrorViewAndRetryLoads() throws Exception {
        // The one-element array lets the lambda below set the activity, because a lambda can only
        // capture effectively final locals.
        MainActivity[] activity = new MainActivity[1];
        restartServerAfter(() -> {
            // The activity is built directly rather than through start, because start waits for a
            // filled home list that a stopped server can never give.
            activity[0] = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            assertTrue(waitFor(() -> tab(activity[0]) != null && visible(tab(activity[0]).findViewById(R.id.retry_ll))));
        });
        // By now restartServerAfter has restarted the server, so the retry can load the home.
        tab(activity[0]).findViewById(R.id.retry_ll).performClick();
        assertTrue(waitFor(() -> home(activity[0]).getChildCount() > 0));
        assertFalse(visible(tab(activity[0]).findViewById(R.id.retry_ll)));
    }

    @Test
    public void retailModeListsTheBuiltInSections() {
        // Only requests made after this count are searched below, so requests left by earlier
        // starts don't count.
        int before = server.requests().size();
        RecyclerView home = home(start(new Intent().addCategory("com.google.android.clockwork.RETAIL")));
        // Only rows of type 27 that have a title are compared.
        assertEquals(Arrays.asList("27 热门推荐", "27 工具效率", "27 游戏"),
                rows(home).stream().filter(r -> r.startsWith("27 ") && !r.equals("27 null")).collect(Collectors.toList()));
        // None of the requests made since the retail start asked for /api/v3/wearstorehome/, so
        // the sections listed did not come from that endpoint.
        assertFalse(server.requests().subList(before, server.requests().size()).stream()
                .anyMatch(r -> r.startsWith("GET /api/v3/wearstorehome/")));
    }

    @Test
    @Config(application = WatchFaceTest.LinkedWatchApp.class)
    public void phonePackagesMakeTheStoreReadyAndHomeFragment2ShowsItsSections() {
        // Links the phone before the activity starts; the next line checks that the companion
        // package list now begins with the synced package.
        linkPhoneWithKeep();
        assertEquals("com.gotokeep.keep", AppStateManager.getInstance().getCompanionPackages().get(0).a);
        MainActivity activity = start(new Intent());
        assertTrue(((FragmentTabAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(0)
                instanceof HomeFragment2);
        List<String> rows = rows(home(activity));
        assertEquals(Arrays.asList("12 精选专题", "12 热门推荐", "12 工具效率", "12 游戏"),
                rows.stream().filter(r -> r.startsWith("12 ")).collect(Collectors.toList()));
        // The home list ends with the row that is just "6".
        assertEquals("6", rows.get(rows.size() - 1));
    }

    @Test
    @Config(application = WatchFaceTest.LinkedWatchApp.class)
    public void silentRefreshThatFailsKeepsTheCachedSections() throws Exception {
        // The first start uses the shared server and stores its home data; cached keeps that data
        // for the check at the end.
        List<String> shown = rows(home(start(new Intent())));
        String cached = SettingsPrefs.getLastLoadHomeData();
        // Every request is answered with {"status":1}, yet the home shown after the refresh must
        // be exactly the rows the first start showed.
        answerAllWith("{\"status\":1}", () -> assertEquals(shown, rows(home(startFromCache()))));

        // The same failed refresh is repeated with the phone linked, where the home shows its
        // type-12 sections.
        linkPhoneWithKeep();
        answerAllWith("{\"status\":1}", () -> assertEquals(Arrays.asList("12 精选专题", "12 热门推荐", "12 工具效率", "12 游戏"),
                rows(home(startFromCache())).stream().filter(r -> r.startsWith("12 ")).collect(Collectors.toList())));
        // Neither failed refresh overwrote the stored home data.
        assertEquals(cached, SettingsPrefs.getLastLoadHomeData());
    }

    /** A phone that has Keep installed links up and syncs its packages, which makes the store ready. */
    private static void linkPhoneWithKeep() {
        Node phone = new Node("phone", true);
        shadowOf(getMainLooper()).idle();
        PutDataMapRequest data = PutDataMapRequest.create("/companion_pkg/keep");
        data.getDataMap().putString("package_name", "com.gotokeep.keep");
        Wearable.DataApi.putDataItem(phone.getId(), data.asPutDataRequest());
        // The data item is put before the sync message is delivered and before the phone connects,
        // so the sync finds the package already stored.
        Wearable.MessageApi.deliver(new MessageEvent("/tic_app_store/sync_phone_app"));
        Wearable.NodeApi.connectPeer(phone);
        // The finally block disconnects the phone and clears WearUtils' connected flag even when
        // the wait fails, so later steps never run against a linked phone.
        try {
            assertTrue(waitFor(() -> AppStateManager.getInstance().isReady()));
        } finally {
            Wearable.NodeApi.disconnectPeer(phone);
            WearUtils.setConnected(false);
        }
    }

    /** Starts the store again, which shows the cached home, and waits for its silent refresh to be answered. */
    private static MainActivity startFromCache() {
        // Collects the URL of each request the queue finishes, so the wait below ends once a home
        // request has been answered.
        List<String> answered = new ArrayList<>();
        AppStoreApplication.getInstance().requestQueue.addRequestFinishedListener(request -> answered.add(request.getUrl()));
        MainActivity activity = start(new Intent());
        assertTrue(waitFor(() -> answered.stream().anyMatch(url -> url.contains("/api/v3/wearstorehome/"))));
        return activity;
    }

    /** Runs the step with every request to the store answered by the JSON. */
    private static void answerAllWith(String json, Step step) throws Exception {
        // Port 0 lets the system choose a free loopback port; getAddress().getPort() then reports
        // the port chosen.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // sendResponseHeaders needs the exact body length, so the JSON is encoded to bytes
            // before the headers are sent.
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Points appstore.server at this server; the finally block points it back at the shared
        // server's baseUrl.
        System.setProperty("appstore.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            step.run();
        } finally {
            other.stop(0);
            System.setProperty("appstore.server", server.baseUrl());
        }
    }

    @Test
    @Config(application = WatchFaceTest.LinkedWatchApp.class)
    public void aPhonePackageUpdatedAfterTheSyncIsListedAtItsNewVersion() {
        linkPhoneWithKeep();
        PutDataMapRequest data = PutDataMapRequest.create("/companion_pkg/keep");
        data.getDataMap().putString("package_name", "com.gotokeep.keep");
        data.getDataMap().putInt("version_code", 2);
        data.getDataMap().putString("version_name", "2.0");
        // Puts the same data path again after the sync, now with a version code and version name.
        Wearable.DataApi.putDataItem("phone", data.asPutDataRequest());
        // Waits until the stored companion package text holds the new version name.
        assertTrue(waitFor(() -> SettingsPrefs.getCompanionPkg().contains("2.0")));
        // The update replaces the existing entry rather than adding one, so there is still one
        // companion package.
        assertEquals(1, AppStateManager.getInstance().getCompanionPackages().size());
        assertEquals(2, AppStateManager.getInstance().getCompanionPackages().get(0).b.a);
    }

    /**
     * Like Runnable, but a step may throw checked exceptions, so steps can call code declared
     * throws Exception.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the store server stopped, then starts it again. */
    private static void restartServerAfter(Step step) throws Exception {
        // With the shared server stopped, every request made during the step fails.
        server.stop();
        try {
            step.run();
        } finally {
            // A new server may listen at a different address, so the property is set again from
            // the new server's baseUrl.
            server = StoreServer.start();
            System.setProperty("appstore.server", server.baseUrl());
        }
    }

    private static MainActivity start(Intent intent) {
        // setClass lets callers pass an intent that carries only a category.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> tab(activity) != null && home(activity).getChildCount() > 0));
        return activity;
    }

    private static View tab(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null until the pager has an adapter with at least one page, so waits can poll it
        // before the tabs exist.
        return pager.getAdapter() == null || pager.getAdapter().getCount() == 0 ? null
                : ((FragmentTabAdapter) pager.getAdapter()).getItem(0).getView();
    }

    private static RecyclerView home(MainActivity activity) {
        // tab must not be null here; start and the waits check tab before calling this.
        return tab(activity).findViewById(R.id.recyclerView);
    }

    private static Fragment top(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recyclerView);
    }

    private static boolean visible(View view) {
        // isShown also checks the ancestors, so a visible view inside a hidden parent counts as
        // not visible.
        return view != null && view.isShown();
    }

    /** Each row as its type, then the topic, app name or section title it shows. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Walks the adapter's items rather than its attached children, so rows that are off screen
        // are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ListItem item = item(list.getAdapter(), i);
            // An app row shows "topic" and its banner id when bannerId is non-zero, and otherwise
            // the app name. Any other row shows its info's title, except types 4, 5, 6 and 19,
            // which show none. For example, an item of type 23 with banner id 24 becomes "23 topic
            // 24".
            String what = item.app != null ? item.app.app.bannerId != 0 ? "topic " + item.app.app.bannerId : item.app.app.name
                    : item.info != null && item.type != 4 && item.type != 5 && item.type != 6 && item.type != 19 ? item.info.getTitle() : null;
            // A row with no text is its type alone, such as "6".
            rows.add(item.type + (what == null ? "" : " " + what));
        }
        return rows;
    }

    /** Scrolls to the first row that matches, as the user would, and taps it. */
    private static void click(RecyclerView list, Predicate<String> row) {
        // Finds the first string that matches and then that string's first index.
        // findFirst().get() throws when nothing matches, which fails the test.
        int position = rows(list).indexOf(rows(list).stream().filter(row).findFirst().get());
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // scrolls there and the next line waits for the row to be bound.
        list.scrollToPosition(position);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(position) != null));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
