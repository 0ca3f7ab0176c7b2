/*
 * A wearable search screen that hands the user's choice back to its caller as an activity result:
 * a typed or spoken query, a tapped hot-search entry, or a cancel. The hot-search list comes from
 * SearchAppUtil.getHotQueries. It is rebuilt when the "hot_search" preference changes, because the
 * activity listens on the settings preferences from onCreate until onDestroy. Page-tracker calls
 * follow the lifecycle, and the application usage counter is acquired in onStart and released in
 * onStop so the two stay paired. Results carry "search_type" and "search_apps" extras, which
 * SearchResultFragment reads back under request code 1024.
 */
package com.torsazo.ticwear.appstore.ui.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.android.app.VoiceSearch;
import com.torsazo.track.page.PageTracker;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.entity.SearchQuery;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.util.WearUtils;
import com.torsazo.track.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索Activity
 */
public class SearchActivity extends VoiceSearch.BaseActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Holds one header item followed by one item per hot query; the span lookup reads it on every
     * layout pass, and it is assigned before the list gets an adapter, so no layout happens first.
     */
    private AppListAdapter hotSearchAdapter;
    private EditText searchEdit;
    protected PageTracker pageTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_search);
        initViews();
        // Paired with the unregister call in onDestroy, so preference changes reach this activity
        // only while it exists.
        SettingsPrefs.getPreferences().registerOnSharedPreferenceChangeListener(this);
        pageTracker = StoreLogTracker.getInstance().getPageTracker();
        pageTracker.pageCreated(getPageName(), "other");
    }

    @Override
    protected void onStart() {
        // The usage counter acquire below is matched by the release in onStop; changing one
        // without the other unbalances the count.
        super.onStart();
        ((AppStoreApplication) getApplication()).usageCounter.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageTracker.pageShown(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageTracker.pageHidden(getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((AppStoreApplication) getApplication()).usageCounter.release();
    }

    @Override
    protected void onDestroy() {
        pageTracker.pageDestroyed(getPageName());
        SettingsPrefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void initViews() {
        // On a supported device where the app is supported, the whole search_ll group is hidden;
        // otherwise, if a wearable is connected, only the input button is hidden. Click listeners
        // are still attached to both buttons below, whatever their visibility.
        if (WearUtils.isDeviceSupported() && WearUtils.isAppSupported(this)) {
            findViewById(R.id.search_ll).setVisibility(View.GONE);
        } else if (WearStateUtils.isWearConnected()) {
            findViewById(R.id.input_search_btn).setVisibility(View.GONE);
        }
        findViewById(R.id.voice_search_btn).setOnClickListener(this);
        findViewById(R.id.input_search_btn).setOnClickListener(this);

        RecyclerView listView = (RecyclerView) findViewById(R.id.hot_search_list);
        listView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        // The grid has two columns: items for which isType22 holds take one column, so hot words
        // sit two per row, and anything else (the header, null) fills the row. Example: header at
        // 0 spans 2, entries at 1 and 2 share the next row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                ListItem item = hotSearchAdapter.getItem(position);
                if (item != null && item.isType22()) {
                    return 1;
                }
                return 2;
            }
        });
        listView.setLayoutManager(layoutManager);
        hotSearchAdapter = new AppListAdapter(this);
        listView.setAdapter(hotSearchAdapter);
        hotSearchAdapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override public void OnItemClick(AppListAdapter adapter, AppViewHolder holder,
                ListItem item) {
                // Only isType22 and isType12 items produce a result; other items are ignored.
                // Logging after finishWithResult still runs because finish() returns at once and
                // teardown happens later.
                if (item.isType22()) {
                    finishWithResult("search_type_text", item.label);
                    Properties properties = new Properties();
                    properties.putProperty("keyword", item.label);
                    logSearchEvent("hot_word", null, properties);
                } else if (item.isType12()) {
                    finishWithResult("search_type_section", item.info.getSectionType());
                    Properties properties = new Properties();
                    properties.putProperty("keyword", item.info.getSectionType());
                    logSearchEvent("hot_word", null, properties);
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.edit_tv);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; empty text cancels instead of returning an
                // empty query. Returning false lets the editor's default action handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String queryString = searchEdit.getText().toString();
                    if (TextUtils.isEmpty(queryString)) {
                        cancelSearch();
                    } else {
                        finishWithResult("search_type_text", queryString);
                    }
                }
                return false;
            }
        });
        loadHotSearch();
    }

    /**
     * The two checks are separate ifs, but a view has one id, so at most one branch runs.
     */
    @Override public void onClick(View v) {
        final int viewId = v.getId();
        if (R.id.voice_search_btn == viewId) {
            // onSearchSubmitted and onSearchCancelled below apply the same rule as the text box: a
            // non-empty query returns a text result, anything else cancels.
            startVoiceSearch();
            logSearchEvent("voice_search", null, null);
        }
        if (R.id.input_search_btn == viewId) {
            searchEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may yield null, so the keyboard is shown only when the service
            // exists.
            if (imm != null) {
                imm.showSoftInput(searchEdit, 0);
            }
        }
    }

    @Override public void onSearchSubmitted(String query) {
        if (!TextUtils.isEmpty(query)) {
            finishWithResult("search_type_text", query);
        } else {
            cancelSearch();
        }
    }

    @Override public void onSearchCancelled() {
        cancelSearch();
    }

    /**
     * Always RESULT_OK with both extras; type is "search_type_text" or "search_type_section", and
     * query is the text or the section type.
     */
    public void finishWithResult(String type, String query) {
        Intent intent = new Intent();
        intent.putExtra("search_type", type);
        intent.putExtra("search_apps", query);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * No intent is attached, so the caller's RESULT_OK check skips this result.
     */
    public void cancelSearch() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads only for the "hot_search" key and only when the list is non-empty, so an empty
        // update keeps the current entries on screen.
        if ("hot_search".equals(key)
            && !CollectionUtil.isEmpty(SearchAppUtil.getHotQueries())) {
            loadHotSearch();
        }
    }

    /**
     * Rebuilds the full item list each time: the header first, then one isType22-style entry per
     * query in list order, replacing whatever the adapter held.
     */
    private void loadHotSearch() {
        List<SearchQuery> queries = SearchAppUtil.getHotQueries();
        List<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(36, getString(R.string.hot_search)));
        for (SearchQuery query : queries) {
            items.add(new ListItem(22, query.query));
        }
        hotSearchAdapter.setItems(items);
    }

    /**
     * id and properties may be null, as the voice-search and hot-word calls show; the page name is
     * always "search".
     */
    public void logSearchEvent(String element, String id, Properties properties) {
        StoreLogTracker.getInstance().trackEvent(element, getPageName(), id, properties);
    }

    public String getPageName() {
        return "search";
    }
}
