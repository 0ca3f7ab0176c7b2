// Stand-in for the maker design library's ClockLoadingView: a loading spinner that a() starts (shows) and b() stops (hides).
package ticwear.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ClockLoadingView extends ProgressBar {
    public ClockLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a() {
        setVisibility(VISIBLE);
    }

    public void b() {
        setVisibility(INVISIBLE);
    }
}
