/*
 * Builds the watch face home list from sections that come from the retail-mode provider, from
 * cached JSON or from a network home request. Each section becomes its own AppListAdapter, and all
 * of them are chained in one merge adapter behind a top adapter that holds only a title row. Only
 * the last section is paged: scrolling near its end first shows items already loaded, then
 * requests further pages of ten. A static header shows the regular section at the current scroll
 * position and opens its sublist when tapped. App status events from MainController are passed to
 * every section adapter.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.HomeRequest;
import com.torsazo.ticwear.appstore.net.api.HomeResponse;
import com.torsazo.ticwear.appstore.net.api.SublistRequest;
import com.torsazo.ticwear.appstore.net.api.SublistResponse;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the watch face sections.
 */
public class WatchFaceListFragment extends AppListFragment implements MainController.AppListener {
	private View headerView;
	private ViewStub errorStub;
	private View errorView;
	private View placeholderView;
	private RotaryRecycleView recyclerView;
	/**
	 * Holds the top adapter plus one adapter per section, in the order they sit in mergeAdapter;
	 * it is used to remove them, stop auto scroll and push status updates.
	 */
	private List<AppListAdapter> sections;
	public static WatchFaceListFragment newInstance() {
		return new WatchFaceListFragment();
	}

	private RecyclerViewMergeAdapter mergeAdapter;
	/**
	 * Set by rebuildSections to the last section and its adapter; only this pair is filled or
	 * paged while scrolling.
	 */
	private HomeSection currentSection;
	private AppListAdapter lastSectionAdapter;
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.fragment_watchface, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		loadData();
		// Registration happens here and is undone in onDestroyView, so status events reach the
		// adapters only while the view exists.
		MainController.getInstance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		MainController.getInstance().removeListener(this);
		// Every adapter stops auto scrolling before the view goes away.
		if (!CollectionUtil.isEmpty(sections)) {
			for (AppListAdapter adapter : sections) {
				adapter.stopAutoScroll();
			}
		}
		super.onDestroyView();
	}

	private void initViews(View view) {
		headerView = view.findViewById(R.id.static_header);
		placeholderView = view.findViewById(R.id.placeholder_loading);
		errorStub = (ViewStub) view.findViewById(R.id.error_stub);

		recyclerView = (RotaryRecycleView) view.findViewById(R.id.recyclerView);
		recyclerView.setOnSlideTouchListener(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		LineDividerDecoration divider = new LineDividerDecoration(0,
				getResources().getColor(R.color.app_divider), 1, 0);
		recyclerView.addItemDecoration(divider);

		// The section list and merge adapter survive view recreation; loadData then finds sections
		// present and only hides the loading screen without fetching.
		if (sections == null) {
			sections = new ArrayList<>();
		}

		if (mergeAdapter == null) {
			mergeAdapter = new RecyclerViewMergeAdapter();
		}
		recyclerView.setAdapter(mergeAdapter);
		
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Header taps are ignored in retail mode.
				if (AppStateManager.getInstance().isRetailMode()) {
					return;
				}
				// The tag is the section set in onPositionChanged; an untagged header makes
				// openSection return without doing anything.
				openSection((HomeSection) v.getTag());
			}
		});
		
		recyclerView.addOnScrollListener(new ScrollPositionListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int state) {
				super.onScrollStateChanged(recyclerView, state);
				// The activity's page indicator is shown only while the list is idle and hidden
				// during any drag or fling.
				if (state == RecyclerView.SCROLL_STATE_IDLE) {
					((MainActivity) getActivity()).showPageIndicator();
				} else {
					((MainActivity) getActivity()).hidePageIndicator();
				}
			}

			@Override
			protected void onPositionChanged(RecyclerView recyclerView, int oldPosition, int position, int dy) {
				super.onPositionChanged(recyclerView, oldPosition, position, dy);
				// The holder at the new position decides the header: a regular section puts its
				// title into the header_title format and tags the header with it, and anything
				// else hides the header.
				AppViewHolder viewHolder = (AppViewHolder) WatchFaceListFragment.this.recyclerView
						.findViewHolderForAdapterPosition(position);
				if (viewHolder.detail != null && viewHolder.detail.isRegularSection()) {
					headerView.setTag(viewHolder.detail);
					headerView.setVisibility(View.VISIBLE);
					String format = String.format(getString(R.string.header_title), viewHolder.detail.title);
					((TextView) headerView.findViewById(R.id.title_tv)).setText(format);
				} else {
					headerView.setVisibility(View.GONE);
				}
				
				if (currentSection != null && lastSectionAdapter != null) {
					if (dy > 0) {
						// This estimates the adapter position of the last visible child as the
						// first position plus the child count minus one; for example, position 20
						// with 4 children gives 23.
						int lastPosition = position + recyclerView.getChildCount() - 1;
						if (lastSectionAdapter == mergeAdapter.getAdapterForPosition(lastPosition)) {
							int childPosition = mergeAdapter.getChildPosition(lastPosition);
							int itemCount = lastSectionAdapter.getItemCount();
							// itemCount - 1 leaves out the leading type 12 row that
							// fillSectionItems adds. If fewer rows are shown than the section has
							// loaded, the section is refilled in full. Otherwise a new page is
							// requested once fewer than 3 rows remain below the last visible one;
							// for example, itemCount 15 with childPosition 13 leaves 2, so a page
							// is loaded.
							int sectionPosition = itemCount - 1;
							if (sectionPosition < currentSection.size()) {
								fillSectionItems(lastSectionAdapter, currentSection, true);
							} else if (currentSection.state == HomeSection.STATE_NORMAL && itemCount - childPosition < 3) {
								loadMoreItems(lastSectionAdapter, currentSection, true);
							}
						}
					}
				}
			}
		});
	}

	private void loadData() {
		// The cases are checked in order: sections kept from an earlier view, then retail mode,
		// then a forced reload, then cached JSON, and a network fetch with a spinner as the last
		// fallback.
		if (!CollectionUtil.isEmpty(sections)) {
			hideLoading();
		} else if (AppStateManager.getInstance().isRetailMode()) {
			// Retail mode uses the provider's topic sections, marks them ready and makes no
			// network request.
			AppStateManager.getInstance().setRecommendCategories(SectionProvider.getTopicSections());
			SectionProvider.markAllReady(AppStateManager.getInstance().getRecommendCategories());
			rebuildSections();
			hideLoading();
		} else if (AppStateManager.getInstance().isReloadNeeded()) {
			fetchSections(false);
		} else {
			// The cached list is shown at once and then refreshed with cacheShown = true. That
			// refresh keeps the list visible and shows no retry screen if it fails.
			String lastData = SettingsPrefs.getLastLoadWatchfaceData();
			if (!TextUtils.isEmpty(lastData)) {
				// The cached JSON is the list that fetchSections saved after its last successful
				// reply.
				List sections = JsonUtil.parseJsonArray(lastData, AppColumn.class);
				AppStateManager.getInstance().setRecommendCategories(sections);
				rebuildSections();
				hideLoading();
				fetchSections(true);
			} else {
				fetchSections(false);
			}
		}
	}
	
	private void openSection(HomeSection section) {
		if (section == null) {
			return;
		}
		SubListFragment fragment = SubListFragment.newInstance(section.getSectionType(), section.getTitle(), true);
		((MainActivity) getActivity()).showFragment(fragment);
	}
	
	private void loadMoreItems(final AppListAdapter adapter, final HomeSection section, final boolean retry) {
		// STATE_LOADING stops onPositionChanged from starting a second request. The type 5 row is
		// appended last because both callbacks remove the adapter's last item to drop it.
		section.state = HomeSection.STATE_LOADING;
		adapter.addItem(new ListItem(5, null, section));
		SublistRequest request = new SublistRequest();
		request.setWatchFace(true);
		request.setType(section.getSectionType());
		// Pages hold 10 items and start at 1; for example, a remaining count of 20 gives start 3.
		int start = section.getRemainingCount() / 10 + 1;
		request.setStart(start);
		request.setSize(10);
		ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<SublistResponse>() {
			@Override
			public void onSuccess(SublistResponse response, boolean isAttached) {
				if (!isAttached) {
					return;
				}
				section.state = HomeSection.STATE_NORMAL;
				adapter.removeItem(adapter.getItemCount() - 1);
				if (response != null && response.isSuccess()) {
					// Banner apps are not counted toward a full page. A page whose non-banner
					// items number fewer than 10 completes the section; for example, 12 items with
					// 3 banners gives 9, so the section is completed.
					int bannerCount = 0;
					if (CollectionUtil.isEmpty(response.data)) {
						section.state = HomeSection.STATE_COMPLETED;
					} else {
						AppUtil.sortByOrder(response.data);
						for (AppInfo2 info : response.data) {
							if (info.bannerApp) {
								section.addBannerApp(info);
								++bannerCount;
							}
							AppItem item = AppStateConverter.getInstance().convert(info);
							section.add(item);
							adapter.addItem(createSectionItem(item, section));
						}
						if (response.data.size() - bannerCount < 10) {
							section.state = HomeSection.STATE_COMPLETED;
						}
					}
					if (section.state == HomeSection.STATE_COMPLETED) {
						// A completed section ends with a type 6 row.
						adapter.addItem(new ListItem(6, null, section));
					}
					hideLoading();
					return;
				}
				// An unsuccessful reply shows the retry screen. A tap retries with the same
				// adapter and section, but only when the network is available.
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NetworkUtils.isNetworkAvailable(getActivity())) {
							WatchFaceListFragment.this.setLoadingVisible(false, -1);
							loadMoreItems(adapter, section, retry);
						}
					}
				};
				WatchFaceListFragment.this.showRetry(l);
			}

			@Override
			public void onError(VolleyError error, boolean isAttached) {
				// A network error puts the section back to normal and drops the loading row, then
				// offers the same retry as an unsuccessful reply.
				section.state = HomeSection.STATE_NORMAL;
				adapter.removeItem(adapter.getItemCount() - 1);
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NetworkUtils.isNetworkAvailable(getActivity())) {
							WatchFaceListFragment.this.setLoadingVisible(false, -1);
							loadMoreItems(adapter, section, retry);
						}
					}
				};
				WatchFaceListFragment.this.showRetry(l);
			}
		});
	}

	private void fetchSections(final boolean cacheShown) {
		// The spinner is shown only when no cached list is on screen.
		if (!cacheShown) {
			setLoadingVisible(false, -1);
		}
		HomeRequest request = new HomeRequest();
		ApiManager.sendFragmentRequest(this, request, new ApiRequest.ResponseListener<HomeResponse>() {
			@Override
			public void onSuccess(HomeResponse response, boolean isAttached) {
				if (!isAttached) {
					return;
				}
				// A refresh behind cached content takes any successful reply; a failed one leaves
				// the cached content as it is.
				if (response.isSuccess() && (!CollectionUtil.isEmpty(response.data)
						|| cacheShown)) {
					// Sections are sorted by descending priority; for example, priorities 1 and 5
					// put the priority 5 section first.
					Collections.sort(response.data, new Comparator() {
						public int compare(Object lhs, Object rhs) {
				            return compareByPriority((AppColumn) lhs, (AppColumn) rhs);
				        }

						public int compareByPriority(AppColumn first, AppColumn second) {
							return second.priority - first.priority;
						}
				    }  );
					AppStateManager.getInstance().setRecommendCategories(response.data);
					rebuildSections();
					hideLoading();
					// The reply is saved as JSON so the next loadData can show it before fetching
					// again.
					SettingsPrefs.setLastLoadWatchfaceData(JsonUtil.toJson(response.data));
				} else if (!cacheShown) {
					View.OnClickListener l = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (NetworkUtils.isNetworkAvailable(getActivity())) {
								fetchSections(cacheShown);
							}
						}
					};
					WatchFaceListFragment.this.showRetry(l);
				}
			}

			@Override
			public void onError(VolleyError error, boolean isAttached) {
				if (!isAttached) {
					return;
				}
				// While a cached list is shown, errors are ignored and the cached content stays.
				if (!cacheShown) { 
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (NetworkUtils.isNetworkAvailable(getActivity())) {
								fetchSections(cacheShown);
							}
						}
					};
					WatchFaceListFragment.this.showRetry(listener);
				}
			}
		});
	}
	
	private void rebuildSections() {
		// Old adapters are detached from the merge adapter before new ones are built, so sections
		// never appear twice.
		if (!CollectionUtil.isEmpty(sections)) {
			for (AppListAdapter sectionAdapter : sections) {
				mergeAdapter.removeAdapter(sectionAdapter);
			}
			sections.clear();
		}

		List<HomeSection> sectionList = AppStateManager.getInstance().getRecommendCategories();
		AppListAdapter topSectionAdapter = new AppListAdapter(getActivity());
		topSectionAdapter.setActionListener(this);
		List<ListItem> items = new ArrayList<>();
		// The top adapter holds only the type 19 title row.
		items.add(new ListItem(19, getString(R.string.watchface_home)));
		topSectionAdapter.setItems(items);
		mergeAdapter.addAdapter(topSectionAdapter);
		sections.add(topSectionAdapter);

		// init all sections
		for (int index = 0; index < sectionList.size(); index++) {
			HomeSection section = sectionList.get(index);
			AppListAdapter sectionAdapter = new AppListAdapter(getActivity());
			sectionAdapter.setActionListener(this);
			sectionAdapter.setOnItemClickListener(mOnItemClickListener);
			boolean isLast = index == sectionList.size() - 1;
			if (isLast) {
				// The last section in the list is the only one that shows all its items and can
				// page.
				currentSection = section;
				lastSectionAdapter = sectionAdapter;
			}
			fillSectionItems(sectionAdapter, section, isLast);
			mergeAdapter.addAdapter(sectionAdapter);
			sections.add(sectionAdapter);
		}
	}

	/**
	 * Fills a section adapter with rows. A non-topic section gets a type 12 row and then its app
	 * rows. A section that is not last stops at its first banner item, shows at most 5 apps, then
	 * a type 4 row, and places that banner after it; for example, a banner at index 3 gives 12,
	 * apps 0 to 2, 4, then the banner. The last section shows every item and ends with type 6 once
	 * completed.
	 */
	private void fillSectionItems(AppListAdapter sectionAdapter, HomeSection section, boolean isLast) {
		List<ListItem> items = new ArrayList<>();
		if (!"special_topic".equals(section.sectionType)) {
			List<AppItem> appItems = section.getAppItems();
			if (CollectionUtil.isEmpty(appItems)) {
				// An empty section returns early, so its adapter keeps whatever rows it had.
				return;
			}
			items.add(new ListItem(12, null, section));
			AppItem lastItem = null;
			for (int i = 0; i < appItems.size(); i++) {
				AppItem appItem = appItems.get(i);
				if ((section.containsBannerApp(appItem.app) || appItem.isBannerType()) && !isLast) {
					lastItem = appItem;
					break;
				}
				if (i < 5 || isLast) {
					items.add(createSectionItem(appItem, section));
				}
			}
			// Fewer than 10 loaded items marks the section as completed, whether or not it is the
			// last one.
			if (appItems.size() < 10) {
				section.state = HomeSection.STATE_COMPLETED;
			}
			if (!isLast) {
				items.add(new ListItem(4, null, section));
			}
			
			// the banner item that ended the preview follows the "show more" entry
			if (lastItem != null && !isLast) {
				items.add(createSectionItem(lastItem, section));
			}
			if (isLast && HomeSection.STATE_COMPLETED == section.state) {
				items.add(new ListItem(6, null, section));
			}
		} else if (!CollectionUtil.isEmpty(section.getAppItems())) {
			items.add(new ListItem(14, null, section));
			items.add(new ListItem(15));
		}
		sectionAdapter.setItems(items);
	}
	
	/**
	 * Banner-type items become type 14 rows with no section. A section's banner apps become type
	 * 21 rows that carry the app's itemStyle. Watch face category apps become type 20 rows, and
	 * all other apps type 3.
	 */
	private ListItem createSectionItem(AppItem appItem, HomeSection section) {
		if (appItem.isBannerType()) {
			return new ListItem(14, appItem, null);
		}
		int type = 3;
		if (section.containsBannerApp(appItem.app)) {
			type = 21;
		} else if (AppUtil.isWatchfaceCategory(appItem.app)) {
			type = 20;
		}
		ListItem item = new ListItem(type, appItem, section);
		if (21 == type) {
			item.contentType = appItem.app.itemStyle;
		}
		return item;
	}

	private AppListAdapter.OnItemClickListener mOnItemClickListener = new AppListAdapter.OnItemClickListener() {
		@Override
		public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item) {
			// App rows open the watch face detail pager for watch face category apps and the plain
			// app detail by package name for any other app.
			if (item.isType3() || item.isType20() || item.isType21()) {
				if (AppUtil.isWatchfaceCategory(item.app.app)) {
					WatchFaceDetailFragment fragment = WatchFaceDetailFragment.newInstance(item.app.app.apkPackageName, item.app.app.id);
					((MainActivity) getActivity()).showFragment(fragment);
				} else {
					AppDetailFragment fragment = AppDetailFragment.newInstance(item.app.app.apkPackageName);
					((MainActivity) getActivity()).showFragment(fragment);
				}
			} else if (item.isType15()) {
				((MainActivity) getActivity()).showFragment(BannerHistoryFragment.newInstance());
			} else if (item.isType12() || item.isType4()) {
				// Title rows and show-more rows both open the section's sublist, and only
				// show-more rows are also tracked.
				openSection(item.info);
				if (item.isType4()) {
					trackPageEvent("show_more", item.info.sectionType, null);
				}
			}
		}
	};

	@Override
	protected void setLoadingVisible(boolean visible, int messageId) {
		super.setLoadingVisible(visible, messageId);
		hideRetry();
		recyclerView.setVisibility(View.GONE);
		placeholderView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideLoading() {
		// The list becomes the content view again, and both the placeholder and retry screen are
		// hidden.
		setView(recyclerView);
		hideRetry();
		placeholderView.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void showRetry(View.OnClickListener listener) {
		// The error view is inflated from its stub once and reused; each call replaces the retry
		// listener.
		if (errorView == null) {
			errorView = errorStub.inflate();
		}
		setView(errorView);
		errorView.setVisibility(View.VISIBLE);
		errorView.findViewById(R.id.retry_ll).setOnClickListener(listener);
	}

	private void hideRetry() {
		if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
			errorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAppAdded(AppItem item) {
		refreshItems(item);
	}

	@Override
	public void onAppProgress(AppItem item) {
		refreshItems(item);

	}

	@Override
	public void onAppStatusChanged(AppItem item, String msg) {
		refreshItems(item);
	}
	
	/**
	 * Each adapter, including the top one, is given the changed item to update its rows.
	 */
	private void refreshItems(AppItem item) {
		if (CollectionUtil.isEmpty(sections)) {
			return;
		}
		for (AppListAdapter sectionAdapter : sections) {
			sectionAdapter.updateAppStatus(item);
		} 
	}

	@Override
	public String getPageName() {
		return "watch_face";
	}
}
