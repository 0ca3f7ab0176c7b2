package com.torsazo.ticwear.appstore;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.ticwear.appstore.server.StoreServer;
import com.torsazo.ticwear.appstore.ui.account.AccountFragment;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment;
import com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceFragment;
import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: the tabs MainActivity builds, the home tab it fills, and where a link leads. */
public class StartTest extends StoreTestBase {

    @Test
    public void startShowsTabsWithHomeFilledFromServer() {
        MainActivity activity = start(null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        FragmentTabAdapter tabs = (FragmentTabAdapter) pager.getAdapter();
        assertEquals(Arrays.asList(HomeFragment.class, WatchFaceFragment.class, AccountFragment.class),
                Arrays.asList(tabs.getItem(0).getClass(), tabs.getItem(1).getClass(), tabs.getItem(2).getClass()));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder_loading).getVisibility());
        assertTrue(texts(home(activity), new ArrayList<>()).contains("热门推荐"));
    }

    @Test
    public void restartWithinTheHourShowsTheCachedHomeWhileOffline() throws Exception {
        start(null).finish();
        assertTrue(waitFor(DataRefreshChecker::isDataCacheValid));
        server.stop();
        try {
            List<String> finished = new ArrayList<>();
            AppStoreApplication.getInstance().imageLoader.addRequestFinishedListener(r -> finished.add(r.getUrl()));
            MainActivity activity = start(null);
            assertTrue(waitFor(() -> finished.stream().anyMatch(url -> url.contains("/api/v3/wearstorehome/"))));
            assertTrue(texts(home(activity), new ArrayList<>()).contains("热门推荐"));
        } finally {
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
        assertTrue(waitFor(() -> top(activity) == null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailsLinkWithEmptyIdStaysOnHomeWithWarning() {
        MainActivity activity = start("market://details?id=");
        assertNull(top(activity));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(ShadowLog.getLogsForTag("AppStoreActivity").stream()
                .anyMatch(log -> log.msg.equals("link details, but param id is empty")));
    }

    /** Starts MainActivity (with the link, if any) and waits until the home list shows. */
    private static MainActivity start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> home(activity) != null
                && ((RecyclerView) home(activity).findViewById(R.id.recyclerView)).getChildCount() > 0));
        return activity;
    }

    private static View home(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        return pager.getAdapter() == null || pager.getAdapter().getCount() == 0 ? null
                : ((FragmentTabAdapter) pager.getAdapter()).getItem(0).getView();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
