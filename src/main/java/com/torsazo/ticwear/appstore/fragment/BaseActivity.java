/*
 * Base activity that reports its page lifecycle to the shared page tracker and holds the
 * application's usage counter while started. StoreLogTracker must be initialized before any
 * subclass is created, or onCreate throws.
 */
package com.torsazo.ticwear.appstore.fragment;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.torsazo.track.page.PageTracker;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;

public abstract class BaseActivity extends WearableActivity {

    protected PageTracker pageTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTracker = StoreLogTracker.getInstance().getPageTracker();
        pageTracker.pageCreated(getPageName(), getPageType());
    }

    /**
     * The acquire here pairs with the release in onStop, so the counter is held exactly while the
     * activity is started.
     */
    @Override
    protected void onStart() {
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
        super.onDestroy();
    }

    public abstract String getPageName();

    public abstract String getPageType();

    /**
     * Hook called by BaseFragment.closeFragment after a fragment removes itself; empty by default.
     */
    public void onFragmentClosed() {
    }

}
