/*
 * Scroll listener that tracks the first visible adapter position and calls onPositionChanged only
 * when a vertical scroll moves it. The base hook stores the new position and logs both the old and
 * new values.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.torsazo.android.common.utils.Logger;

/**
 * Scroll listener to report the updated position
 * when user changing the current first visible element.
 */
public class ScrollPositionListener extends RecyclerView.OnScrollListener {
  private int lastPosition = -1;

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    // Horizontal-only scrolls and the zero-delta callback RecyclerView sends after a layout are
    // ignored.
    if (dy == 0) {
      return;
    }

    // Requires a LinearLayoutManager; any other layout manager makes this cast fail.
    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
    int pos = manager.findFirstVisibleItemPosition();
    // An empty list gives NO_POSITION, -1, which equals the initial value, so no change is
    // reported; the first real move reports oldPos -1.
    if (pos == this.lastPosition) {
      // No change.
      return;
    }
    onPositionChanged(recyclerView, this.lastPosition, pos, dy);
  }

  protected void onPositionChanged(RecyclerView recyclerView, final int oldPos,
                                   final int newPos, int dy) {
    // Overrides must call super, or lastPosition never updates and every scroll reports a change.
    this.lastPosition = newPos;
    Logger.log("RecyclerScrollListener", "onPosChanged, oldPos: %d, newPos: %d", oldPos, newPos);
  }
}
