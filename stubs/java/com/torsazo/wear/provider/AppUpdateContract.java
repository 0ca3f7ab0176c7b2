// Stand-in for the maker wear SDK's AppUpdateContract: the uri of the app-update table (served by update/AppUpdateProvider).
package com.torsazo.wear.provider;

import android.net.Uri;

public class AppUpdateContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.torsazo.wear.provider.appupdate/app_update");
}
