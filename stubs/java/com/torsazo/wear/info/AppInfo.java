// Stand-in for the maker wear SDK's AppInfo: the app an update prompt is about, passed as a Parcelable extra.
package com.torsazo.wear.info;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    public String packageName;
    public String changeLog;
    public String iconUrl;

    public AppInfo() {
    }

    private AppInfo(Parcel in) {
        packageName = in.readString();
        changeLog = in.readString();
        iconUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(changeLog);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
