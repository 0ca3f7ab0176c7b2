/*
 * RecyclerView adapter that shows a row of square images, one per URL in its own list. Each bind
 * sizes the image view from the screen scale and two fraction resources. It then asks Glide for a
 * URL built for that exact size. setUrls replaces the list and triggers a full rebind.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class GifBannerAdapter extends RecyclerView.Adapter {

  private final Context context;
  private final List<String> urls = new ArrayList<>();

  public GifBannerAdapter(Context context) {
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever returns a GifItemHolder.
    bindItem((GifItemHolder) holder, position);
  }

  public GifItemHolder inflateHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.wear_item_gif_image, parent, false);
    return new GifItemHolder(view);
  }

  public void bindItem(GifItemHolder holder, int position) {
    float screenScale = ScreenUtils.getScreenScale(AppStoreApplication.getInstance());
    // getFraction with base 1 returns the stored fraction unchanged; the cast to int truncates,
    // e.g. a scale of 320 and a fraction of 0.25 give 80.
    int metricSpace = (int) (screenScale * context.getResources().getFraction(R.fraction.wear_gif_banner_item_margin, 1, 1));
    int size = (int) (screenScale * context.getResources().getFraction(R.fraction.wear_gif_banner_item_width, 1, 1));
    // The icon's parent in the item layout must be a RelativeLayout, or this cast fails.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
    layoutParams.height = size;
    layoutParams.width = size;
    layoutParams.rightMargin = metricSpace;
    layoutParams.leftMargin = metricSpace;
    holder.icon.setLayoutParams(layoutParams);

    // Requesting the image at size by size matches it to the view just sized.
    String url = ImageUrlHelper.buildUrl(urls.get(position), size, size);
    Glide.with(AppStoreApplication.getInstance())
            .load(url)
            .into(holder.icon);
  }

  @Override
  public int getItemCount() {
    return urls.size();
  }

  public void setUrls(List<String> urls) {
    this.urls.clear();
    // Copies the entries, so later changes to the caller's list do not reach the adapter.
    this.urls.addAll(urls);
    notifyDataSetChanged();
  }

  public static class GifItemHolder extends RecyclerView.ViewHolder {

    ImageView icon;

    public GifItemHolder(View itemView) {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.app_icon);
    }
  }
}
