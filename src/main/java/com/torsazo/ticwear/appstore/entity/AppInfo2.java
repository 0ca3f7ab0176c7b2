/*
 * JSON bean for one app as parsed by fastjson, where each @JSONField maps a snake_case key to its
 * field. It extends ContentItem, so an instance can sit in a ContentGroup. It carries phone and
 * wear package details, display text and images, developer and banner data, and nested lists of
 * apps and columns. The field initializers such as 0, -1 and "" mark a value as unset. mergeFrom
 * tests for these markers to fill gaps from another instance, and isSameWearApp compares the wear
 * build fields of two instances.
 */
package com.torsazo.ticwear.appstore.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;

import java.util.List;

public class AppInfo2 extends ContentItem implements JsonBean {
    /** 应用样式. */
    @JSONField(name = "style")
    public AppStyle itemStyle;

    @JSONField(name = "need_aw")
    public int needAw = 0;

    public AppInfo2() {
        super();
    }

    /** 安装包版本号. */
    @JSONField(name = "version_code")
    public int versionCode = 0;

    /** 安装包版本号名称. */
    public String version = "";

    /** 安装包大小. */
    @JSONField(name = "file_size")
    public long fileSize = 0;

    /** 安装包包名. */
    @JSONField(name = "apk_package_name")
    public String apkPackageName = "";

    @JSONField(name = "apk_md5")
    public String apkMd5;

    @JSONField(name = "wear_apk_md5")
    public String wearApkMd5;

    @JSONField(name = "wear_version_code")
    public int wearVersionCode = 0;

    @JSONField(name = "wear_version_name")
    public String wearVersionName = "";

    @JSONField(name = "wear_file_size")
    public long wearFileSize = 0;

    @JSONField(name = "wear_apk_sign")
    public List<String> wearApkSign;

    @JSONField(name = "apk_sign")
    public List<String> apkSign;

    public String price;

    /** 安装包下载次数. */
    @JSONField(name = "download_count")
    public int downloadCount = 0;

    /** 应用Logo. */
    @JSONField(name = "logo_url")
    public String logoUrl = "";

    /** Logo串 */
    @JSONField(name = "logo_url_list")
    public List<String> logoUrlList;

    /** 应用简述. */
    public String description;

    /** 应用简介. */
    public String summary;

    public float score = 0;

    /** 推荐应用列表. */
    @JSONField(name = "recommend_list")
    public List<AppInfo2> recommendList;

    @JSONField(name = "snapshot_pic")
    public List<PicInfo> snapshotPic;

    /* 快照。 */
    @JSONField(name = "thumbnail_url")
    public String thumnailUrl;

    /** 文字简介. */
    @JSONField(name = "text_summary")
    public String textSummary;

    @JSONField(name = "update_time")
    public long updateTime;

    @JSONField(name = "create_date")
    public long createDate = 0;

    @JSONField(name = "developer_name")
    public String developerName = "";

    @JSONField(name = "developer_id")
    public int developerId = -1;

    @JSONField(name = "developer_email")
    public String developerEmail = "";

    public List<String> tags;

    @JSONField(name = "app_background_image")
    public String appBackgroundImage;

    /** 滚动Banner logo */
    @JSONField(name = "banner_history_image")
    public String bannerHistoryImage;

    @JSONField(name = "homepage_image")
    public String homepageImage;

    public String subtitle;

    @JSONField(name = "banner_style")
    public String bannerStyle;

    public String type;

    @JSONField(name = "support_hardware")
    public String supportHardware;

    @JSONField(name = "hardware_tips")
    public String hardwareTips = "";

    @JSONField(name = "app_from")
    public String appFrom = "";

    public String platform;

    @JSONField(name = "is_collected")
    public boolean isCollected;

    @JSONField(name = "num_collected")
    public int collectedNum;

    @JSONField(name = "wear_standalone")
    public int wearStandalone = 0;

    @JSONField(name = "comments_count")
    public int commentsCount = 0;

    @JSONField(name = "category_id")
    public int categoryId = -1;

    public String changelog = "";

    public int id = 0;

    public String name = "";

    @JSONField(name = "image_home")
    public String imageHomeUrl;
    @JSONField(name = "image_detail")
    public String imageDetailUrl;

    @JSONField(name = "banner_id")
    public int bannerId;

    @JSONField(name = "rank_score")
    public float rankScore;

    @JSONField(name = "app_list_items")
    public List<AppInfo2> appListItems;

    /** 是否是"广告" */
    @JSONField(name = "banner_app")
    public boolean bannerApp = false;

    /** 支付状态 */
    @JSONField(name = "app_pay_status")
    public String appPayStatus;

    /** 副标题前缀 */
    @JSONField(name = "subtitle_content")
    public String subtitleContent;

    /** 副标题颜色 */
    @JSONField(name = "subtitle_color")
    public String subtitleColor;

    @JSONField(name = "title_color")
    public String titleColor;

    @JSONField(name = "cate_list")
    public List<AppColumn> cateList;

    //AppInfo sort by order
    public int order;

    /**
     * Holds the colour and background values as the strings received; nothing here parses or
     * checks them.
     */
    public static class AppStyle implements JsonBean {

        @JSONField(name = "background_img")
        public String backgroundImg;

        @JSONField(name = "subtitle_color")
        public String subtitleColor;

        @JSONField(name = "title_color")
        public String titleColor;

        @JSONField(name = "download_color")
        public String downloadColor;

        @JSONField(name = "description_color")
        public String descriptionColor;

        @JSONField(name = "background")
        public String backgroundColor;

        public AppStyle() {
        }
    }

    /**
     * For each field listed below, keeps this instance's value and takes other's only when this
     * one is null, empty, 0 or -1. Example: this.score is 0 and other.score is 4.5, so score
     * becomes 4.5; if this.score were 3.0 it would stay. Fields that are not listed, including
     * every wear field, are left alone. other must be non-null. Lists and itemStyle are copied by
     * reference, so after the merge both objects share them.
     */
    public void mergeFrom(AppInfo2 other) {
        if (TextUtils.isEmpty(apkPackageName)) {
            apkPackageName = other.apkPackageName;
        }

        // A real score of exactly 0 cannot be told apart from unset, so it is replaced too, and
        // downloadCount and commentsCount behave the same way.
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
     * String fields are checked only when this instance has a non-empty value. If this.wearApkMd5
     * is null, any MD5 on other passes, so a.isSameWearApp(b) can differ from b.isSameWearApp(a).
     * The numeric fields are always compared strictly: wearVersionCode 3 against 4 returns false.
     * other must be non-null.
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

        // A file size left at the default 0 on only one side makes the builds differ.
        if (wearFileSize != other.wearFileSize) {
            return false;
        }

        if (wearStandalone != other.wearStandalone) {
            return false;
        }

        return true;
    }
}
