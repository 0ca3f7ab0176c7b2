/*
 * Builds the filter home list and routes taps on its rows. onViewCreated fills an AppListAdapter
 * with two fixed rows of types 34 and 35. It then adds, for each FilterGroup from FiltrationUtil
 * that has secondary filters, a type 36 header followed by one type 37 row per secondary filter.
 * Taps open search, FilterTagFragment, or a FilterResultFragment for one filter name.
 * onActivityResult takes a returned keyword and either opens the matching HomeSection through
 * openSection or logs a search action and shows SearchResultFragment.
 */
package com.torsazo.ticwear.appstore.ui.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.track.Properties;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.SecondaryFilter;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.search.SearchAppUtil;
import com.torsazo.ticwear.appstore.ui.search.SearchResultFragment;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.FiltrationUtil;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class FilterHomeFragment extends BaseFragment {

    private RotaryRecycleView recyclerView;
    private AppListAdapter adapter;
    private List<FilterGroup> sections;

    @Override
    public String getPageName() {
        return "filter_home";
    }

    public static FilterHomeFragment newInstance() {
        return new FilterHomeFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_filter_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is only created when none exists, so an instance that outlives the view is
        // reused on the next onViewCreated; its rows are rebuilt below.
        if (adapter == null) {
            adapter = new AppListAdapter(getActivity());
        }
        // Without this clear, a reused adapter would append a second copy of every row each time
        // the view is recreated.
        adapter.clearItems();
        // Every branch casts the host activity to MainActivity, so this fragment must be shown
        // inside a MainActivity.
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
                if (item.isType34()) {
                    SearchAppUtil.openSearch(FilterHomeFragment.this);
                } else if (item.isType35()) {
                    ((MainActivity) getActivity()).showFragmentInternal(FilterTagFragment.newInstance(), null, true);
                } else if (item.isType37()) {
                    List<String> nameList = new ArrayList<String>();
                    // A type 37 row leads to a result page for exactly one filter name; ids are
                    // passed as null, so the result page sends only names.
                    nameList.add(item.extraInfo.filtrationName);
                    FilterResultFragment filterResultFragment = FilterResultFragment.newInstance(nameList, null);
                    ((MainActivity) getActivity()).showFragmentInternal(filterResultFragment, null, true);
                }
            }
        });
        adapter.addItem(new ListItem(34));
        adapter.addItem(new ListItem(35));

        // Groups with a null or empty secondary list are skipped entirely, so no header appears
        // without at least one row under it.
        sections = FiltrationUtil.getFiltrations();
        for (FilterGroup section : sections) {
            if (CollectionUtil.isEmpty(section.secondaryFiltrationList)) {
                continue;
            }

            // The header row carries the group's primary filter, while each child row carries both
            // its own filter and the group it belongs to.
            adapter.addItem(new ListItem(36, section.primaryFiltration));

            for (SecondaryFilter filtration : section.secondaryFiltrationList) {
                adapter.addItem(new ListItem(37, filtration, section));
            }
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handled only for request code 1024 with RESULT_OK and non-null data;
        // anything else is ignored after the base call.
        if (1024 == requestCode
                && Activity.RESULT_OK == resultCode
                && data != null) {
            String keyword = data.getStringExtra("search_apps");
            // When the search type is the section type, the keyword is treated as a section type
            // and looked up in AppStateManager; if no section matches, nothing happens. Any other
            // type is logged as a search with the keyword and shown as search results.
            if ("search_type_section".equals(data.getStringExtra("search_type"))) {
                HomeSection section = AppStateManager.getInstance().getCategoryByType(keyword);
                if (section != null) {
                    openSection(section);
                }
            } else {
                Properties properties = new Properties();
                properties.putProperty("keyword", keyword);
                StoreLogTracker.getInstance().trackAction("search", "other", properties);

                SearchResultFragment fragment = SearchResultFragment.newInstance(keyword);
                ((MainActivity) getActivity()).showFragmentInternal(fragment, null, true);
            }
        }
    }

    private void openSection(HomeSection section) {
        // In a release build, a section of either watch face type switches MainActivity to the
        // watch_face tab instead of opening a list. In any other build, such sections open as a
        // SubListFragment like every other section.
        if (("watchface".equals(section.sectionType) || "watchface_area".equals(section.sectionType))
                && AppUtil.isReleaseBuild()) {
            ((MainActivity) getActivity()).selectTab("watch_face");
        } else {
            SubListFragment fragment = SubListFragment.newInstance(section.getSectionType(), section.getTitle());
            ((MainActivity) getActivity()).showFragment(fragment);
        }

    }
}
