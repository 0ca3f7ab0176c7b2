/*
 * Builds a full-screen dialog from a layout holding an optional icon, title, message and a
 * container for menu rows. The views are looked up once at construction. Each setter fills its
 * view and shows it only for a non-zero resource id or non-empty text, and addMenuItem appends a
 * freshly inflated clickable row per call. A separate dismiss-as-cancel flag is held here for
 * callers to set and read.
 */
package com.torsazo.ticwear.appstore.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.ticwear.aw.appstore.R;

/**
 * MenuDialog can add menu item to the view
 */
public class MenuDialog extends Dialog {
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup menuContainer;

    /**
     * Independent of Dialog.setCancelable; only stored and returned by the two accessors below.
     */
    private boolean cancelableByUser = true;

    public MenuDialog(Context context) {
        this(context, R.style.TorsazoDialogStyle);
    }

    public MenuDialog(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    private void initViews() {
        // Window features must be requested before setContentView, so this order has to stay.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().windowAnimations = R.style.TorsazoDialogAnimation;
        View view = getLayoutInflater().inflate(R.layout.dialog_torsazo, null);
        setCancelable(true);
        setContentView(view);
        // The dialog window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        iconView = (ImageView) findViewById(R.id.dialog_icon);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_msg);
        menuContainer = (ViewGroup) findViewById(R.id.menu_view);
    }

    /**
     * Zero is treated as no icon and leaves the view as it was; the view is only ever shown here,
     * never hidden again.
     */
    public void setIconResource(int resId) {
        if (resId != 0) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does not call super, so only the layout's title view changes; a zero id is ignored.
     */
    @Override
    public void setTitle(int titleId) {
        if (titleId != 0) {
            titleView.setText(titleId);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageResource(int resId) {
        if (resId != 0) {
            messageView.setText(resId);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored, so any earlier message stays.
     */
    public void setMessage(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call appends one new row in call order, so repeating a call adds a duplicate row. A
     * zero icon or title id leaves that part of the row as the layout defines it, and the listener
     * covers the whole row.
     */
    public void addMenuItem(int iconResId, int titleResId,
            View.OnClickListener clickListener) {
        View menuView = getLayoutInflater().inflate(R.layout.dialog_menu_item,
                null);
        if (iconResId != 0) {
            ImageView iconView = (ImageView) menuView
                    .findViewById(R.id.menu_iv);
            iconView.setImageResource(iconResId);
        }
        if (titleResId != 0) {
            TextView titleView = (TextView) menuView
                    .findViewById(R.id.menu_tv);
            titleView.setText(titleResId);
        }
        menuView.setOnClickListener(clickListener);
        menuContainer.addView(menuView);
    }

    public void setDismissAsCancel(boolean cancelable) {
        cancelableByUser = cancelable;
    }

    public boolean isDismissAsCancel() {
        return cancelableByUser;
    }
}
