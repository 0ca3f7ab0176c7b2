/*
 * Base fragment that ties each screen's view lifecycle to the shared page tracker. Unless a custom
 * layout is set, it wraps the subclass's content in a swipe-to-dismiss frame whose dismissal
 * closes the fragment. Closing removes the fragment, pops the back stack and tells a BaseActivity
 * host. The fragment also reports whether it is the one shown in the content frame.
 */
package com.torsazo.ticwear.appstore.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.SwipeDismissFrameLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.track.Properties;
import com.torsazo.track.page.PageTracker;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.common.Checkable;
import com.torsazo.ticwear.aw.appstore.R;

public abstract class BaseFragment extends Fragment implements Checkable {

    private View view;

    private boolean customLayout = false;

    private PageTracker pageTracker;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // pageTracker is first set here. onResume, onPause and onDestroyView use it, so subclasses
        // overriding this method must call super.
        pageTracker = StoreLogTracker.getInstance().getPageTracker();
        pageTracker.pageCreated(getPageName(), getPageType());

        // customLayout is read here, so setCustomLayout only takes effect if called before the
        // view is created; a custom layout gets no swipe-to-dismiss.
        if (isCustomLayout()) {
            return createContentView(inflater, container);
        }

        SwipeDismissFrameLayout frameLayout = new SwipeDismissFrameLayout(getActivity());
        ViewGroup.LayoutParams params
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        frameLayout.addCallback(dismissCallback);
        frameLayout.addView(createContentView(inflater, frameLayout));

        return frameLayout;
    }

    // Inflate the layout for this fragment
    protected abstract View createContentView(LayoutInflater inflater,
            ViewGroup container);

    /**
     * Does nothing unless a view was given through setView and is currently shown.
     */
    public void requestViewFocus() {
        if (view != null && view.isShown()) {
            view.requestFocus();
        }
    }

    public void setView(View v) {
        view = v;
    }

    @Override
    public void onResume() {
        super.onResume();
        pageTracker.pageShown(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.pageHidden(getPageName());
    }

    /**
     * Pages are reported destroyed with the view, not the fragment. A fragment whose view is
     * rebuilt therefore reports a new created and destroyed pair each time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageTracker.pageDestroyed(getPageName());
    }

    /**
     * True only when this fragment is the one currently in content_frame; false when detached.
     */
    @Override
    public boolean isSelected() {
        if (!isAdded()) {
            return false;
        }
        Fragment contentFrame = getActivity().getFragmentManager().findFragmentById(R.id.content_frame);
        return contentFrame != null && contentFrame.equals(this);
    }

    private final SwipeDismissFrameLayout.Callback dismissCallback
            = new SwipeDismissFrameLayout.Callback() {
        @Override
        public void onDismissed(SwipeDismissFrameLayout layout) {
            Logger.debug("BaseFragment", "onDismissed");
            closeFragment();
        }
    };

    /**
     * The page name goes in the action slot, which trackEvent sends as the event's page.
     */
    public void trackPageEvent(String eventName, String label, Properties params) {
        StoreLogTracker.getInstance().trackEvent(eventName, getPageName(), label, params);
    }

    public boolean isCustomLayout() {
        return customLayout;
    }

    public void setCustomLayout(boolean customLayout) {
        this.customLayout = customLayout;
    }

    /**
     * No-op once detached. The host activity's onFragmentClosed runs only after the removal has been
     * queued.
     */
    protected void closeFragment() {
        if (isAdded()) {
            removeFromBackStack();
            Activity activity = getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onFragmentClosed();
            }
        }
    }

    /**
     * The remove is committed even after state is saved; the pop that follows is queued, not run
     * immediately.
     */
    protected void removeFromBackStack() {
        getActivity().getFragmentManager().beginTransaction()
                .remove(this).commitAllowingStateLoss();
        getActivity().getFragmentManager().popBackStack();
    }

    public abstract String getPageName();

    public String getPageType() {
        return "other";
    }
}
