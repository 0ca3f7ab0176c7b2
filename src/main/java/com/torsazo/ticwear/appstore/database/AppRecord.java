/*
 * Serializable bean holding one stored app entry: a record id, the package name, a download id,
 * the wear build details (standalone flag, version name and code, file size, MD5) and display data
 * such as logo, name, developer, summary, rating, download count and update time. It is filled
 * either through the full constructor or through the no-arg constructor followed by setters, and
 * the getters return the fields unchanged. Every field except recordId is a boxed type, so it can
 * be null when a value was never set.
 */
package com.torsazo.ticwear.appstore.database;

import java.io.Serializable;

public class AppRecord implements Serializable {

    /**
     * A primitive long, so it is never null and reads as 0 when the no-arg constructor is used.
     */
    private long recordId;
    private String packageName;
    private Integer downloadId;
    private Integer wearStandalone;
    private String logoUrl;
    private String name;
    private String developerName;
    private String wearVersionName;
    private Integer wearVersionCode;
    private String summary;
    private Long wearFileSize;
    private String wearApkMd5;
    private Float rating;
    private Integer downloadCount;
    private Long updateTime;

    /**
     * Leaves every boxed field null and recordId at 0.
     */
    public AppRecord() {
    }

    /**
     * Arguments are assigned in the same order as the field declarations. Several adjacent
     * parameters share a type, such as the String run from logoUrl to wearVersionName, so swapping
     * two of them still compiles but stores the values in the wrong fields.
     */
    public AppRecord(long recordId, String packageName, Integer downloadId,
                     Integer wearStandalone, String logoUrl, String name, String developerName,
                     String wearVersionName, Integer wearVersionCode, String summary,
                     Long wearFileSize, String wearApkMd5,
                     Float rating, Integer downloadCount, Long updateTime) {
        this.recordId = recordId;
        this.packageName = packageName;
        this.downloadId = downloadId;
        this.wearStandalone = wearStandalone;
        this.logoUrl = logoUrl;
        this.name = name;
        this.developerName = developerName;
        this.wearVersionName = wearVersionName;
        this.wearVersionCode = wearVersionCode;
        this.summary = summary;
        this.wearFileSize = wearFileSize;
        this.wearApkMd5 = wearApkMd5;
        this.rating = rating;
        this.downloadCount = downloadCount;
        this.updateTime = updateTime;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * May return null. Assigning the result straight to an int auto-unboxes it and throws
     * NullPointerException, and the same holds for the other boxed getters.
     */
    public Integer getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Integer downloadId) {
        this.downloadId = downloadId;
    }

    public Integer getWearStandalone() {
        return wearStandalone;
    }

    public void setWearStandalone(Integer wearStandalone) {
        this.wearStandalone = wearStandalone;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getWearVersionName() {
        return wearVersionName;
    }

    public void setWearVersionName(String wearVersionName) {
        this.wearVersionName = wearVersionName;
    }

    public Integer getWearVersionCode() {
        return wearVersionCode;
    }

    public void setWearVersionCode(Integer wearVersionCode) {
        this.wearVersionCode = wearVersionCode;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getWearFileSize() {
        return wearFileSize;
    }

    public void setWearFileSize(Long wearFileSize) {
        this.wearFileSize = wearFileSize;
    }

    public String getWearApkMd5() {
        return wearApkMd5;
    }

    public void setWearApkMd5(String wearApkMd5) {
        this.wearApkMd5 = wearApkMd5;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public Integer getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Integer downloadCount) {
        this.downloadCount = downloadCount;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

}
