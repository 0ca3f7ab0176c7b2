/*
 * Tests search under Robolectric against the test server. The home tab's search row starts
 * SearchActivity for a result, and the typed, spoken or empty query comes back as that activity's
 * result. MainActivity turns that result, or a search link, into a SearchResultFragment or another
 * tab. Robolectric does not deliver results between activities by itself, so the typed-query test
 * passes SearchActivity's result to MainActivity with receiveResult. List rows are read from
 * adapters as ListItem objects and picked by type.
 */
package com.torsazo.ticwear.appstore.ui.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.ui.home.HomeFragment;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceFragment;
import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the home screen's search row and from the search link, against the store server. */
public class SearchTest extends StoreTestBase {

    @Test
    public void typedQueryFromHomeListsTheTwoWeatherApps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = openSearch(main);
        // Built from the captured request intent so it is the same activity MainActivity asked a
        // result from.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        RecyclerView hot = search.findViewById(R.id.hot_search_list);
        assertTrue(waitFor(() -> rows(hot).size() > 1));
        // Hot searches are the type-22 rows, in the server's order.
        assertEquals(Arrays.asList("weather", "音乐", "表盘", "Keep"), labels(hot, 22));

        EditText edit = search.findViewById(R.id.edit_tv);
        edit.setText("weather");
        // Done on the keyboard submits the query and finishes the search screen at once.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(search.isFinishing());
        // Hands SearchActivity's result code and data back to MainActivity against the captured
        // request, as the framework would on a device.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        RecyclerView results = resultList(main);
        assertTrue(waitFor(() -> !apps(results, 40).isEmpty()));
        assertEquals(Arrays.asList("Weather Now", "Weather Radar"), apps(results, 40));
        // The results must come from the search endpoint with the typed word in its path.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/search/weather/1/10/")));
    }

    @Test
    public void voiceQueryIsReturnedAsTheSearch() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.voice_search_btn).performClick();
        // The voice button must ask for speech recognition for a result; the test answers it with
        // one recognized phrase.
        ShadowActivity.IntentForResult voice = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());

        shadowOf(search).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("Keep"))));
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // A spoken query comes back marked as a text search, with the phrase in search_apps.
        assertEquals("search_type_text", shadowOf(search).getResultIntent().getStringExtra("search_type"));
        assertEquals("Keep", shadowOf(search).getResultIntent().getStringExtra("search_apps"));
    }

    @Test
    public void emptyQueryIsRefused() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = search.findViewById(R.id.edit_tv);
        // An empty query finishes the screen as cancelled with no result data, so MainActivity
        // gets nothing to search.
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertNull(shadowOf(search).getResultIntent());
    }

    @Test
    public void queryWithoutMatchShowsTheEmptyState() {
        MainActivity main = launch("market://search?q=xyzzy");
        RecyclerView results = resultList(main);
        // Waits for any row, since a query with no match still fills the list.
        assertTrue(waitFor(() -> !rows(results).isEmpty()));

        // The no-match page has exactly one type-8 row, nothing from apps(…, 40), some rows from
        // apps(…, 41), and the search_empty_bottom text.
        assertEquals(1, types(results).stream().filter(t -> t == 8).count());
        assertTrue(apps(results, 40).isEmpty());
        assertFalse(apps(results, 41).isEmpty());
        assertTrue(texts(results, new ArrayList<>()).contains(RuntimeEnvironment.getApplication().getString(R.string.search_empty_bottom)));
    }

    @Test
    public void watchFaceWordInTheLinkOpensTheWatchFaceTab() {
        // Counting search requests before launching lets the last check prove the link sent none.
        long searches = searchRequests();
        MainActivity main = launch("market://search?q=表盘");
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.view_pager);
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1));

        // Reads the pager's current tab from its adapter; the watch-face word must switch to that
        // tab instead of opening search results.
        Fragment shown = ((com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(shown instanceof WatchFaceFragment);
        assertFalse(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchResultFragment);
        assertEquals(searches, searchRequests());
    }

    private static MainActivity launch(String link) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Taps the home tab's search row; the request SearchAppUtil.openSearch made. */
    private static Intent openSearch(MainActivity main) {
        // Type 1 is the search row on the home list; its holder is waited for because rows bind
        // only after layout.
        RecyclerView home = waitForList(main, HomeFragment.class);
        assertTrue(waitFor(() -> types(home).contains(1)));
        int position = types(home).indexOf(1);
        assertTrue(waitFor(() -> home.findViewHolderForAdapterPosition(position) != null));
        home.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tap must start SearchActivity for a result; its request intent is returned so the
        // result can later be matched to it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private static RecyclerView resultList(MainActivity main) {
        return waitForList(main, SearchResultFragment.class);
    }

    /**
     * Polls the fragment manager until a fragment of the type has a view; the last match in the
     * list wins, and its recyclerView is returned.
     */
    private static RecyclerView waitForList(MainActivity main, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        assertTrue(waitFor(() -> {
            for (Fragment fragment : main.getFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        }));
        return found[0].getView().findViewById(R.id.recyclerView);
    }

    private static long searchRequests() {
        // Counts every logged request whose path holds the search API, whatever the method or
        // query.
        return server.requests().stream().filter(r -> r.contains("/api/v3/search/")).count();
    }

    private static List<ListItem> rows(RecyclerView list) {
        List<ListItem> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // No adapter yet reads as an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            rows.add(item(adapter, i));
        }
        return rows;
    }

    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (ListItem row : rows(list)) {
            types.add(row.type);
        }
        return types;
    }

    private static List<String> labels(RecyclerView list, int type) {
        List<String> labels = new ArrayList<>();
        for (ListItem row : rows(list)) {
            if (row.type == type) {
                labels.add(row.label);
            }
        }
        return labels;
    }
}
