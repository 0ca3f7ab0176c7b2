/*
 * Holds the child views of one list row, looked up once by id in the constructor, plus the app and
 * section last attached by setAppData. One holder class serves many row layouts, so any view whose
 * id is absent from the inflated layout stays null. showStatus switches a row between a
 * download-progress text and its rating/download row depending on the app's state, then passes the
 * app on to the status widget. It reads only its argument, not the stored app.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.view.AutoPollRecyclerView;
import com.torsazo.ticwear.appstore.view.DownloadStatusView;
import com.torsazo.ticwear.appstore.view.TagView;
import com.torsazo.ticwear.aw.appstore.R;

/**
 * A class representing one item entry in the list view.
 */
public class AppViewHolder extends RecyclerView.ViewHolder {

  /**
   * Declared again here, so this public field hides the itemView field inherited from
   * RecyclerView.ViewHolder; the constructor sets both to the same view.
   */
  public View itemView;
  public View contentView;
  public ImageView appIcon;
  public ProgressBar progress;
  View changeLogView;
  public View divider;
  public ImageView bgIcon;
  public AppItem app;
  public HomeSection detail;

  public TextView topTitle;
  public TextView title;
  TextView score;
  TextView dlCount;
  TextView downloadProgress;
  TextView summary;
  TextView likeTv;
  TextView changeLogTv;
  TextView updateTime;
  TextView appVersion;

  ImageView dlCountIcon;
  ImageView scoreIcon;
  ImageView rankIcon;
  ImageView expandIcon;

  View line;
  View starAndDownload;
  DownloadStatusView downloadStatusView;
  TagView tagView;

  ViewPager viewPager;
  TextView bannerTitle;
  TextView bannerName;
  TextView bannerDesc;
  AutoPollRecyclerView recyclerView;

  public AppViewHolder(View itemView) {
    super(itemView);
    this.itemView = itemView;

    // findViewById returns null when the id is not in this row's layout, so code using any of
    // these views must null-check them first, as showStatus does.
    contentView = itemView.findViewById(R.id.content_view);

    topTitle = (TextView) itemView.findViewById(R.id.top_title_tv);
    title = (TextView) itemView.findViewById(R.id.title_tv);
    appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
    score = (TextView) itemView.findViewById(R.id.score_tv);
    scoreIcon = (ImageView) itemView.findViewById(R.id.score_icon);
    line = itemView.findViewById(R.id.line);
    dlCount = (TextView) itemView.findViewById(R.id.dl_count_tv);
    dlCountIcon = (ImageView) itemView.findViewById(R.id.dl_count_icon);
    progress = (ProgressBar) itemView.findViewById(R.id.progress);
    downloadStatusView = (DownloadStatusView) itemView.findViewById(R.id.download_status_view);
    starAndDownload = itemView.findViewById(R.id.star_and_download);
    downloadProgress = (TextView) itemView.findViewById(R.id.download_progress_tv);

    viewPager = (ViewPager) itemView.findViewById(R.id.view_pager);
    bannerTitle = (TextView) itemView.findViewById(R.id.banner_title);
    bannerName = (TextView) itemView.findViewById(R.id.banner_name);
    bannerDesc = (TextView) itemView.findViewById(R.id.banner_desc);
    tagView = (TagView) itemView.findViewById(R.id.tag_view);
    summary = (TextView) itemView.findViewById(R.id.summary_tv);
    bgIcon = (ImageView) itemView.findViewById(R.id.bg_iv);

    divider = itemView.findViewById(R.id.divider);
    recyclerView = (AutoPollRecyclerView) itemView.findViewById(R.id.recyclerView);

    rankIcon = (ImageView) itemView.findViewById(R.id.rank_iv);
    likeTv = (TextView) itemView.findViewById(R.id.like_tv);

    changeLogView = itemView.findViewById(R.id.change_log_view);
    changeLogTv = (TextView) itemView.findViewById(R.id.change_log_tv);
    expandIcon = (ImageView) itemView.findViewById(R.id.expand_iv);
    updateTime = (TextView) itemView.findViewById(R.id.update_time_tv);
    appVersion = (TextView) itemView.findViewById(R.id.app_version_tv);
  }

  public void showStatus(AppItem app) {
    // Both views must exist for the toggle; rows lacking either skip it but still reach the status
    // widget below.
    if (downloadProgress != null && starAndDownload != null) {
      // Only a downloading app that is not yet fully downloaded shows the progress text; a
      // downloading app whose isDownloaded is already true falls to the else branch and gets its
      // rating/download row back.
      if (AppItem.APP_STATUS_DOWNLOADING == app.mAppStatus && !app.isDownloaded()) {
        downloadProgress.setVisibility(View.VISIBLE);
        starAndDownload.setVisibility(View.GONE);
        downloadProgress.setText(AppUtil.formatDownloadProgress(downloadProgress.getContext(), app));
      } else {
        downloadProgress.setVisibility(View.GONE);
        starAndDownload.setVisibility(View.VISIBLE);
      }
    }
    // Runs on every call, whether or not the progress views above exist.
    if (downloadStatusView != null) {
      downloadStatusView.setAppInfo(app);
      downloadStatusView.refresh();
    }
  }

  public void setAppData(AppItem app, HomeSection info) {
    // Only stores the references; nothing in this method updates any view.
    this.app = app;
    this.detail = info;
  }
}
