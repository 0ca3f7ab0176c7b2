/*
 * Banner bean that can be mapped from JSON and also passed through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the eight fields in one fixed order: appid,
 * id, image, link_url, platform, position, time, type. CREATOR is the static hook the Parcel
 * framework uses to rebuild instances.
 */
package com.torsazo.ticwear.appstore.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.android.common.json.JsonBean;

public class BannerInfo implements Parcelable, JsonBean {

    public int appid;
    public int id;
    public String image;
    public String link_url;
    public String platform;
    public String position;
    public int time;
    public String type;

    public BannerInfo() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields need special marshalling flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.appid);
        dest.writeInt(this.id);
        dest.writeString(this.image);
        dest.writeString(this.link_url);
        dest.writeString(this.platform);
        dest.writeString(this.position);
        dest.writeInt(this.time);
        dest.writeString(this.type);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; a mismatch would load image data
     * into link_url and so on.
     */
    protected BannerInfo(Parcel in) {
        this.appid = in.readInt();
        this.id = in.readInt();
        this.image = in.readString();
        this.link_url = in.readString();
        this.platform = in.readString();
        this.position = in.readString();
        this.time = in.readInt();
        this.type = in.readString();
    }

    public static final Creator<BannerInfo> CREATOR = new Creator<BannerInfo>() {
        public BannerInfo createFromParcel(Parcel source) {
            return new BannerInfo(source);
        }

        public BannerInfo[] newArray(int size) {
            return new BannerInfo[size];
        }
    };
}
