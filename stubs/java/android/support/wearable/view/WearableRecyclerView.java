// Stand-in for the Wear support library's WearableRecyclerView (no curved layout is used, so a plain RecyclerView).
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class WearableRecyclerView extends RecyclerView {
    public WearableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
