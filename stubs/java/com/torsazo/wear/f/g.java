// Stand-in for the maker wear SDK's data-item path helper (obfuscated g): paths "/<kind><path>" and the kind test on a uri.
package com.torsazo.wear.f;

import android.net.Uri;

public class g {
    public static String a(String kind, String path) {
        return "/" + kind + path;
    }

    public static boolean a(Uri uri, String kind) {
        String path = uri.getPath();
        return path != null && path.startsWith("/" + kind + "/");
    }
}
