/*
 * Starts MainActivity under Robolectric in the ways the store can be opened: plainly, through a
 * market link, on a watch that needs setup, or paired with ios and no phone link. The tests check
 * which tabs are built, what the first tab shows, and what the activity waits for before showing
 * it. launch only builds the activity, while start also waits until the first tab's RecyclerView
 * has children. Timed paths are driven by idling the main looper for set durations, not by real
 * time.
 */
package com.torsazo.ticwear.appstore;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.server.StoreServer;
import com.torsazo.ticwear.appstore.ui.account.AccountFragment;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment;
import com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceFragment;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.util.WearSetupHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the tabs MainActivity builds, the home tab it fills, where a link leads, and what it waits for first. */
public class StartTest extends StoreTestBase {

    @Test
    public void startShowsTabsWithHomeFilledFromServer() {
        MainActivity activity = start(null);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentTabAdapter tabs = (FragmentTabAdapter) pager.getAdapter();
        assertEquals(Arrays.asList(HomeFragment.class, WatchFaceFragment.class, AccountFragment.class),
                Arrays.asList(tabs.getItem(0).getClass(), tabs.getItem(1).getClass(), tabs.getItem(2).getClass()));
        // The pager starts on the first tab, and the loading placeholder is gone once the home has
        // been filled.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder_loading).getVisibility());
        assertTrue(texts(home(activity), new ArrayList<>()).contains("热门推荐"));
    }

    @Test
    public void restartWithinTheHourShowsTheCachedHomeWhileOffline() throws Exception {
        // A first start fills the cache. Finishing it and waiting for
        // DataRefreshChecker.isDataCacheValid means the next start reads from the cache.
        start(null).finish();
        assertTrue(waitFor(DataRefreshChecker::isDataCacheValid));
        // With the server stopped, the home request that the second start makes fails.
        server.stop();
        try {
            List<String> finished = new ArrayList<>();
            AppStoreApplication.getInstance().requestQueue.addRequestFinishedListener(r -> finished.add(r.getUrl()));
            MainActivity activity = start(null);
            // Waits until that request has finished, failed, and the home must still show the
            // cached section.
            assertTrue(waitFor(() -> finished.stream().anyMatch(url -> url.contains("/api/v3/wearstorehome/"))));
            assertTrue(texts(home(activity), new ArrayList<>()).contains("热门推荐"));
        } finally {
            // Restarts the shared server and points appstore.server back at it, even when an
            // assertion above fails.
            server = StoreServer.start();
            System.setProperty("appstore.server", server.baseUrl());
        }
    }

    @Test
    public void detailsLinkOpensThatAppAndBackReturnsToHome() {
        MainActivity activity = start("market://details?id=com.torsazo.wear.weather");
        assertTrue(waitFor(() -> top(activity) instanceof AppDetailFragment
                && texts(top(activity).getView(), new ArrayList<>()).contains("Weather Now")));
        activity.onBackPressed();
        // Back removes the detail fragment and leaves content_frame empty, while the activity
        // stays open.
        assertTrue(waitFor(() -> top(activity) == null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailsLinkWithEmptyIdStaysOnHomeWithWarning() {
        MainActivity activity = start("market://details?id=");
        // An empty id adds no fragment and keeps the first tab; the warning log line is the only
        // trace of the link.
        assertNull(top(activity));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(ShadowLog.getLogsForTag("AppStoreActivity").stream()
                .anyMatch(log -> log.msg.equals("link details, but param id is empty")));
    }

    @Test
    public void watchNeedingSetupAsksForItAndBuildsTheTabsFromItsResult() {
        // The finally block clears the flag so later tests start on a watch that needs no setup.
        WearSetupHelper.setSetupNeeded(true);
        try {
            MainActivity activity = launch(null);
            // Setup is started for a result with request code 101, and no tab is built until that
            // result arrives.
            ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(101, setup.requestCode);
            assertNull(home(activity));
            // Even RESULT_CANCELED leads to the tabs being built.
            shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
            assertTrue(waitFor(() -> homeShown(activity)));
        } finally {
            WearSetupHelper.setSetupNeeded(false);
        }
    }

    @Test
    public void iphoneWithoutPhoneLinkWaitsForWifiThenShowsHome() {
        SettingsPrefs.setPairedPlatform("ios");
        MainActivity activity = launch(null);
        // Five seconds of looper time is still within the 8 s Wi-Fi wait noted below, so the
        // waiting text still shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView waiting = activity.findViewById(R.id.loading_tv);
        assertTrue(waiting.isShown());
        assertEquals("Connecting to Wi-Fi", waiting.getText().toString());
        assertNull(home(activity));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Each registered network callback is told that a network is available, which lets the
        // activity go on to the home.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(waitFor(() -> homeShown(activity)));
    }

    @Test
    public void iphoneWithoutWifiGoesHomeThroughTheNoWifiDialogsBluetoothEntry() {
        SettingsPrefs.setPairedPlatform("ios");
        MainActivity activity = launch(null);
        // 8 s + 8 s is 16 s, so after 17 s both tries have been given up and the no-Wi-Fi dialog
        // is the latest dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(17)); // Wi-Fi, then mobile data, each given up after 8 s
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_view);
        View bluetooth = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The Bluetooth entry is found by its text among the menu's children; if no entry has
            // it, bluetooth stays null and the click below throws.
            if (texts(menu.getChildAt(i), new ArrayList<>()).contains("Use Bluetooth")) bluetooth = menu.getChildAt(i);
        }
        assertNull(home(activity));
        bluetooth.performClick();
        assertTrue(waitFor(() -> homeShown(activity)));
    }

    @Test
    public void iphoneBackBeforeTheMobileDataTryEndsKeepsWaitingForWifi() {
        SettingsPrefs.setPairedPlatform("ios");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9)); // Wi-Fi given up after 8 s, mobile data asked for
        controller.pause().stop().restart().resume(); // back on screen: Wi-Fi is asked for again
        // 9 s + 7.5 s is 16.5 s, past the point where the mobile data try begun at 8 s would end.
        // Because resuming asked for Wi-Fi again, no dialog may have appeared.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7500)); // past the end of the mobile data try
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(waitFor(() -> homeShown(activity)));
    }

    /** Starts MainActivity (with the link, if any) and waits until the home list shows. */
    private static MainActivity start(String link) {
        MainActivity activity = launch(link);
        assertTrue(waitFor(() -> homeShown(activity)));
        return activity;
    }

    private static MainActivity launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static boolean homeShown(MainActivity activity) {
        // The first tab shows when its recyclerView has laid-out children.
        return home(activity) != null && ((RecyclerView) home(activity).findViewById(R.id.recyclerView)).getChildCount() > 0;
    }

    private static View home(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null until the pager has an adapter with at least one page, so a check can poll
        // it before the tabs exist.
        return pager.getAdapter() == null || pager.getAdapter().getCount() == 0 ? null
                : ((FragmentTabAdapter) pager.getAdapter()).getItem(0).getView();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
