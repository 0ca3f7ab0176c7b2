// Stand-in for the maker's shared EditionUtil: whether this watch is the international edition (it is not).
package shared.wear.platform.utils;

import android.content.Context;

public class EditionUtil {
    public static boolean isInternationalBuild() {
        return false;
    }

    public static boolean isInternationalDevice(Context context) {
        return false;
    }

    /** The system version type named in a version name; 3 (unknown) for any name, as none is known here. */
    public static int parseVersionType(String versionName) {
        return 3;
    }
}
