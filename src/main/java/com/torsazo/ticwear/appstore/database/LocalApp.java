/*
 * Plain data holder for one row of LOCAL_APP. LocalAppDao fills it from a cursor through the full
 * constructor or the setters, and reads it back through the getters when binding statements.
 * Implementing Serializable allows instances to be written with Java serialization.
 */
package com.torsazo.ticwear.appstore.database;

import java.io.Serializable;

public class LocalApp implements Serializable {

    /**
     * Primary key column ONLINE_ID. As a primitive it defaults to 0 and is always bound, unlike
     * the boxed fields below.
     */
    private long onlineId;
    private String packageName;
    /**
     * Boxed numeric fields can be null. LocalAppDao leaves a null unbound, so the column is
     * written as NULL, and it reads a NULL column back as null.
     */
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
    /**
     * Stored in a REAL column through bindDouble and read back with getFloat, so the value comes
     * back as a float.
     */
    private Float score;
    private Integer downloadCount;
    private Long timeStamp;

    /**
     * Leaves onlineId at 0 and every other field null.
     */
    public LocalApp() {
    }

    /**
     * Parameters follow column order 0 to 14, and readEntity relies on this by passing cursor
     * values positionally. Reordering them would put values in the wrong fields without a compile
     * error wherever the types match, for example if name and logoUrl were swapped.
     */
    public LocalApp(long onlineId, String packageName, Integer downloadId, Integer wearStandalone, String logoUrl, String name, String developerName, String wearVersionName, Integer wearVersionCode, String summary, Long wearFileSize, String wearApkMd5, Float score, Integer downloadCount, Long timeStamp) {
        this.onlineId = onlineId;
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
        this.score = score;
        this.downloadCount = downloadCount;
        this.timeStamp = timeStamp;
    }

    public long getOnlineId() {
        return this.onlineId;
    }

    /**
     * Also called by LocalAppDao.updateKeyAfterInsert with the row id that SQLite returns after an
     * insert, and by the in-place readEntity.
     */
    public void setOnlineId(long onlineId) {
        this.onlineId = onlineId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getDownloadId() {
        return this.downloadId;
    }

    public void setDownloadId(Integer downloadId) {
        this.downloadId = downloadId;
    }

    public Integer getWearStandalone() {
        return this.wearStandalone;
    }

    public void setWearStandalone(Integer wearStandalone) {
        this.wearStandalone = wearStandalone;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeveloperName() {
        return this.developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getWearVersionName() {
        return this.wearVersionName;
    }

    public void setWearVersionName(String wearVersionName) {
        this.wearVersionName = wearVersionName;
    }

    public Integer getWearVersionCode() {
        return this.wearVersionCode;
    }

    public void setWearVersionCode(Integer wearVersionCode) {
        this.wearVersionCode = wearVersionCode;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getWearFileSize() {
        return this.wearFileSize;
    }

    public void setWearFileSize(Long wearFileSize) {
        this.wearFileSize = wearFileSize;
    }

    public String getWearApkMd5() {
        return this.wearApkMd5;
    }

    public void setWearApkMd5(String wearApkMd5) {
        this.wearApkMd5 = wearApkMd5;
    }

    public Float getScore() {
        return this.score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public Integer getDownloadCount() {
        return this.downloadCount;
    }

    public void setDownloadCount(Integer downloadCount) {
        this.downloadCount = downloadCount;
    }

    /**
     * Stored in the TIME_STAMP column as an INTEGER; nothing here fixes its unit.
     */
    public Long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
