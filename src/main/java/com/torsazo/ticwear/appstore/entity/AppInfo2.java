package com.torsazo.ticwear.appstore.entity;

import android.text.TextUtils;

import com.a.a.a.b_2;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;

import java.util.List;

/**
 * Defaults matter here. mergeFrom treats "", 0, -1, null and empty lists as "not set". Changing a
 * default changes what gets merged.
 */
public class AppInfo2 extends ContentItem implements JsonBean {
    /** 应用样式. */
    @b_2(b = "style")
    public AppStyle itemStyle;

    @b_2(b = "need_aw")
    public int needAw = 0;

    public AppInfo2() {
        super();
    }

    /** 安装包版本号. */
    @b_2(b = "version_code")
    public int versionCode = 0;

    /** 安装包版本号名称. */
    public String version = "";

    /** 安装包大小. */
    @b_2(b = "file_size")
    public long fileSize = 0;

    /** 安装包包名. */
    @b_2(b = "apk_package_name")
    public String apkPackageName = "";

    @b_2(b = "apk_md5")
    public String apkMd5;

    @b_2(b = "wear_apk_md5")
    public String wearApkMd5;

    @b_2(b = "wear_version_code")
    public int wearVersionCode = 0;

    @b_2(b = "wear_version_name")
    public String wearVersionName = "";

    @b_2(b = "wear_file_size")
    public long wearFileSize = 0;

    @b_2(b = "wear_apk_sign")
    public List<String> wearApkSign;

    @b_2(b = "apk_sign")
    public List<String> apkSign;

    public String price;

    /** 安装包下载次数. */
    @b_2(b = "download_count")
    public int downloadCount = 0;

    /** 应用Logo. */
    @b_2(b = "logo_url")
    public String logoUrl = "";

    /** Logo串 */
    @b_2(b = "logo_url_list")
    public List<String> logoUrlList;

    /** 应用简述. */
    public String description;

    /** 应用简介. */
    public String summary;

    public float score = 0;

    /** 推荐应用列表. */
    @b_2(b = "recommend_list")
    public List<AppInfo2> recommendList;

    @b_2(b = "snapshot_pic")
    public List<PicInfo> snapshotPic;

    /* 快照。 */
    @b_2(b = "thumbnail_url")
    public String thumnailUrl;

    /** 文字简介. */
    @b_2(b = "text_summary")
    public String textSummary;

    @b_2(b = "update_time")
    public long updateTime;

    @b_2(b = "create_date")
    public long createDate = 0;

    @b_2(b = "developer_name")
    public String developerName = "";

    /**
     * -1 marks "unknown", distinct from a real id of 0.
     */
    @b_2(b = "developer_id")
    public int developerId = -1;

    @b_2(b = "developer_email")
    public String developerEmail = "";

    public List<String> tags;

    @b_2(b = "app_background_image")
    public String appBackgroundImage;

    /** 滚动Banner logo */
    @b_2(b = "banner_history_image")
    public String bannerHistoryImage;

    @b_2(b = "homepage_image")
    public String homepageImage;

    public String subtitle;

    @b_2(b = "banner_style")
    public String bannerStyle;

    public String type;

    @b_2(b = "support_hardware")
    public String supportHardware;

    @b_2(b = "hardware_tips")
    public String hardwareTips = "";

    @b_2(b = "app_from")
    public String appFrom = "";

    public String platform;

    @b_2(b = "is_collected")
    public boolean isCollected;

    @b_2(b = "num_collected")
    public int collectedNum;

    @b_2(b = "wear_standalone")
    public int wearStandalone = 0;

    @b_2(b = "comments_count")
    public int commentsCount = 0;

    /**
     * -1 marks "not set"; mergeFrom fills it only while it still equals -1.
     */
    @b_2(b = "category_id")
    public int categoryId = -1;

    public String changelog = "";

    public int id = 0;

    public String name = "";

    @b_2(b = "image_home")
    public String imageHomeUrl;
    @b_2(b = "image_detail")
    public String imageDetailUrl;

