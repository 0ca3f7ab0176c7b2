// Stand-in for the maker wear SDK's AppUpdateColumns: the app-update table's columns, in the order AppUpdateHelper reads them.
package com.torsazo.wear.provider;

public class AppUpdateColumns {
    public static final String[] PROJECTION = {
            "package_name", "version_code", "version_name", "icon_url", "change_log", "remind_enable"};
}
