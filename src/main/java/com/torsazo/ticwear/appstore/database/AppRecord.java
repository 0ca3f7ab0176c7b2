package com.torsazo.ticwear.appstore.database;

import java.io.Serializable;

/**
 * Plain record of one app row. Every field except recordId is boxed, so null means "not set"
 * rather than zero; recordId defaults to 0.
 */
public class AppRecord implements Serializable {

    private long recordId;
    private String appName;
    private Integer versionCode;
    private Integer fileSize;
    private String packageName;
    private String iconUrl;
    private String detailUrl;
    private String summary;
    private Integer rank;
    private String category;
    private Long createTime;
    private String localPath;
    private Float rating;
    private Integer status;
    private Long updateTime;

    public AppRecord() {
    }

    /**
     * Arguments are assigned in declaration order. Adjacent Integer, Long and String parameters
     * share types, so swapped arguments still compile.
     */
    public AppRecord(long recordId, String appName, Integer versionCode,
                     Integer fileSize, String packageName, String iconUrl, String detailUrl,
                     String summary, Integer rank, String category, Long createTime, String localPath,
                     Float rating, Integer status, Long updateTime) {
        this.recordId = recordId;
        this.appName = appName;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
        this.detailUrl = detailUrl;
        this.summary = summary;
        this.rank = rank;
        this.category = category;
        this.createTime = createTime;
        this.localPath = localPath;
        this.rating = rating;
        this.status = status;
        this.updateTime = updateTime;
    }

    /**
     * recordId is a primitive and can never be null, unlike the other getters, which may return
     * null.
     */
    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String app_name) {
        this.appName = app_name;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer version_code) {
        this.versionCode = version_code;
    }

    /**
     * fileSize is an Integer, so sizes above Integer.MAX_VALUE (about 2 GB) cannot be stored here.
     */
    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * May return null when no rating was set; unboxing it straight into a float throws.
     */
    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

}
