/*
 * Pager adapter backed by a caller-supplied list of fragments; replacing the list makes the pager
 * drop every page and rebuild from the new list.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends android.support.v13.app.FragmentStatePagerAdapter {

  private List<Fragment> fragments = new ArrayList<>();

  public FragmentTabAdapter(FragmentManager fm) {
    super(fm);
  }

  public void setFragments(List<Fragment> fragments) {
    // Keeps the caller's list itself, not a copy.
    this.fragments = fragments;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE tells ViewPager that every existing page is gone after notifyDataSetChanged,
    // which forces that rebuild.
    return POSITION_NONE;
  }

}
