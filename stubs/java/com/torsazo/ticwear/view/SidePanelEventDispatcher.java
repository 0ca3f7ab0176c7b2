// Stand-in for the maker OS's SidePanelEventDispatcher: views that take touches from the watch's side panel.
package com.torsazo.ticwear.view;

import android.view.MotionEvent;

public interface SidePanelEventDispatcher {
    boolean dispatchTouchSidePanelEvent(MotionEvent event, SuperCallback callback);

    interface SuperCallback {
        boolean superDispatchTouchSidePanelEvent(MotionEvent event);
    }
}
