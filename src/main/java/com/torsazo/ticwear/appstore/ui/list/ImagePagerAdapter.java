/*
 * Pager adapter that shows one full-size image per app in the list it was given, either a local
 * drawable or a Glide load of the app's detail image URL. Each page is a new ImageView that is
 * added to the container and used as its own key. Identity comparison therefore finds the page,
 * and destroyItem removes it. Taps on a page report that app's info to the listener registered
 * last.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
  /**
   * The list passed in is kept by reference, not copied.
   */
  private List<AppItem> apps;
  private Context context;
  private ItemClickListener clickListener;

  public ImagePagerAdapter(List<AppItem> list, Context context) {
    this.apps = list;
    this.context = context;
  }

  @Override
  public int getCount() {
    return this.apps.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Works because instantiateItem returns the page view itself as the key.
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup view, final int position) {
    ImageView imageView = new ImageView(this.context);
    imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT));
    // FIT_XY stretches the image to fill the page, ignoring its aspect ratio.
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    // In retail mode, a local drawable chosen from the URL is shown and nothing
    // is fetched.
    if (AppStateManager.getInstance().isRetailMode()) {
      imageView.setImageResource(SectionProvider.getIconResId(apps.get(position).app.imageDetailUrl));
    } else {
      Glide.with(context).
          load(apps.get(position).app.imageDetailUrl).
          placeholder(R.drawable.ic_banner_default).
          into(imageView);
    }
    // `position` is fixed when the page is created. The retail-mode check runs at click time, so taps
    // are ignored in retail mode, even on pages created before.
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AppStateManager.getInstance().isRetailMode()) {
          return;
        }
        // The listener is read at tap time, so one set after pages exist still receives taps.
        if (clickListener != null) {
          clickListener.onItemClick(apps.get(position).app);
        }
      }
    });
    view.addView(imageView);
    return imageView;
  }

  @Override
  public void destroyItem(ViewGroup viewGroup, int position, Object object) {
    // The object is the ImageView returned by instantiateItem, so removing it undoes the addView.
    viewGroup.removeView((View) object);
  }

  public void setOnItemClickListener(ItemClickListener listener) {
    this.clickListener = listener;
  }

  public interface ItemClickListener {
    void onItemClick(AppInfo2 appInfo);
  }
}
