/*
 * Checks watch-face filtering by tags under Robolectric against the test server, reaching the
 * result screen three ways: the filter link, the tag screen, and a group entry on the filter home.
 * Screens are found in MainActivity's fragment manager with waitForFragment. Rows are read from
 * each screen's recyclerView adapter as ListItem objects and tapped by predicate with click, which
 * scrolls a row into view and waits for it to be bound before tapping.
 */
package com.torsazo.ticwear.appstore.ui.filter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceFragment;
import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Filtering watch faces by tags: the filter link, and the filter screens reached from the watch-face tab. */
public class FilterTest extends StoreTestBase {

    @Test
    public void linkWithTwoTagsListsTheServersMatches() {
        // Two comma-separated tags in filter_apps_tags; the result screen must show only the
        // server's matches and their count, 2.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://appstore/filter?filter_apps_tags=Hands,Free"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        FilterResultFragment result = waitForFragment(main, FilterResultFragment.class);
        RecyclerView list = result.getView().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> !apps(list, 40).isEmpty()));

        assertEquals(new HashSet<>(Arrays.asList("三重", "奥斯卡动画提名")), new HashSet<>(apps(list, 40)));
        assertEquals("2", ((TextView) result.getView().findViewById(R.id.filter_count_tv)).getText().toString());
    }

    @Test
    public void twoTagsPickedOnTheTagScreenListTheServersMatches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FilterHomeFragment home = openFilterHome(main);
        // The type-35 row on the filter home opens the tag screen, whose tag rows are told apart
        // by extraInfo.filtrationName.
        click(list(home), row -> row.type == 35);
        FilterTagFragment tags = waitForFragment(main, FilterTagFragment.class);
        RecyclerView tagList = list(tags);
        assertTrue(waitFor(() -> rows(tagList).size() > 4));
        click(tagList, row -> row.extraInfo != null && "Numbers".equals(row.extraInfo.filtrationName));
        click(tagList, row -> row.extraInfo != null && "Free".equals(row.extraInfo.filtrationName));
        // Confirm runs the filter with both picked tags.
        tags.getView().findViewById(R.id.operation_confirm).performClick();

        RecyclerView results = list(waitForFragment(main, FilterResultFragment.class));
        assertTrue(waitFor(() -> !apps(results, 40).isEmpty()));
        assertEquals(new HashSet<>(Arrays.asList("社会人", "EYES")), new HashSet<>(apps(results, 40)));
        // Both picked tags must reach the server in one sublist request, as filtration_id 22 and
        // 31.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/filtration/sublist/1/10/")
                && r.contains("filtration_id=22") && r.contains("filtration_id=31")));

        // Opening the tag screen again yields a new FilterTagFragment, found by excluding the old
        // one; it must show at once, with its loading placeholder gone, as many rows as the first
        // one loaded.
        click(list(home), row -> row.type == 35);
        FilterTagFragment cached = waitForFragment(main, FilterTagFragment.class, tags);
        assertEquals(View.GONE, cached.getView().findViewById(R.id.placeholder_loading).getVisibility());
        assertEquals(rows(tagList).size(), rows(list(cached)).size());
    }

    @Test
    public void groupFilterOfTheFilterHomeFiltersByItsName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FilterHomeFragment home = openFilterHome(main);
        int shown = rows(list(home)).size();
        FragmentManager manager = main.getFragmentManager();
        // Detaching and attaching again rebuilds the home's view; the row count must stay the
        // same, so rows are neither lost nor added twice.
        manager.beginTransaction().detach(home).commitNow();
        manager.beginTransaction().attach(home).commitNow();
        assertEquals(shown, rows(list(home)).size());

        // Group rows are type 37; tapping the Numbers group opens results filtered by that name
        // alone.
        click(list(home), row -> row.type == 37 && "Numbers".equals(row.extraInfo.filtrationName));
        RecyclerView results = list(waitForFragment(main, FilterResultFragment.class));
        assertTrue(waitFor(() -> !apps(results, 40).isEmpty()));
        assertEquals(new HashSet<>(Arrays.asList("社会人", "EYES", "腕上星球")), new HashSet<>(apps(results, 40)));
    }

    /** The watch-face tab's filter row opens the filter home. */
    private static FilterHomeFragment openFilterHome(MainActivity main) {
        WatchFaceFragment faces = waitForFragment(main, WatchFaceFragment.class);
        // Waits until the type-33 row, the filter row, is in the adapter before tapping it.
        assertTrue(waitFor(() -> rows(list(faces)).stream().anyMatch(row -> row.type == 33)));
        click(list(faces), row -> row.type == 33);
        FilterHomeFragment home = waitForFragment(main, FilterHomeFragment.class);
        assertTrue(waitFor(() -> rows(list(home)).size() > 2));
        return home;
    }

    /**
     * Retries until a fragment of the type with a created view exists that is not one of those
     * passed in not; matches from every try accumulate and the first one found is returned.
     */
    private static <T extends Fragment> T waitForFragment(MainActivity main, Class<T> type, Fragment... not) {
        List<T> found = new ArrayList<>();
        assertTrue(waitFor(() -> {
            for (Fragment fragment : main.getFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null && !Arrays.asList(not).contains(fragment)) {
                    found.add(type.cast(fragment));
                }
            }
            return !found.isEmpty();
        }));
        return found.get(0);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /** Taps the first row that matches, once the list has laid it out. */
    private static void click(RecyclerView list, Predicate<ListItem> which) {
        // Picks the first matching position, and the assertion fails when no row matches. The row
        // is scrolled to and waited for because a RecyclerView binds views only near what is on
        // screen.
        List<ListItem> rows = rows(list);
        int position = -1;
        for (int i = 0; i < rows.size() && position < 0; i++) {
            if (which.test(rows.get(i))) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        list.scrollToPosition(position);
        final int at = position;
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(at) != null));
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    private static List<ListItem> rows(RecyclerView list) {
        List<ListItem> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A list with no adapter yet reads as empty, which lets waitFor keep polling instead of
        // failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            rows.add(item(adapter, i));
        }
        return rows;
    }

}
