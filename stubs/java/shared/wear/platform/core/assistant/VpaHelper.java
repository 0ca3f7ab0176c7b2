// Stand-in for the maker's shared VpaHelper: whether the voice assistant is active on this watch (a test or the start sets it).
package shared.wear.platform.core.assistant;

public class VpaHelper {
    private static volatile boolean vpaActive;

    public static boolean isVpaActive() {
        return vpaActive;
    }

    public static void setVpaActive(boolean active) {
        vpaActive = active;
    }
}
