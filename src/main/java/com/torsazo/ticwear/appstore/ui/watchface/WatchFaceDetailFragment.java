/*
 * Shows one watch face as a two-page vertical pager, with a preview page first and the app detail
 * page second. Both pages are child fragments built from the package name and id that newInstance
 * stores in the arguments. onCreate reads those arguments back, and onViewCreated wires the pager
 * before loadPages fills it. A circle indicator tracks the current page and fades out after each
 * page change.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.list.FragmentTabAdapter;
import com.torsazo.ticwear.appstore.view.VerticalViewPager;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wearable.view.CircleIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Watch face detail.
 */
public class WatchFaceDetailFragment extends BaseFragment {
	private String appPkgName;
	private int appId;
	
	private VerticalViewPager viewPager;
	private FragmentTabAdapter pagerAdapter;
	private CircleIndicatorView pageIndicator;
	
	/**
	 * The keys must match the ones onCreate reads; without these arguments getArguments() has
	 * nothing to read.
	 */
	public static WatchFaceDetailFragment newInstance(String appPkgName, int appId) {   
	    WatchFaceDetailFragment fragment = new WatchFaceDetailFragment();
	    Bundle args = new Bundle();
	    args.putString("app_pkg_name", appPkgName);
		args.putInt("app_id", appId);
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPkgName = getArguments().getString("app_pkg_name");
		appId = getArguments().getInt("app_id");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.fragment_watchface_detail, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		loadPages();
	}
	
	private void loadPages() {
		List<Fragment> fragments = new ArrayList<>();
		WatchfacePreviewFragment previewFragment = WatchfacePreviewFragment.newInstance(appPkgName, appId);
		previewFragment.setCustomLayout(true);
		fragments.add(previewFragment);
		AppDetailFragment detailFragment = AppDetailFragment.newInstance(appPkgName, appId, false, true);
		detailFragment.setCustomLayout(true);
		fragments.add(detailFragment);
		pagerAdapter.setFragments(fragments);
		// The indicator's page count follows the list built above, which is two pages here.
		pageIndicator.setPageCount(fragments.size());
	}

	private void initViews(View view) {
		pageIndicator = (CircleIndicatorView) view.findViewById(R.id.pager_indicatorview);
		viewPager = (VerticalViewPager) view.findViewById(R.id.pager);
		// The adapter outlives a recreated view, so the pager reattaches to the same
		// child-fragment adapter and loadPages then replaces its fragment list.
		if (pagerAdapter == null) {
			pagerAdapter = new FragmentTabAdapter(getChildFragmentManager());
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each page change shows the indicator at full opacity, then fades alpha from 1 to
				// 0 over 4000 ms.
				showPage(position, 4000);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	public void showPage(int position, long duration) {
		if (pageIndicator == null) {
			return;
		}
		// A hidden indicator is left untouched, so neither its page nor its alpha changes.
		if (pageIndicator.getVisibility() == View.VISIBLE) {
			pageIndicator.setCurrentPage(position);
			pageIndicator.setAlpha(1);
			pageIndicator.animate().alpha(0).setDuration(duration).start();
		}
	}

	@Override
	public String getPageName() {
		return null;
	}

}