    @b_2(b = "banner_id")
    public int bannerId;

    @b_2(b = "rank_score")
    public float rankScore;

    @b_2(b = "app_list_items")
    public List<AppInfo2> appListItems;

    /** 是否是"广告" */
    @b_2(b = "banner_app")
    public boolean bannerApp = false;

    /** 支付状态 */
    @b_2(b = "app_pay_status")
    public String appPayStatus;

    /** 副标题前缀 */
    @b_2(b = "subtitle_content")
    public String subtitleContent;

    /** 副标题颜色 */
    @b_2(b = "subtitle_color")
    public String subtitleColor;

    @b_2(b = "title_color")
    public String titleColor;

    @b_2(b = "cate_list")
    public List<AppColumn> cateList;

    //AppInfo sort by order
    public int order;

    public static class AppStyle implements JsonBean {

        @b_2(b = "background_img")
        public String backgroundImg;

        @b_2(b = "subtitle_color")
        public String subtitleColor;

        @b_2(b = "title_color")
        public String titleColor;

        @b_2(b = "download_color")
        public String downloadColor;

        @b_2(b = "description_color")
        public String descriptionColor;

        @b_2(b = "background")
        public String backgroundColor;

        public AppStyle() {
        }
    }

    /**
     * Fills only fields that are still unset here; values already present are kept. For example,
     * score 0 here and 4.5 in other gives 4.5, while 3.0 here stays 3.0. A real zero score or
     * count is indistinguishable from unset and gets overwritten. Lists and itemStyle are shared
     * by reference, not copied. other is dereferenced only when a field needs filling, so a null
     * other throws only then.
     */
    public void mergeFrom(AppInfo2 other) {
        if (TextUtils.isEmpty(apkPackageName)) {
            apkPackageName = other.apkPackageName;
        }

        if (score == 0) {
            score = other.score;
        }

        if (TextUtils.isEmpty(summary)) {
            summary = other.summary;
        }

        if (TextUtils.isEmpty(description)) {
            description = other.description;
        }

        if (TextUtils.isEmpty(changelog)) {
            changelog = other.changelog;
        }

        if (downloadCount == 0) {
            downloadCount = other.downloadCount;
        }

        if (CollectionUtil.isEmpty(recommendList)) {
            recommendList = other.recommendList;
        }

        if (TextUtils.isEmpty(version)) {
            version = other.version;
        }

        if (commentsCount == 0) {
            commentsCount = other.commentsCount;
        }

        if (CollectionUtil.isEmpty(snapshotPic)) {
            snapshotPic = other.snapshotPic;
        }

        if (TextUtils.isEmpty(developerName)) {
            developerName = other.developerName;
        }

        if (TextUtils.isEmpty(price)) {
            price = other.price;
        }

        if (TextUtils.isEmpty(appPayStatus)) {
            appPayStatus = other.appPayStatus;
        }

        if (categoryId == -1) {
            categoryId = other.categoryId;
        }

        if (itemStyle == null) {
            itemStyle = other.itemStyle;
        }
    }

    /**
     * The three string checks apply only when this side is non-empty. An empty value here matches
     * anything, so a.isSameWearApp(b) can differ from b.isSameWearApp(a). The version code, file
     * size and standalone flag are always compared exactly.
     */
    public boolean isSameWearApp(AppInfo2 other) {
        if (!TextUtils.isEmpty(apkPackageName) && !apkPackageName.equals(other.apkPackageName)) {
            return false;
        }

        if (!TextUtils.isEmpty(wearApkMd5) && !wearApkMd5.equals(other.wearApkMd5)) {
            return false;
        }

        if (!TextUtils.isEmpty(wearVersionName) && !wearVersionName.equals(other.wearVersionName)) {
            return false;
        }

        if (wearVersionCode != other.wearVersionCode) {
            return false;
        }

        if (wearFileSize != other.wearFileSize) {
            return false;
        }

        if (wearStandalone != other.wearStandalone) {
            return false;
        }

        return true;
    }
}
