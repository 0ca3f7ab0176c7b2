/*
 * Shows one banner topic, fetched by its id, as a scrolling page with the banner image, an HTML
 * description, colors from the response and a list of the topic's apps. fetchBanner sends a
 * TopicV3Request, builds a complete HomeSection from the response, binds the banner and fills the
 * adapter. It then polls every 300 ms until the Glide target reports the image loaded or failed,
 * and only then hides the loading placeholder. The detail, section and adapter fields outlive the
 * view, so a recreated view rebinds them without a new request.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.fragment.AppListFragment;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.net.api.TopicV3Request;
import com.torsazo.ticwear.appstore.net.api.TopicV3Response;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.AppViewHolder;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.view.PlayNameTextView;
import com.torsazo.ticwear.appstore.view.RotaryNestedScrollView;
import com.torsazo.ticwear.appstore.view.RotaryRecycleView;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class BannerDetailFragment extends AppListFragment
    implements MainController.AppListener {

  /**
   * Read from the arguments and sent as the request's topicId.
   */
  private int bannerId;
  /**
   * Data of the last successful response; bindBanner and populateAdapter read it, so they run only
   * after it is set.
   */
  private TopicV3Response.TopicData detail;
  private View placeholderView;
  private ViewStub errorStub;
  private View errorView;
  private RotaryRecycleView recycler;
  private HomeSection section;
  private AppListAdapter adapter;
  private ImageView bgIcon;
  private PlayNameTextView summaryView;
  private RotaryNestedScrollView scrollView;
  /**
   * Runs the image polls on the main thread; onDestroyView clears all its callbacks.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set by the Glide target on success or on failure and never cleared; the image poll waits for
   * it.
   */
  private boolean imageLoaded;
  /**
   * Glide target for the banner image; it sizes bgIcon and sets the image as its background.
   */
  private SimpleTarget<GlideDrawable> imageTarget =
      new SimpleTarget<GlideDrawable>() {
        @Override public void onResourceReady(
            GlideDrawable resource,
            GlideAnimation<? super GlideDrawable> animation) {
          final int realWidth = resource.getIntrinsicWidth();
          final int realHeight = resource.getIntrinsicHeight();
          int width = ScreenUtils.getScreenWidth(getActivity());
          // Scales the image to the screen width, keeping its aspect ratio: a 400 by 200 image on
          // a 320-pixel-wide screen gets 320 * 200 / 400 = 160. Multiplying before dividing keeps
          // the integer result accurate.
          int height = width * realHeight / realWidth;
          ViewGroup.LayoutParams params = bgIcon.getLayoutParams();
          params.width = width;
          params.height = height;
          bgIcon.setLayoutParams(params);
          bgIcon.setBackground(resource);
          imageLoaded = true;
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
          super.onLoadFailed(e, errorDrawable);
          // A failed load shows the default banner and still counts as loaded, so the poll ends
          // and the content appears.
          bgIcon.setBackgroundResource(R.drawable.ic_banner_default);
          imageLoaded = true;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
          super.onLoadStarted(placeholder);
          // The default banner is shown while the load is in progress.
          bgIcon.setBackgroundResource(R.drawable.ic_banner_default);
        }
      };

  public static BannerDetailFragment newInstance(int bannerId) {
    final BannerDetailFragment fragment = new BannerDetailFragment();
    Bundle args = new Bundle();
    args.putInt("banner_id", bannerId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // getInt returns 0 when the key is missing.
    bannerId = args.getInt("banner_id");
  }

  @Override
  protected View createContentView(LayoutInflater inflater,
      ViewGroup container) {
    return inflater.inflate(R.layout.fragment_banner_detail_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    loadContent();
    MainController.getInstance().addListener(this);
  }

  /**
   * Clearing the target cancels a pending Glide load so that its callbacks don't touch bgIcon
   * after the view is gone; the image check that waits for that load goes with it.
   */
  @Override
  public void onDestroyView() {
    MainController.getInstance().removeListener(this);
    Glide.clear(imageTarget);
    handler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  /**
   * An adapter kept from an earlier view already holds the rows, so no request is made; the new
   * view still gets the banner's image, description and colors.
   */
  private void loadContent() {
    if (adapter != null && adapter.getItemCount() > 0) {
      bindBanner();
      hideLoading();
    } else {
      fetchBanner();
    }
  }

  private void fetchBanner() {
    // The placeholder stays up through the request; the image poll hides it, not the response
    // callback.
    setLoadingVisible(false, -1);

    TopicV3Request request = new TopicV3Request();
    request.topicId = bannerId;
    ApiManager.sendFragmentRequest(this, request,
        new ApiRequest.ResponseListener<TopicV3Response>() {
          @Override public void onSuccess(TopicV3Response response,
              boolean isAttached) {
            if (isAttached) {
              // A null or unsuccessful response, or one without data, shows the retry view just
              // like a network error.
              if (response != null && response.isSuccess() && response.data != null) {
                detail = response.data;
                // Each successful response builds a new section, so a repeated fetch replaces the
                // apps instead of appending to them.
                section = new HomeSection();
                section.sectionType = "banner_app";
                section.logoUrl = detail.bannerDetailImage;
                // the banner list is complete in a single response
                section.state = HomeSection.STATE_COMPLETED;

                if (!CollectionUtil.isEmpty(response.data.appListItems)) {
                  List<AppItem> items = AppStateConverter.getInstance()
                      .convertAll(response.data.appListItems);
                  section.addAll(items);
                }

                // bindBanner starts the image load before the poll is scheduled, and the list is
                // filled behind the still-visible placeholder.
                bindBanner();
                populateAdapter();
                scheduleImageCheck();
              } else {
                showRetry(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // The retry click does nothing while the network is unavailable; otherwise it
                    // reruns the whole fetch, which shows the placeholder again.
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                      fetchBanner();
                    }
                  }
                });
              }
            }
          }

          @Override public void onError(VolleyError error, boolean isAttached) {
            if (isAttached) {
              showRetry(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    fetchBanner();
                  }
                }
              });
            }
          }
        });
  }

  private void bindBanner() {
    // The scroll container and the list get the same background color, converted from the
    // response's string by parseColorSafe.
    scrollView.setBackgroundColor(AppUtil.parseColorSafe(detail.backgroundColor));
    recycler.setBackgroundColor(AppUtil.parseColorSafe(detail.backgroundColor));
    Glide.with(getActivity())
        .load(detail.bannerDetailImage)
        .placeholder(R.drawable.ic_banner_default)
        .into(imageTarget);
    // An empty description leaves the summary view's text and color unchanged.
    if (!TextUtils.isEmpty(detail.description)) {
      summaryView.setText(Html.fromHtml(detail.description));
      summaryView.setTextColor(
          AppUtil.parseColorSafe(detail.descriptionTextColor));
    }
  }

  private void populateAdapter() {
    List<ListItem> items = new ArrayList<>();
    if (section != null && !CollectionUtil.isEmpty(section.getContentList())) {
      for (AppItem item : section.getAppItems()) {
        // 20: watch face row, 3: app row
        int type = AppUtil.isWatchfaceCategory(item.app) ? 20
                : 3;
        ListItem listItem = new ListItem(
            type, item, section);
        // Every app row, and the end row below, carry the topic data as their category.
        listItem.category = detail;
        items.add(listItem);
      }

      if (HomeSection.STATE_COMPLETED == section.state) {
        // end-of-list row
        ListItem footer = new ListItem(6, null, section);
        footer.category = detail;
        items.add(footer);
      }
    }
    adapter.setItems(items);
  }

  private void initViews(View rootView) {
    scrollView = (RotaryNestedScrollView) rootView.findViewById(R.id.root);
    bgIcon = (ImageView) rootView.findViewById(R.id.bg_icon);
    placeholderView = rootView.findViewById(R.id.placeholder_loading);
    errorStub = (ViewStub) rootView.findViewById(R.id.error_stub);
    // The new view has its own stub, so any error view inflated from the previous view is dropped
    // and showRetry inflates a fresh one.
    errorView = null;
    recycler = (RotaryRecycleView) rootView.findViewById(R.id.recyclerView);
    summaryView = (PlayNameTextView) rootView.findViewById(R.id.bannner_summary_tv);
    scrollView.setOnSlideTouchListener(this);
    recycler.setLayoutManager(
        new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
            false));
    // Kept across view recreations together with its rows.
    if (adapter == null) {
      adapter = new AppListAdapter(getActivity(), this);
    }
    recycler.setAdapter(adapter);
    adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
      @Override
      public void OnItemClick(AppListAdapter adapter, AppViewHolder holder,
          ListItem data) {
        // Only rows passing isSectionType respond to clicks, by opening the app detail.
        if (data.isSectionType()) {
          BannerDetailFragment.this.openAppDetail(data);
        }
      }
    });
  }

  // show the content only once the banner image has finished loading
  private void scheduleImageCheck() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Once the image is ready the placeholder is hidden unless the fragment has been removed
        // meanwhile; until then the same runnable checks again after another 300 ms.
        if (imageLoaded) {
          if (!isAdded()) {
            return;
          }
          hideLoading();
        } else {
          handler.postDelayed(this, 300L);
        }
      }
    }, 300L);
  }

  @Override
  protected void setLoadingVisible(boolean visible, int message) {
    super.setLoadingVisible(visible, message);
    hideRetry();
    scrollView.setVisibility(View.GONE);
    placeholderView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void hideLoading() {
    // The scroll container is handed to the base class's setView before the placeholder and retry
    // views are hidden.
    setView(scrollView);
    hideRetry();
    placeholderView.setVisibility(View.GONE);
    scrollView.setVisibility(View.VISIBLE);
  }

  private void showRetry(View.OnClickListener listener) {
    // Inflated once per view and reused; each call replaces the click listener.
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
   * initViews creates the adapter before onViewCreated registers this listener, so these three
   * callbacks call it without a null check.
   */
  @Override
  public void onAppAdded(AppItem data) {
    adapter.updateAppStatus(data);
  }

  @Override
  public void onAppProgress(AppItem data) {
    adapter.updateAppStatus(data);
  }

  @Override
  public void onAppStatusChanged(AppItem data, String errMsg) {
    adapter.updateAppStatus(data);
  }

  @Override public String getPageName() {
    return null;
  }
}
