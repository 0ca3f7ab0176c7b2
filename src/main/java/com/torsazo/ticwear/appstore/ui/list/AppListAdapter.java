/*
 * Binds a mixed list of store rows to a RecyclerView. Each ListItem carries an integer type:
 * getItemViewType returns it, onCreateViewHolder turns it into a layout, and onBindViewHolder
 * fills the AppViewHolder through one branch per type. Most special types return early after
 * binding their own views. App-like rows fall through to a shared block that writes the name,
 * counts, summary, style colors, icon, changelog and download button. Holders of app rows are kept
 * by package name so updateAppStatus can refresh one row's download state without a rebind, and
 * banner pagers advance through one Handler that stopAutoScroll cancels.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.torsazo.android.wearable.Asset;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.DeveloperInfo;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.Tag;
import com.torsazo.ticwear.appstore.net.api.CategoryResponse;
import com.torsazo.ticwear.appstore.net.api.TopicV3Response;
import com.torsazo.ticwear.appstore.ui.watchface.BannerDetailFragment2;
import com.torsazo.ticwear.appstore.ui.watchface.WatchFaceTagListFragment;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CategoryStyles;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.appstore.utils.ScreenUtils;
import com.torsazo.ticwear.appstore.utils.SectionProvider;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.view.TagView;
import com.torsazo.ticwear.aw.appstore.R;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
    private Context context;
    /**
     * Backing list read by getItemCount, getItemViewType and onBindViewHolder. getItems returns
     * this same instance, so changes made through it reach the RecyclerView only after one of the
     * notify calls.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Passed to AppUtil.checkAndDownload when a row's download button starts a download or update.
     * It stays null under the one-argument constructor until setActionListener is called.
     */
    private AppUtil.DownloadCallback actionListener;
    /**
     * Receives row taps and type 32 download-button taps; while null, those taps do nothing.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Maps a package name to the holder last bound for it, filled only for the app row types
     * listed in onBindViewHolder. A later bind of the same package replaces the entry, and
     * setItems and clearItems empty the map.
     */
    private Map<String, AppViewHolder> holdersByPackageName;
    /**
     * Created lazily by the first banner bind and shared by every banner row; stopAutoScroll
     * cancels it and sets it back to null.
     */
    private Handler autoScrollHandler;

    /**
     * No download callback here, so downloads started from a row button receive a null listener
     * unless setActionListener is called first.
     */
    public AppListAdapter(Context context) {
        this.context = context;
        holdersByPackageName = new HashMap<>();
    }

    public AppListAdapter(Context context, AppUtil.DownloadCallback actionListener) {
        this.context = context;
        holdersByPackageName = new HashMap<>();
        this.actionListener = actionListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setActionListener(AppUtil.DownloadCallback actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen from the view type alone, and every layout is wrapped in the same
        // AppViewHolder. The bind code therefore null-checks views such as score, summary, divider
        // and title before touching them.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // type 20 and unknown types keep the default app layout
        int resId = R.layout.wear_item_app;
        // Types 3 and 32 have no branch in this chain either, so like type 20 they inflate
        // wear_item_app. Values 43 and 44 are listed at the end, so 42 to 44 get their own
        // layouts.
        if (1 == viewType) {
            resId = R.layout.wear_item_search_bar;
        } else if (2 == viewType) {
            resId = R.layout.wear_item_section_name;
        } else if (4 == viewType) {
            resId = R.layout.wear_item_show_more;
        } else if (5 == viewType) {
            resId = R.layout.wear_item_loading;
        } else if (6 == viewType) {
            resId = R.layout.wear_item_end;
        } else if (7 == viewType) {
            resId = R.layout.wear_item_search_result_title;
        } else if (8 == viewType) {
            resId = R.layout.wear_item_search_result_empty;
        } else if (9 == viewType) {
            resId = R.layout.wear_item_stop;
        } else if (10 == viewType) {
            resId = R.layout.wear_item_update_all;
        } else if (11 == viewType) {
            resId = R.layout.wear_item_static_header;
        } else if (12 == viewType) {
            resId = R.layout.wear_item_home_header;
        } else if (13 == viewType) {
            resId = R.layout.wear_item_developer;
        } else if (14 == viewType) {
            resId = R.layout.wear_item_banner;
        } else if (15 == viewType) {
            resId = R.layout.wear_item_banner_more;
        } else if (16 == viewType) {
            resId = R.layout.wear_item_banner_type;
        } else if (17 == viewType) {
            resId = R.layout.wear_item_banner_image;
        } else if (18 == viewType) {
            resId = R.layout.wear_item_tag;
        } else if (19 == viewType) {
            resId = R.layout.wear_item_default_header;
        } else if (21 == viewType) {
            resId = R.layout.wear_item_special_app;
        } else if (22 == viewType) {
            resId = R.layout.wear_item_hot_search;
        } else if (23 == viewType) {
            resId = R.layout.wear_item_banner_topic;
        } else if (24 == viewType) {
            resId = R.layout.wear_item_banner_pattern;
        } else if (25 == viewType) {
            resId = R.layout.wear_item_banner_gif;
        } else if (26 == viewType) {
            resId = R.layout.wear_item_banner_app;
        } else if (27 == viewType) {
            resId = R.layout.wear_item_header_round_corner;
        } else if (28 == viewType) {
            resId = R.layout.wear_item_show_more_round_corner;
        } else if (29 == viewType) {
            resId = R.layout.wear_item_watch_face_single_column;
        } else if (30 == viewType) {
            resId = R.layout.wear_item_watch_face_two_column;
        } else if (31 == viewType) {
            resId = R.layout.wear_item_watch_face_three_column;
        } else if (33 == viewType) {
            resId = R.layout.wear_item_filter_search;
        } else if (34 == viewType) {
            resId = R.layout.wear_item_watch_face_search;
        } else if (35 == viewType) {
            resId = R.layout.wear_item_filter_button;
        } else if (36 == viewType) {
            resId = R.layout.wear_item_filtration_primary;
        } else if (37 == viewType) {
            resId = R.layout.wear_item_filtration_secondary;
        } else if (38 == viewType) {
            resId = R.layout.wear_item_filter_tag;
        } else if (39 == viewType) {
            resId = R.layout.wear_item_filter_tag_color;
        } else if (40 == viewType) {
            resId = R.layout.wear_item_filter_result_single;
        } else if (41 == viewType) {
            resId = R.layout.wear_item_filter_result_recommend;
        } else if (viewType == 42) {
            resId = R.layout.wear_item_install_all;
        } else if (viewType == 43) {
            resId = R.layout.wear_item_app_update;
        } else if (viewType == 44) {
            resId = R.layout.wear_item_app_change_log;
        }
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is still
        // passed so the layout root's params resolve against it.
        View v = inflater.inflate(resId, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, final int position) {
        // Enabled state is reset on each bind because holders are recycled and the type 4 branch
        // may have disabled this one while its section was loading.
        holder.itemView.setEnabled(true);
        final ListItem item = items.get(position);
        final AppItem app = item.getAppEntity();
        // app can be null at this point, since the type 14 branch tests for it. Any type that
        // reaches the shared block below, which reads app.app without a check, must therefore
        // carry an entity.
        holder.setAppData(app, item.info);

        // set holder tag
        if (item.isType3() || item.isType20() ||
                item.isType21() || item.isType26() || item.isType29()
                || item.isType30() || item.isType31()
                || item.isType40() || item.isType41()) {
            // The tag and the map entry let updateAppStatus find this row by package name. If two
            // rows hold the same package, only the holder bound last stays in the map, so only
            // that one gets status refreshes.
            holder.itemView.setTag(app.getPackageName());
            holdersByPackageName.put(app.getPackageName(), holder);
        }
        // Set anew on every bind so a recycled holder reports its current item. The listener
        // captures the item, not the position, and the type 32 branch later replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // in retail mode, onclick is invalid
                if (AppStateManager.getInstance().isRetailMode()) {
                    return;
                }
                if (itemClickListener != null) {
                    itemClickListener.OnItemClick(AppListAdapter.this, holder, item);
                }
            }
        });

        // These types are static layouts. Nothing is bound beyond setAppData and the click
        // listener above, and the early return keeps them out of the shared block, which expects
        // an app.
        if (item.isType1() || item.isType5() || item.isType8() || item.isType9()
                || item.isType10() || item.isType15() || item.isType28() || item.isType33()
                || item.isType34() || item.isType35() || item.isType42()) {
            // nothing to bind
            return;
        } else if (item.isType38() || item.isType39()) {
            // Selection lives in the shared extraDetail.selectedIdSet, keyed by filtrationId.
            // After that set changes, a rebind switches the background between the selected and
            // normal drawables.
            if (item.extraDetail.selectedIdSet.contains(item.extraInfo.filtrationId)) {
                holder.bgIcon.setImageResource(R.drawable.filter_tag_bg_selected);
            } else {
                holder.bgIcon.setImageResource(R.drawable.filter_tag_bg_normal);
            }
            holder.title.setText(item.extraInfo.filtrationName);
            // For type 39 the feature color fills the icon's background. That background is cast
            // to GradientDrawable, so the color-tag layout must define it as one, and the color is
            // only applied when featureColor is non-empty.
            if (item.isType39() && !TextUtils.isEmpty(item.extraInfo.featureColor)) {
                ((GradientDrawable) holder.appIcon.getBackground()).setColor(AppUtil.parseColorSafe(item.extraInfo.featureColor));
            }
            return;
        } else if (item.isType36()) {
            holder.title.setText(item.label);
            return;
        } else if (item.isType37()) {
            holder.title.setText(item.extraInfo.filtrationName);
            // The secondary filter row shows a local icon resource. Its feature color tints
            // bgIcon's background, which is cast to GradientDrawable and so must be one in this
            // layout.
            holder.appIcon.setImageResource(item.extraInfo.filtrationIconResId);
            ((GradientDrawable) holder.bgIcon.getBackground()).setColor(AppUtil.parseColorSafe(item.extraInfo.featureColor));
            return;
        } else if (item.isType32()) {
            // A type 32 row is a WearItem whose image comes from an Asset, not a URL. Glide is
            // given a pass-through model loader and an asset decoder for fresh loads, plus a
            // file-to-stream decoder and a bitmap encoder so the decoded bitmap can be read from
            // and written to its disk cache.
            WearItem wearItem = (WearItem) item;
            // The signature from buildHistoryKey separates cache entries by path, node name and
            // asset digest. An asset with a new digest therefore gets a new decode instead of the
            // bitmap cached under the old key.
            Glide.with(context)
                    .using(new PassThroughModelLoader(), Asset.class)
                    .from(Asset.class)
                    .as(Bitmap.class)
                    .decoder(new AssetBitmapDecoder())
                    .cacheDecoder(new com.bumptech.glide.load.resource.file.FileToStreamDecoder<>(new StreamBitmapDecoder(context)))
                    .encoder(new com.bumptech.glide.load.resource.bitmap.BitmapEncoder())
                    .load(wearItem.asset)
                    .signature(new com.bumptech.glide.signature.StringSignature(buildHistoryKey(wearItem)))
                    .into(holder.appIcon);
            // The title shows the item's mimeType, not an app name.
            holder.title.setText(wearItem.mimeType);

            // Both listeners replace the generic ones. The status view reports through
            // onWearItemClick, while tapping the row itself only shows a no-detail toast, so
            // itemClickListener is never reached by a row tap for this type.
            holder.downloadStatusView.setOnClickListener(v -> onWearItemClick(holder, wearItem, v));
            holder.itemView.setOnClickListener(v -> showNoDetailToast(v));
            // The row returns here, so the name, icon URL, style colors and download-button logic
            // of the shared block never apply to type 32 rows.
            holder.showStatus(item.app);
            return;
        } else if (item.isType6()) {
            // Only the title color is bound for this type. When both contentType and category are
            // set, the category color wins because it is applied second.
            if (item.contentType != null) {
                holder.title.setTextColor(AppUtil.parseColorSafe(item.contentType.titleColor));
            }
            if (item.category != null) {
                holder.title.setTextColor(AppUtil.parseColorSafe(item.category.titleColor));
            }
            return;
        } else if (item.isType2() || item.isType7() || item.isType11() ||
                item.isType12() || item.isType19() || item.isType22() || item.isType27()) {

            // For type 12 the divider is made visible when the item is selected. Type 27 below
            // shows or hides it according to selected. Both steps check that the layout has a
            // divider.
            if (holder.divider != null && item.isType12() && item.selected) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            if (item.isType27() && holder.divider != null) {
                holder.divider.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            }
            String title;
            // An empty label falls back to the section title from info, so item.info must be
            // non-null whenever the label is empty.
            if (TextUtils.isEmpty(item.label)) {
                title = item.info.getTitle();
            } else {
                title = item.label;
            }
            if (item.isType12()) {
                // Type 12 places the title into the header_title format string as its format
                // argument.
                title = String.format(context.getString(R.string.header_title), title);
            }
            holder.title.setText(title);
            if (item.isType27()) {
                // The section type picks a category style. When there is no style, the title color
                // and the icon are left as they were.
                CategoryStyles.CategoryStyle style = CategoryStyles.getStyle(item.info.sectionType);
                if (style != null) {
                    holder.title.setTextColor(AppUtil.parseColorSafe(style.color));
                    holder.appIcon.setImageResource(style.resId);
                }
            }
            if (item.isType22()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                int displayWidth = ScreenUtils.getScreenWidth(context);

                // Hot search entries alternate their left margin by position parity, and positions
                // are never negative, so the two branches cover every row. Example: on a 400 px
                // wide screen an odd position gets (int)(0.105*400) = 42 px and an even one gets
                // (int)(0.026*400) = 10 px.
                int res = position % 2;
                if (res == 1) {
                    params.setMargins((int) (0.105f * displayWidth), 0, 0, 0);
                } else if (res == 0) {
                    params.setMargins((int) (0.026f * displayWidth), 0, 0, 0);
                }
            }
            return;
        } else if (item.isType4()) {
            // While its section is in STATE_LOADING the show-more row shows its spinner and is
            // disabled. A disabled view does not run the click listener set above, so taps during
            // loading are dropped.
            boolean visible = HomeSection.STATE_LOADING == item.info.state;
            holder.progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.itemView.setEnabled(!visible);
            return;
        } else if (item.isType13() && item.info != null) {
            DeveloperInfo developerInfo = (DeveloperInfo) item.info;
            holder.title.setText(developerInfo.developerName);
            if (TextUtils.isEmpty(developerInfo.developerImage)) {
                holder.appIcon.setVisibility(View.GONE);
            } else {
                holder.appIcon.setVisibility(View.VISIBLE);
                // The developer image is requested as a square by passing developer_head_width as
                // both width and height to ImageUrlHelper. With no image URL, the icon view is
                // hidden instead.
                int width = context.getResources().getDimensionPixelSize(R.dimen.developer_head_width);
                String logoUrlEnable = ImageUrlHelper.buildUrl(developerInfo.developerImage, width, width);
                Glide.with(holder.itemView.getContext())
                        .load(logoUrlEnable)
                        .into(holder.appIcon);
            }
            return;
        } else if (item.isType23() || item.isType24() || item.isType25()) {
            // Types 23 to 25 share the rounded homepage image. Type 23 uses the small banner
            // placeholder; types 24 and 25 use the big one.
            if (!TextUtils.isEmpty(app.app.homepageImage)) {
                Glide.with(holder.itemView.getContext())
                        .load(app.app.homepageImage)
                        .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context,
                                context.getResources().getDimensionPixelSize(R.dimen.wear_banner_corner_radius),
                                0, RoundedCornersTransformation.CornerType.ALL)})
                        .placeholder(item.isType23() ? R.drawable.ic_banner_small : R.drawable.ic_banner_big)
                        .into(holder.appIcon);
            }
            // Only types 24 and 25 show text. The title and subtitle take their colors from the
            // app's own titleColor and subtitleColor.
            if (item.isType24() || item.isType25()) {
                holder.title.setText(app.app.getTitle());
                holder.summary.setText(app.app.subtitle);

                holder.title.setTextColor(AppUtil.parseColorSafe(app.app.titleColor));
                holder.summary.setTextColor(AppUtil.parseColorSafe(app.app.subtitleColor));
            }
            if (item.isType25()) {
                // A fresh GifBannerAdapter is built on each bind from the app's logo URL list. Its
                // item count drives both the centering decoration and the decision to start
                // polling.
                GifBannerAdapter gifBannerAdapter = new GifBannerAdapter(context);
                gifBannerAdapter.setUrls(app.app.logoUrlList);
                LinearLayoutManager linearLayoutManager =
                        new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.recyclerView.setLayoutManager(linearLayoutManager);
                final int count = gifBannerAdapter.getItemCount();
                final int width = ScreenUtils.getScreenWidth(AppStoreApplication.getInstance());
                // Margin and item width are fractions of the screen width. They are read with base
                // 1, so getFraction returns the fraction value itself, which is then scaled by the
                // width.
                final int margin = (int) (width * context.getResources().getFraction(R.fraction.wear_gif_banner_item_margin, 1, 1));
                final int itemWidth = (int) (width * context.getResources().getFraction((R.fraction.wear_gif_banner_item_width), 1, 1));
                // A recycled holder still has the decoration of its earlier bind.
                while (holder.recyclerView.getItemDecorationCount() > 0) {
                    holder.recyclerView.removeItemDecorationAt(0);
                }
                holder.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        // When all items fit, the spare width becomes outer padding. Example:
                        // width 400, margin 10, itemWidth 100, count 2 gives itemSum 240 and
                        // offset 80, so the first item gets left 80 and the last gets right 80.
                        // With count 1, itemSum is 120 and both sides get 140.
                        int itemSum = (margin * 2 + itemWidth) * count;
                        if (itemSum < width) {
                            int index = parent.getChildAdapterPosition(view);
                            int offset = (width - itemSum) / 2;
                            if (count == 1) {
                                outRect.right = offset;
                                outRect.left = offset;
                            } else {
                                if (index == 0) {
                                    outRect.left = offset;
                                } else if (index == count - 1) {
                                    outRect.right = offset;
                                }
                            }
                        }
                    }
                });
                holder.recyclerView.setAdapter(gifBannerAdapter);
                holder.recyclerView.setFocusable(false);

                // Polling starts only when the items overflow the screen. If itemSum equals the
                // width exactly, neither centering nor polling happens.
                int itemSum = (margin * 2 + itemWidth) * count;
                if (itemSum > width) {
                    holder.recyclerView.startPolling();
                }
            }
            return;
        } else if (item.isType14()) {
            // One app entity makes a one-page banner. Otherwise the section's app list is used,
            // and res stays null if both the entity and info are null.
            List<AppItem> res = null;
            if (app != null) {
                res = new ArrayList<>();
                res.add(app);
            } else if (item.info != null) {
                res = item.info.getAppItems();
            }
            final ImagePagerAdapter imPagerAdapter = new ImagePagerAdapter(res, context);
            holder.viewPager.setAdapter(imPagerAdapter);
            // Every bind of a banner row queues another delayed message on the shared handler. See
            // startBannerAutoScroll for which pager those messages move.
            startBannerAutoScroll(holder.viewPager, imPagerAdapter);
            // A banner tap opens the detail screen for the tapped app's id. context is cast to
            // MainActivity here, so the adapter must be created with one, and retail mode ignores
            // the tap as it does other clicks.
            imPagerAdapter.setOnItemClickListener(new ImagePagerAdapter.ItemClickListener() {
                @Override
                public void onItemClick(AppInfo2 app) {
                    if (AppStateManager.getInstance().isRetailMode()) {
                        return;
                    }
                    ((MainActivity) context).showFragment(BannerDetailFragment2.newInstance(app.id));
                }
            });
            return;
        } else if (item.isType17()) {
            // Image-only banner: logoUrl is loaded with the default banner placeholder, but only
            // when it is non-empty.
            if (!TextUtils.isEmpty(item.info.logoUrl)) {
                Glide.with(holder.itemView.getContext())
                        .load(item.info.logoUrl)
                        .placeholder(R.drawable.ic_banner_default)
                        .into(holder.appIcon);
            }
            return;
        } else if (item.isType16()) {
            // The image load and transition name are skipped unless the context is a live
            // Activity, since Glide refuses loads for a destroyed activity. The text fields below
            // are bound either way.
            String logoUrl = ImageUrlHelper.getMediumUrl(app.app.bannerHistoryImage);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    Glide.with(holder.itemView.getContext())
                            .load(logoUrl)
                            .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context,
                                    context.getResources().getDimensionPixelSize(R.dimen.banner_history_item_corner_radius),
                                    0, RoundedCornersTransformation.CornerType.ALL)})
                            .into(holder.appIcon);
                    // add transition
                    final String transitionIconName = String.valueOf(position) + "_image";
                    // The transition name comes from the adapter position, so position 3 gives
                    // "3_image". A shared-element transition can then find the icon by the same
                    // position string.
                    ViewCompat.setTransitionName(holder.appIcon, transitionIconName);
                }
            }
            holder.bannerDesc.setText(app.app.description);
            holder.bannerDesc.setTextColor(context.getResources().getColor(R.color.banner_desc_color));
            holder.bannerTitle.setText(app.app.getTitle());
            holder.bannerName.setText(app.app.subtitle);
            holder.bannerTitle.setTextColor(AppUtil.parseColorSafe(app.app.titleColor));
            holder.bannerName.setTextColor(AppUtil.parseColorSafe(app.app.subtitleColor));
            return;
        } else if (item.isType18()) {
            // Operation tags come first, then recommended tags, each copied into a Tag with its
            // id, name and type. A null categoryResponse or null data binds nothing.
            CategoryResponse res = item.categoryResponse;
            if (res == null || res.data == null) {
                return;
            }
            ArrayList<Tag> tagArrayList = new ArrayList<>();
            if (res.data.opTags != null) {
                for (CategoryResponse.CategoryData.OpTag opTag : res.data.opTags) {
                    Tag tag = new Tag();
                    tag.id = opTag.topicId;
                    tag.name = opTag.tagName;
                    // set tag type
                    tag.type = opTag.type;
                    tagArrayList.add(tag);
                }
            }
            if (res.data.recTags != null) {
                for (CategoryResponse.CategoryData.RecTag recTag : res.data.recTags) {
                    Tag tag = new Tag();
                    tag.id = recTag.tagId;
                    tag.name = recTag.tag;
                    // set tag type
                    tag.type = recTag.type;
                    tagArrayList.add(tag);
                }
            }
            holder.tagView.setTags(tagArrayList);
            holder.tagView.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(Tag tag, int position) {
                    // Tag type 1 opens a banner detail by id. Type 2 opens a watch face list for
                    // the tag's URL, titled with the tag name. Any other type does nothing.
                    if (tag.type == 1) {
                        ((MainActivity) context).showFragment(BannerDetailFragment2.newInstance(tag.id));
                    } else if (tag.type == 2) {
                        ((MainActivity) context).showFragment(
                                WatchFaceTagListFragment.newInstance(AppUtil.getAppTagsUrl(context, tag.id), tag.name));
                    }
                }
            });
            return;
        } else if (item.isType40()) {
            // Type 40 has no return, so after its background is shaped it also runs through the
            // shared block below. The first row hides its divider and rounds its top corners. The
            // last row rounds its bottom corners. Middle rows get no new background here. A
            // single-row list only takes the first branch.
            holder.divider.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
                GradientDrawable background = new GradientDrawable();
                background.setColor(context.getResources().getColor(R.color.filter_result_single_bg));
                float corner = context.getResources().getDimensionPixelSize(R.dimen.filter_item_radius);
                background.setCornerRadii(buildCornerRadii(corner, corner, 0, 0));
                holder.itemView.setBackground(background);
            } else if (position == items.size() - 1) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(context.getResources().getColor(R.color.filter_result_single_bg));
                float corner = context.getResources().getDimensionPixelSize(R.dimen.filter_item_radius);
                background.setCornerRadii(buildCornerRadii(0, 0, corner, corner));
                holder.itemView.setBackground(background);
            }
        } else if (item.isType41()) {
            // Type 41 also continues into the shared block. Positions 1 to 4 each round one
            // corner: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right. Other positions get
            // square corners and unchanged margins. Example with width 400: position 1 gets
            // margins left 49, top 42, bottom 17; position 3 gets left 49, top 17, bottom 49.
            GradientDrawable background = new GradientDrawable();
            background.setColor(context.getResources().getColor(R.color.filter_result_recommend_bg));
            int corner = context.getResources().getDimensionPixelSize(R.dimen.filter_item_radius);
            int width = ScreenUtils.getScreenWidth(context);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contentView.getLayoutParams();
            if (position == 1) {
                background.setCornerRadii(buildCornerRadii(corner, 0, 0, 0));

                params.setMargins((int) (0.123f * width), (int) (0.105f * width), 0, (int) (0.044f * width));
            } else if (position == 2) {
                background.setCornerRadii(buildCornerRadii(0, corner, 0, 0));

                params.setMargins((int) (0.044f * width), (int) (0.105f * width), 0, (int) (0.044f * width));
            } else if (position == 3) {
                background.setCornerRadii(buildCornerRadii(0, 0, 0, corner));

                params.setMargins((int) (0.123f * width), (int) (0.044f * width), 0, (int) (0.123f * width));
            } else if (position == 4) {
                background.setCornerRadii(buildCornerRadii(0, 0, corner, 0));

                params.setMargins((int) (0.044f * width), (int) (0.044f * width), 0, (int) (0.123f * width));
            }

            holder.itemView.setBackground(background);
        }

        // The background image of an app banner is loaded with rounded corners, but only when the
        // URL is non-empty and the layout has bgIcon.
        if (item.isType26()) {
            if (!TextUtils.isEmpty(item.app.app.appBackgroundImage) && holder.bgIcon != null) {
                Glide.with(holder.itemView.getContext())
                        .load(item.app.app.appBackgroundImage)
                        .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context,
                                context.getResources().getDimensionPixelSize(R.dimen.wear_banner_corner_radius),
                                0, RoundedCornersTransformation.CornerType.ALL)})
                        .into(holder.bgIcon);
            }
        }

        // topTitle is shown only for type 43 rows that have a label. It is hidden in every other
        // case so a recycled holder does not keep an old label.
        if (holder.topTitle != null) {
            if (item.isType43() && !TextUtils.isEmpty(item.label)) {
                holder.topTitle.setVisibility(View.VISIBLE);
                holder.topTitle.setText(item.label);
            } else {
                holder.topTitle.setVisibility(View.GONE);
            }
        }

        if (holder.title != null) {
            // Type 26 rows show the first entry of appListItems when that list is non-empty, and
            // the icon below uses the same entry. Every other case shows app.app.name.
            if (item.isType26() && !CollectionUtil.isEmpty(app.app.appListItems)) {
                holder.title.setText(app.app.appListItems.get(0).name);
            } else {
                holder.title.setText(app.app.name);
            }
        }

        if (holder.score != null) {
            holder.score.setText(AppUtil.formatOneDecimal(app.app.score));
        }
        if (holder.likeTv != null) {
            holder.likeTv.setText(AppUtil.formatDownloadCount(app.app.collectedNum));
        }
        if (holder.dlCount != null) {
            holder.dlCount.setText(AppUtil.formatDownloadCount(app.app.downloadCount));
        }
        if (holder.summary != null) {
            // subtitleContent is preferred, and summary is used when it is empty.
            String factSummary = app.app.subtitleContent;
            if (TextUtils.isEmpty(factSummary)) {
                factSummary = app.app.summary;
            }
            holder.summary.setText(factSummary);
            holder.summary.requestFocus();
        }

        // show rank icon
        if (holder.rankIcon != null) {
            holder.rankIcon.setVisibility(View.GONE);
            // Rank badges 1 to 3 go to positions 1, 2 and 3 of weekly_hot or download_ranking
            // sections. Position 0 and positions from 4 up show no badge, and the badge is hidden
            // first so recycled holders lose it.
            if (position > 0 && position < 4 && item.info != null &&
                    ("weekly_hot".equals(item.info.sectionType) || "download_ranking".equals(item.info.sectionType))) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                int resId = position == 1 ? R.drawable.icon_rank_1 : (position == 2 ? R.drawable.icon_rank_2 : R.drawable.icon_rank_3);
                holder.rankIcon.setImageResource(resId);
            }
        }

        // A content style recolors the row. The background (except for type 21) uses
        // backgroundColor. Title, score, count, progress, divider line, icon tints and download
        // button use descriptionColor. The summary uses subtitleColor only when one is given.
        if (item.contentType != null) {
            AppInfo2.AppStyle style = item.contentType;
            if (!item.isType21()) {
                holder.itemView.setBackgroundColor(AppUtil.parseColorSafe(style.backgroundColor));
            }
            if (holder.title != null) {
                holder.title.setTextColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            if (holder.score != null) {
                holder.score.setTextColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            if (holder.dlCount != null) {
                holder.dlCount.setTextColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            if (holder.summary != null && !TextUtils.isEmpty(style.subtitleColor)) {
                holder.summary.setTextColor(AppUtil.parseColorSafe(style.subtitleColor));
            }
            if (holder.downloadProgress != null) {
                holder.downloadProgress.setTextColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            if (holder.line != null) {
                holder.line.setBackgroundColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            // One ColorStateList built from descriptionColor tints both the score icon and the
            // download-count icon.
            ColorStateList imageStateList = ColorStateList.valueOf(AppUtil.parseColorSafe(style.descriptionColor));
            if (holder.scoreIcon != null) {
                holder.scoreIcon.setBackgroundTintList(imageStateList);
            }
            if (holder.dlCountIcon != null) {
                holder.dlCountIcon.setBackgroundTintList(imageStateList);
            }
            if (holder.downloadStatusView != null) {
                // The download button gets a transparent fill, and its status colors pair the row
                // background with the description color so the button matches the row.
                holder.downloadStatusView.setDownloadBgColor(Color.TRANSPARENT);
                holder.downloadStatusView.setDownloadColor(AppUtil.parseColorSafe(style.descriptionColor));
                holder.downloadStatusView.setStatusColors(AppUtil.parseColorSafe(style.backgroundColor), AppUtil.parseColorSafe(style.descriptionColor));
                holder.downloadStatusView.setBgStrokeColor(AppUtil.parseColorSafe(style.descriptionColor));
            }
            if (holder.bgIcon != null) {
                if (!TextUtils.isEmpty(style.backgroundImg)) {
                    Glide.with(holder.itemView.getContext())
                            .load(style.backgroundImg)
                            .into(holder.bgIcon);
                }
            }
        }

        // Same recoloring, taken from a topic category. When contentType and category are both
        // set, this block runs second, so its colors win, while the background image loaded from
        // contentType stays.
        if (item.category != null) {
            TopicV3Response.TopicData style = item.category;
            if (!item.isType21()) {
                holder.itemView.setBackgroundColor(AppUtil.parseColorSafe(style.backgroundColor));
            }
            if (holder.title != null) {
                holder.title.setTextColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
            if (holder.score != null) {
                holder.score.setTextColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
            if (holder.dlCount != null) {
                holder.dlCount.setTextColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
            if (holder.summary != null && !TextUtils.isEmpty(style.subtitleColor)) {
                holder.summary.setTextColor(AppUtil.parseColorSafe(style.subtitleColor));
            }
            if (holder.downloadProgress != null) {
                holder.downloadProgress.setTextColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
            if (holder.line != null) {
                holder.line.setBackgroundColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
            ColorStateList imageStateList = ColorStateList.valueOf(AppUtil.parseColorSafe(style.descriptionTextColor));
            if (holder.scoreIcon != null) {
                holder.scoreIcon.setBackgroundTintList(imageStateList);
            }
            if (holder.dlCountIcon != null) {
                holder.dlCountIcon.setBackgroundTintList(imageStateList);
            }
            if (holder.downloadStatusView != null) {
                holder.downloadStatusView.setDownloadBgColor(Color.TRANSPARENT);
                holder.downloadStatusView.setDownloadColor(AppUtil.parseColorSafe(style.descriptionTextColor));
                holder.downloadStatusView.setStatusColors(AppUtil.parseColorSafe(style.backgroundColor), AppUtil.parseColorSafe(style.descriptionTextColor));
                holder.downloadStatusView.setBgStrokeColor(AppUtil.parseColorSafe(style.descriptionTextColor));
            }
        }

        // The download state is shown before the icon loads. updateAppStatus later calls
        // showStatus again on the mapped holder when the state changes.
        holder.showStatus(app);
        if (holder.appIcon != null) {
            // The URL size variant is chosen by type first: type 26 uses the first list app's
            // banner icon, types 29 and 30 the medium URL, type 31 the three-column URL. Otherwise
            // watch faces get the watch face icon URL and everything else the standard icon URL.
            String logoUrlEnable = "";
            if (item.isType26() && !CollectionUtil.isEmpty(item.app.app.appListItems)) {
                logoUrlEnable = ImageUrlHelper.getBannerIconUrl(item.app.app.appListItems.get(0).logoUrl);
            } else if (item.isType29() || item.isType30()) {
                logoUrlEnable = ImageUrlHelper.getMediumUrl(app.app.logoUrl);
            } else if (item.isType31()) {
                logoUrlEnable = ImageUrlHelper.getThreeColumnIconUrl(app.app.logoUrl);
            } else if (AppUtil.isWatchfaceCategory(app.app)) {
                logoUrlEnable = ImageUrlHelper.getWatchFaceIconUrl(app.app.logoUrl);
            } else {
                logoUrlEnable = ImageUrlHelper.getIconUrl(app.app.logoUrl);
            }
            // The live-Activity check guards both the Glide load and the retail icon. With a
            // context that is not an Activity, no icon and no transition name are set at all.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    // In retail mode, a local icon resource chosen by logoUrl is
                    // shown and nothing is loaded. Clicks in this adapter are also ignored in
                    // retail mode.
                    if (AppStateManager.getInstance().isRetailMode()) {
                        holder.appIcon.setImageResource(SectionProvider.getIconResId(app.app.logoUrl));
                    } else if (item.isSectionType()) {
                        Glide.with(holder.itemView.getContext())
                                .load(logoUrlEnable)
                                .placeholder(R.drawable.tic_face_default)
                                .into(holder.appIcon);
                    } else {
                        Glide.with(holder.itemView.getContext())
                                .load(logoUrlEnable)
                                .into(holder.appIcon);
                    }
                    // add transition
                    final String transitionIconName = String.valueOf(position) + "_image";
                    ViewCompat.setTransitionName(holder.appIcon, transitionIconName);
                }
            }
        }
        // The version text is formatted into app_version_prefix. Type 44 reads it from
        // versionInfo, which must be non-null for that type.
        if (holder.appVersion != null) {
            String version;
            // Type 44 takes version, date and changelog from versionInfo, not from app.
            if (item.isType44()) {
                version = item.versionInfo.wearVersionName;
            } else {
                version = app.app.wearVersionName;
            }
            holder.appVersion.setText(context.getString(R.string.app_version_prefix, version));
        }
        if (holder.updateTime != null) {
            // Type 44 formats a date from versionInfo.updateTime. Other rows use a
            // context-dependent update-time format of the app's own updateTime.
            if (item.isType44()) {
                holder.updateTime.setText(AppUtil.formatDate(item.versionInfo.updateTime));
            } else {
                holder.updateTime.setText(AppUtil.formatUpdateTime(context, app.app.updateTime));
            }
        }

        // Rows that are not type 44 and have an empty changelog skip this block; they still reach
        // the download button listener below.
        if (holder.changeLogView != null && (item.isType44() || !TextUtils.isEmpty(app.app.changelog))) {
            holder.changeLogView.setVisibility(View.VISIBLE);
            String changeLog;
            if (item.isType44()) {
                changeLog = item.versionInfo.changeLog;
            } else {
                changeLog = app.app.changelog;
            }
            if (!TextUtils.isEmpty(changeLog)) {
                // The changelog is HTML and is rendered with Html.fromHtml.
                holder.changeLogTv.setText(Html.fromHtml(changeLog));
            }
            // The expanded state is stored on the item, so it survives rebinding and scrolling. A
            // collapsed row shows two lines with the arrow at -90 degrees; an expanded row shows
            // all lines with the arrow at 0.
            holder.changeLogTv.setMaxLines(item.expanded ? Integer.MAX_VALUE : 2);
            holder.expandIcon.setRotation(!item.expanded ? -90 : 0);
            holder.changeLogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips item.expanded and updates the line limit. The arrow is first
                    // snapped to the opposite of its target and then animated for 300 ms to -90
                    // when collapsed or 0 when expanded, so every toggle shows a full 90 degree
                    // turn.
                    item.expanded = !item.expanded;
                    holder.changeLogTv.setMaxLines(item.expanded ? Integer.MAX_VALUE : 2);
                    holder.expandIcon.setRotation(item.expanded ? -90 : 0);
                    holder.expandIcon.animate().rotation(!item.expanded ? -90 : 0).setDuration(300).start();
                }
            });
        }

        if (holder.downloadStatusView != null) {
            holder.downloadStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppStateManager.getInstance().isRetailMode()) {
                        return;
                    }
                    // The status is read from getAppEntity when the tap happens, not at bind time,
                    // so a status that changed after binding decides the action.
                    AppItem current = item.getAppEntity();
                    // A status of not installed or update available starts checkAndDownload with
                    // the adapter's callback. An installed watch face is applied when the device
                    // allows it, followed by a toast. Other statuses do nothing.
                    if (AppItem.APP_STATUS_NON == current.mAppStatus || AppItem.APP_STATUS_UPDATE == current.mAppStatus) {
                        AppUtil.checkAndDownload(context, current, actionListener);
                    } else if (AppItem.APP_STATUS_INSTALLED == current.mAppStatus) {
                        // an installed watch face is applied directly
                        if (AppUtil.isWatchfaceCategory(current.app) && AppUtil.canSetWatchFace(context)) {
                            ApkUtil.setWatchFaceFromPackage(context, current.getPackageName());
                            ToastUtils.showToast(context.getResources().getString(R.string.watchface_applied));
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards a type 32 download-button tap to the same itemClickListener, passing the WearItem
     * as the item.
     */
    private void onWearItemClick(AppViewHolder holder, WearItem item, View v) {
        if (itemClickListener != null) {
            itemClickListener.OnItemClick(AppListAdapter.this, holder, item);
        }
    }

    private static void showNoDetailToast(View v) {
        ToastUtils.showShortToast(R.string.internal_watchface_no_detail);
    }

    /**
     * Expands four corner radii into the eight-value x/y array that
     * GradientDrawable.setCornerRadii expects, clockwise from top-left. Example: (8, 8, 0, 0)
     * gives {8,8,8,8,0,0,0,0}, which rounds only the top edge.
     */
    private float[] buildCornerRadii(float leftTop, float rightTop, float rightBottom, float leftBottom) {
        return new float[]{leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom};
    }

    /**
     * Example: path "/a" and nodeName "n1" give "/a/n1". The digest is appended with no separator,
     * so the same path and node with a different asset produce a different cache signature.
     */
    private static String buildHistoryKey(WearItem item) {
        // path + "/" + nodeName, followed by asset.getDigest() when an asset is present. A null
        // path or nodeName appears as "null" in the key.
        String res = item.path + "/" + item.nodeName;
        if (item.asset != null) {
            res += item.asset.getDigest();
        }
        return res;
    }

    /**
     * The main-thread handler is created only once and keeps the viewPager and pagerAdapter from
     * that first call; later calls only queue another message for it. Each message moves to the
     * next page and wraps after the last one: with 3 pages and current page 2, nextPos 3 becomes
     * 0. It then clears the queue and schedules the next step in 3 s.
     */
    private void startBannerAutoScroll(final ViewPager viewPager, final ImagePagerAdapter pagerAdapter) {
        if (autoScrollHandler == null) {
            autoScrollHandler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (viewPager != null && pagerAdapter != null) {
                        int nextPos = viewPager.getCurrentItem() + 1;
                        if (nextPos >= pagerAdapter.getCount()) {
                            nextPos = 0;
                        }
                        viewPager.setCurrentItem(nextPos);
                        removeCallbacksAndMessages(null);
                        sendEmptyMessageDelayed(0, 3000);
                    }
                }
            };
        }
        // Each call adds a message, so several binds before the first tick give several steps 3 s
        // later. After any tick, only one step remains pending.
        autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's raw type is the view type, and these are the numbers that onCreateViewHolder
        // maps to layouts.
        return items.get(position).type;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * A list that CollectionUtil.isEmpty reports as empty is ignored, so setItems cannot clear the
     * adapter; clearItems does that. Both reset the holder map because its holders belong to the
     * old rows.
     */
    public void setItems(List<ListItem> newItems) {
        if (CollectionUtil.isEmpty(newItems)) {
            return;
        }
        items.clear();
        holdersByPackageName.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        holdersByPackageName.clear();
        notifyDataSetChanged();
    }

    /**
     * A null item is ignored. Every add triggers a full notifyDataSetChanged rather than an insert
     * notification.
     */
    public void addItem(ListItem item) {
        if (item != null) {
            // holdersByPackageName is not touched here or in removeItem.
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored, and a removal rebinds the whole list through
        // notifyDataSetChanged.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void stopAutoScroll() {
        // Cancels pending page steps and drops the handler. The next banner bind then creates a
        // new handler tied to its own pager and adapter.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler = null;
        }
    }


    public interface OnItemClickListener {
        /**
         * Called for row taps and for type 32 download-button taps; the item is the ListItem or
         * WearItem that was bound.
         */
        public void OnItemClick(AppListAdapter adapter, AppViewHolder holder, ListItem item);
    }

    public void updateAppStatus(AppItem app) {
        // Refreshes one row without a rebind. The holder must still be attached to a position and
        // must still hold this exact AppItem instance, compared by reference. A holder recycled
        // for another object under the same package is therefore skipped.
        AppViewHolder appViewHolder = holdersByPackageName.get(app.getPackageName());
        if (appViewHolder != null) {
            if (appViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (app == appViewHolder.app) {
                appViewHolder.showStatus(app);
            }
        }
    }

}
