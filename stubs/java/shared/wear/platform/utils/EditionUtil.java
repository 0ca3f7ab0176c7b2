// Stand-in for the maker's shared EditionUtil: whether this watch is the international edition (a test or the start sets it).
package shared.wear.platform.utils;

import android.content.Context;

public class EditionUtil {
    private static volatile boolean international;

    public static boolean isInternationalBuild() {
        return international;
    }

    public static boolean isInternationalDevice(Context context) {
        return international;
    }

    public static void setInternational(boolean international) {
        EditionUtil.international = international;
    }

    /** The system version type named in a version name; 3 (unknown) for any name, as none is known here. */
    public static int parseVersionType(String versionName) {
        return 3;
    }
}
