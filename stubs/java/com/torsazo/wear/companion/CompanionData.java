// Stand-in for the maker wear SDK's CompanionData: a phone package named in a companion data item.
package com.torsazo.wear.companion;

public class CompanionData {
    public String packageName;
    public PackageVersion wearablePackage;

    public static class PackageVersion {
        public final int versionCode;
        public final String versionName;

        PackageVersion(int versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }
}
