/*
 * Shows one home section as a paged vertical app list, with a header row, app or banner rows, a
 * loading row while a page is in flight and an end row once the section is complete. onCreate
 * resolves the HomeSection from the arguments, onViewCreated builds the RecyclerView and calls
 * loadContent, and scrolling near the end calls loadPage for the next page of 10. The section's
 * state field is shared by the scroll listener, loadContent, populateAdapter and the request
 * callbacks, and it is what keeps two page requests from running at once. Row clicks open search,
 * app details or a banner screen, and MainController app events refresh the matching rows.
 */
package com.torsazo.ticwear.appstore.ui.sublist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.SublistRequest;
import com.torsazo.ticwear.appstore.net.api.SublistResponse;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.ScrollPositionListener;
import com.torsazo.ticwear.appstore.ui.search.SearchAppUtil;
import com.torsazo.ticwear.appstore.ui.search.SearchResultFragment;
import com.torsazo.ticwear.appstore.ui.watchface.BannerDetailFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.BannerUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.view.LineDividerDecoration;
import com.torsazo.ticwear.appstore.view.MyAppRecycleView;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.track.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses setView, setLoadingVisible and openAppDetail from AppListFragment, and is registered as a
 * MainController.AppListener only while its view exists.
 */
public class SubListFragment extends AppListFragment
    implements MainController.AppListener {

  /**
   * Read from the arguments, used to look up the HomeSection, and returned as the page type.
   */
  private String sectionType;
  private View loadingView;
  private ViewStub errorStub;
  private View errorView;
  private MyAppRecycleView recycler;
  /**
   * Either the category AppStateManager holds for sectionType or a new empty HomeSection of that
   * type; it collects the loaded apps across pages and across view recreations.
   */
  private HomeSection section;
  /**
   * Created once and kept when the view is destroyed, so a recreated view shows the rows already
   * loaded without a new request.
   */
  private AppListAdapter adapter;
  /**
   * Passed to every SublistRequest; it is false unless the three-argument newInstance asked for
   * it.
   */
  private boolean watchFace;

  /**
   * Same as the three-argument form with watchFace false.
   */
  public static SubListFragment newInstance(String sectionType,
      String sectionTitle) {
    return newInstance(sectionType, sectionTitle, false);
  }

  public static SubListFragment newInstance(String sectionType,
      String sectionTitle, boolean watchFace) {
    // The arguments go in a Bundle so they survive the system recreating the fragment; onCreate
    // reads them back under the same keys.
    Bundle arguments = new Bundle();
    arguments.putString("sub_list_section_type", sectionType);
    arguments.putString("sub_list_section_title", sectionTitle);
    arguments.putBoolean("is_watch_face", watchFace);
    SubListFragment fragment = new SubListFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      if (bundle.containsKey("sub_list_section_type")) {
        sectionType = bundle.getString("sub_list_section_type");
        section = AppStateManager.getInstance().getCategoryByType(sectionType);
        // A lookup miss falls back to an empty section of the same type, so section is non-null
        // whenever the type key is present.
        if (section == null) {
          section = new HomeSection();
          section.setSectionType(sectionType);
        }
      }

      if (bundle.containsKey("sub_list_section_title")) {
        String title = bundle.getString("sub_list_section_title");
        // The title is set on whichever section object was chosen above, whether it came from
        // AppStateManager or was just created.
        section.setTitle(title);
      }

      if (bundle.containsKey("is_watch_face")) {
        watchFace = bundle.getBoolean("is_watch_face", false);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1024: result of the search screen
    if (1024 == requestCode && Activity.RESULT_OK == resultCode) {
      if (data != null) {
        String text = data.getStringExtra("search_apps");
        // A section search result opens that section only if AppStateManager knows its type; any
        // other result is logged as a keyword search and shown in a SearchResultFragment.
        if ("search_type_section".equals(
            data.getStringExtra("search_type"))) {
          HomeSection category =
              AppStateManager.getInstance().getCategoryByType(text);
          if (category != null) {
            openSection(category);
          }
        } else {
          Properties properties = new Properties();
          properties.put("keyword", text);
          StoreLogTracker.getInstance()
              .trackAction("search", "other", properties);
          ((MainActivity) getActivity())
              .showFragmentInternal(SearchResultFragment.newInstance(text), null,
                  true);
        }
      }
    }
  }

  private void openSection(HomeSection category) {
    // Watch face sections in a release build switch to the watch face tab instead; every other
    // case, and any section in a non-release build, pushes a new SubListFragment built by the
    // two-argument newInstance, so its watchFace is false.
    if ((!"watchface".equals(category.sectionType)
        && !"watchface_area".equals(category.sectionType))
        || !AppUtil.isReleaseBuild()) {
      SubListFragment fragment = SubListFragment
          .newInstance(category.getSectionType(), category.getTitle());
      ((MainActivity) getActivity()).showFragment(fragment);
    } else {
      ((MainActivity) getActivity()).selectTab("watch_face");
    }
  }

  @Override public String getPageType() {
    return sectionType;
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.fragment_app_sublist, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    initViews(view);
    loadContent();
    // The listener is added after initViews has created the adapter, and onDestroyView removes it
    // again.
    MainController.getInstance().addListener(this);
  }

  @Override
  public void onDestroyView() {
    MainController.getInstance().removeListener(this);
    super.onDestroyView();
  }

  private void initViews(View rootView) {
    loadingView = rootView.findViewById(R.id.placeholder_loading);
    errorStub = (ViewStub) rootView.findViewById(R.id.error_stub);
    recycler = (MyAppRecycleView) rootView.findViewById(R.id.recyclerView);
    recycler.setOnSlideTouchListener(this);
    recycler.setLayoutManager(
        new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
            false));
    LineDividerDecoration decoration =
        new LineDividerDecoration(0, getResources().getColor(R.color.app_divider), 1, 0);
    recycler.addItemDecoration(decoration);
    if (adapter == null) {
      adapter = new AppListAdapter(getActivity(), this);
    }
    recycler.setAdapter(adapter);
    adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
      @Override
      public void OnItemClick(AppListAdapter adapter, AppViewHolder holder,
          ListItem data) {
        // Clicks are dispatched by the row's type checks: open search, open the app detail, or
        // open a banner screen using the row app's bannerId.
        if (data.isType1()) {
          SearchAppUtil.openSearch(SubListFragment.this);
        } else if (data.isSectionType()) {
          openAppDetail(data);
        } else if (data.isType23() || data.isType24() || data.isType25()) {
          ((MainActivity) getActivity()).showFragment(
              BannerDetailFragment.newInstance(data.getAppEntity().app.bannerId));
        }
      }
    });
    recycler.addOnScrollListener(new ScrollPositionListener() {
      @Override
      protected void onPositionChanged(RecyclerView recyclerView,
          int oldPos, int newPos, int dy) {
        super.onPositionChanged(recyclerView, oldPos, newPos, dy);
        // load the next page when idle and close to the end of the list
        if (section.state == HomeSection.STATE_NORMAL && dy > 0) {
          final LinearLayoutManager manager =
              (LinearLayoutManager) recyclerView.getLayoutManager();
          int lastItemPosition = manager.findLastVisibleItemPosition();
          // loadPage sets the state to loading at once, so later scroll events skip this block
          // until the response sets it back. With 30 items and the last visible at position 28,
          // remain is 2 and a page loads; at position 27 remain is 3 and nothing happens.
          int remain = adapter.getItemCount() - lastItemPosition;
          if (remain < 3) {
            loadPage(false);
          }
        }
      }
    });
  }

  private void loadContent() {
    // An adapter kept from an earlier view already has rows, so the list is shown without any
    // request.
    if (adapter != null && adapter.getItemCount() > 0) {
      hideLoading();
    } else {
      // state: 0 idle, 1 loading, 2 everything loaded
      if (section != null && section.state != HomeSection.STATE_COMPLETED) {
        // A section left in the loading state, for example by a response that arrived while the
        // fragment was detached and so was ignored, is reset so paging can resume; a completed
        // section stays completed.
        section.state = HomeSection.STATE_NORMAL;
      }
      // Apps the section already holds are shown at once; otherwise the loading placeholder is
      // shown and the first page is fetched as a refresh.
      if (section != null && section.size() > 0) {
        populateAdapter();
        hideLoading();
      } else {
        setLoadingVisible(false, -1);
        loadPage(true);
      }
    }
  }

  private void populateAdapter() {
    List<ListItem> items = new ArrayList<>();
    // An empty section yields an empty list, with no header or end row.
    if (section != null && !CollectionUtil.isEmpty(section.getContentList())) {
      // header row
      items.add(new ListItem(19, null, section));

      for (AppItem item : section.getAppItems()) {
        items.add(buildItem(item, section));
      }

      if (HomeSection.STATE_COMPLETED == section.state) {
        // end-of-list row
        items.add(new ListItem(6, null, section));
      }
    }
    adapter.setItems(items);
  }

  private ListItem buildItem(AppItem item, HomeSection category) {
    int type;
    // Apps that loadPage recorded as banners take their row type from BannerUtil.
    if (category.containsBannerApp(item.app)) {
      type = BannerUtil.getBannerType(item.app);
    } else {
      // plain app row
      type = 29;
    }
    ListItem listItem = new ListItem(type, item, category);
    // Only rows of type 21 carry the app's itemStyle as their contentType.
    if (21 == type) {
      listItem.contentType = item.app.itemStyle;
    }
    return listItem;
  }

  private void loadPage(final boolean refresh) {
    // Set before anything else so the scroll listener won't start a second request while this one
    // is pending.
    section.state = HomeSection.STATE_LOADING;
    if (!refresh) {
      // loading row at the end of the list
      adapter.addItem(
          new ListItem(5, null, section));
    }
    SublistRequest request = new SublistRequest();
    request.setWatchFace(watchFace);
    request.setType(section.getSectionType());
    int actualCount = section.getRemainingCount();
    // The page number is the count from getRemainingCount divided by the page size of 10, plus
    // one, using integer division: 0 to 9 gives 1, 10 gives 2, 25 gives 3.
    int start = actualCount / 10 + 1;
    request.setStart(start);
    request.setSize(10);
    ApiManager.sendFragmentRequest(this, request,
        new ApiRequest.ResponseListener<SublistResponse>() {
          @Override
          public void onSuccess(SublistResponse response, boolean isAttached) {
            // If the fragment is no longer attached the response is dropped and the state stays
            // loading until loadContent resets it.
            if (isAttached) {
              section.state = HomeSection.STATE_NORMAL;
              if (!refresh) {
                // Removes the loading row added above from the end, so it must still be the last
                // item; it goes before any new rows are appended.
                adapter.removeItem(adapter.getItemCount() - 1);
              }

              if (response.isSuccess()) {
                if (CollectionUtil.isEmpty(response.data)) {
                  // An empty page marks the section complete.
                  section.state = HomeSection.STATE_COMPLETED;
                } else {
                  AppUtil.sortByOrder(response.data);
                  int bannerCount = 0;
                  // Each app is recorded as a banner if BannerUtil says so, then converted and
                  // added to the section; a paged load also appends its row to the adapter, while
                  // a refresh rebuilds all rows from the section afterwards.
                  for (AppInfo2 app : response.data) {
                    if (BannerUtil.isBanner(app)) {
                      section.addBannerApp(app);
                      bannerCount++;
                    }
                    AppItem item = AppStateConverter.getInstance().convert(app);
                    section.add(item);
                    if (!refresh) {
                      adapter.addItem(buildItem(item, section));
                    }
                  }

                  // Banner apps don't count toward the page size, so a page of 10 with 2 banners
                  // counts as 8, which is under 10 and marks the section complete.
                  int actualCount = response.data.size() - bannerCount;
                  int expectedCount = 10;
                  if (actualCount < expectedCount) {
                    section.state = HomeSection.STATE_COMPLETED;
                  }
                }

                // A refresh rebuilds every row, adding the header and, when complete, the end row;
                // a paged load appends the end row only once the section completes.
                if (refresh) {
                  populateAdapter();
                } else {
                  if (section.state == HomeSection.STATE_COMPLETED) {
                    adapter.addItem(new ListItem(6
                        , null, section));
                  }
                }
                hideLoading();
              } else {
                // A response that isn't a success shows the retry view; its click does nothing
                // while the network is unavailable, and otherwise shows the placeholder and
                // repeats the same kind of load.
                showRetry(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                      setLoadingVisible(false, -1);
                      loadPage(refresh);
                    }
                  }
                });
              }
            }
          }

          @Override
          public void onError(VolleyError error, boolean isAttached) {
            if (isAttached) {
              // A network error shows the same retry view, and the state goes back to normal, so a
              // later scroll near the end can also request the page again.
              showRetry(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    setLoadingVisible(false, -1);
                    loadPage(refresh);
                  }
                }
              });
              Logger.log("SubListFragment", "onError");
              section.state = HomeSection.STATE_NORMAL;
              if (!refresh) {
                adapter.removeItem(adapter.getItemCount() - 1);
              }
            }
          }
        });
  }

  /**
   * Whatever the arguments, after the base call the retry view and the list are hidden and the
   * loading placeholder is shown.
   */
  @Override protected void setLoadingVisible(boolean visible, int message) {
    super.setLoadingVisible(visible, message);
    hideRetry();
    recycler.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);
  }

  @Override protected void hideLoading() {
    // The list is handed to the base class's setView before the placeholder and retry views are
    // hidden.
    setView(recycler);
    hideRetry();
    loadingView.setVisibility(View.GONE);
    recycler.setVisibility(View.VISIBLE);
  }

  private void showRetry(View.OnClickListener listener) {
    // The stub is inflated only on the first error and its view reused after that; each call
    // replaces the click listener, so retry repeats the latest failed load.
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

  /**
   * All three MainController events pass the AppItem to adapter.updateAppStatus, guarded by an
   * adapter null check.
   */
  @Override public void onAppAdded(AppItem appItem) {
    if (adapter != null) {
      adapter.updateAppStatus(appItem);
    }
  }

  @Override public void onAppProgress(AppItem appItem) {
    if (adapter != null) {
      adapter.updateAppStatus(appItem);
    }
  }

  @Override
  public void onAppStatusChanged(AppItem appItem, String errMsg) {
    if (adapter != null) {
      adapter.updateAppStatus(appItem);
    }
  }

  @Override public String getPageName() {
    return "sublist";
  }
}
