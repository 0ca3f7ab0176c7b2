// Stand-in for the Wear support library's SwipeDismissFrameLayout: a FrameLayout that calls its callbacks when swiped away to the right.
package android.support.wearable.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissFrameLayout extends FrameLayout {
    private final List<Callback> callbacks = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private float downY;

    public SwipeDismissFrameLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            return false;
        }
        float dx = event.getRawX() - downX;
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && dx > touchSlop && dx > Math.abs(event.getRawY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the library's animated swipe, the content never slides with the finger and fling
        // speed is ignored. Only lifting more than a third of the width to the right dismisses.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getRawX() - downX > getWidth() / 3f) {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onDismissed(this);
            }
        }
        return true;
    }

    public abstract static class Callback {
        public void onDismissed(SwipeDismissFrameLayout layout) {
        }
    }
}
