/*
 * Shows the QR code for a payment in a vertical pager with a two-page circle indicator.
 * newInstance packs the package, app name, price and QR URL into arguments. onCreate and
 * createContentView unpack them before onViewCreated builds the pager. If the package or QR URL is
 * empty, the fragment pops itself instead. Each page change flashes the indicator and then fades
 * it out.
 */
package com.torsazo.ticwear.appstore.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.view.VerticalViewPager;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wearable.view.CircleIndicatorView;

public class PayDetailFragment extends BaseFragment implements VerticalViewPager.OnPageChangeListener {
    protected VerticalViewPager pager;
    private CircleIndicatorView indicatorView;
    private String pkgName;
    private String appName;
    private String price;
    private String qrUrl;

    /**
     * These argument keys must match the ones read back in onCreate and createContentView.
     */
    public static PayDetailFragment newInstance(
            String pkgName, String appName, String price, String qrUrl) {
        PayDetailFragment fragment = new PayDetailFragment();
        Bundle args = new Bundle();
        args.putString("key_pkg_name", pkgName);
        args.putString("key_name", appName);
        args.putString("key_price", price);
        args.putString("qr_url", qrUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pkgName = getArguments().getString("key_pkg_name");
        appName = getArguments().getString("key_name");
        price = getArguments().getString("key_price");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_pay_detail, container, false);
        // qrUrl is read here rather than in onCreate, but still before onViewCreated checks it.
        qrUrl = getArguments().getString("qr_url");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no package or QR URL there is nothing to show, so the fragment removes itself before
        // touching any views.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(qrUrl)) {
            removeFromBackStack();
            return;
        }
        pager = (VerticalViewPager) view.findViewById(R.id.pager);
        PaymentPagerAdapter adapter = new PaymentPagerAdapter(getActivity(), pkgName, appName, price, qrUrl);
        pager.setAdapter(adapter);
        // Page changes reach onPageSelected, which drives the indicator fade.
        pager.setOnPageChangeListener(this);
        indicatorView = (CircleIndicatorView) view.findViewById(R.id.pager_indicatorview);
        indicatorView.setPageCount(2);
        adapter.loadWhenReady();
    }

    @Override
    public void onPageSelected(int position) {
        // Each selection resets the indicator to full opacity and fades it out over 4000 ms, so it
        // shows briefly after every swipe.
        showPageIndicator(position, 4000);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // NOOP.
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // NOOP.
    }

    /**
     * Sets the indicator to the given page at full opacity, then fades it to transparent over
     * durationMillis. Does nothing before the views exist or while the indicator is hidden.
     */
    public void showPageIndicator(int page, long durationMillis) {
        // indicatorView stays null until onViewCreated passes its empty check, so calls made
        // before then, or after an early removal, do nothing.
        if (indicatorView == null) {
            return;
        }
        if (indicatorView.getVisibility() == View.VISIBLE) {
            indicatorView.setCurrentPage(page);
            // Alpha is reset first so that a fade already under way restarts from fully visible.
            indicatorView.setAlpha(1f);
            indicatorView.animate()
                    .alpha(0f)
                    .setDuration(durationMillis)
                    .start();
        }
    }

    @Override
    public String getPageName() {
        return "payment_detail";
    }
}
