/*
 * One app tile on the update notification's wearable page: an icon and a name bound from an
 * AppInfo2. It can switch the icon to a plain resource and resize or indent itself within a
 * LinearLayout parent. The child views are looked up in onFinishInflate, so the tile must be
 * inflated from a layout that holds icon_iv and name_tv.
 */
package com.torsazo.ticwear.appstore.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.aw.appstore.R;

public class NotiAppItemView extends LinearLayout {

    private ImageView iconView;
    private TextView nameView;

    public NotiAppItemView(Context context) {
        super(context);
    }

    public NotiAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotiAppItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NotiAppItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.icon_iv);
        nameView = (TextView) findViewById(R.id.name_tv);
    }

    /**
     * The icon loads the thumbnail form of logoUrl through Glide asynchronously, so it appears
     * only after the request completes.
     */
    public void setData(AppInfo2 appInfo) {
        nameView.setText(appInfo.name);

        String thumbUrl = ImageUrlHelper.getThumbnailUrl(appInfo.logoUrl);
        Glide.with(getContext())
                .load(thumbUrl)
                .into(iconView);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * The cast requires a LinearLayout parent. fillParent stretches the tile over the whole
     * container. A marginLeft of 0 or less leaves the existing margins untouched instead of
     * zeroing them.
     */
    public void updateLayoutParams(boolean fillParent, int marginLeft) {
        LayoutParams params = (LayoutParams) getLayoutParams();

        if (fillParent) {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
        }
        if (marginLeft > 0) {
            params.setMargins(marginLeft, 0, 0, 0);
        }
        setLayoutParams(params);
    }

}
