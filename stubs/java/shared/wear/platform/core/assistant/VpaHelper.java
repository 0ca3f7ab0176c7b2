// Stand-in for the maker's shared VpaHelper: whether the voice assistant is active on this watch (it is not).
package shared.wear.platform.core.assistant;

public class VpaHelper {
    public static boolean isVpaActive() {
        return false;
    }
}
