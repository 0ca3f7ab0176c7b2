/*
 * Shows a prompt about the app named by the "extra_app_pkg" extra. It offers to open that app's
 * detail page in the companion store when the store app is installed, or the store's download page
 * when it is not. showTip looks up the AppItem in AppStateManager and closes the screen when the
 * package is empty or unknown. Otherwise it fills in the message and button labels. onClick checks
 * again whether the store is installed, at the moment of the click. getPageName and getPageType
 * give BaseActivity this screen's identifiers.
 */
package com.torsazo.ticwear.appstore;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.fragment.BaseActivity;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.aw.appstore.R;

public class AppTipActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when showTip finishes early. The click listeners are attached only after a
     * successful lookup, so onClick only runs once this is set.
     */
    private AppItem app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tip);
        showTip();
    }

    private void showTip() {
        String appPkg = getIntent().getStringExtra("extra_app_pkg");
        // The lookup runs before the empty check, so getApp can receive a null or empty package
        // name.
        app = AppStateManager.getInstance().getApp(appPkg);
        if (TextUtils.isEmpty(appPkg) || app == null) {
            finish();
            return;
        }
        ImageView icon = (ImageView) findViewById(R.id.dialog_icon);
        TextView msg = (TextView) findViewById(R.id.dialog_msg);
        TextView confirm = (TextView) findViewById(R.id.confirm_tv);
        TextView cancel = (TextView) findViewById(R.id.cancel_tv);
        findViewById(R.id.confirm_view).setOnClickListener(this);
        findViewById(R.id.cancel_view).setOnClickListener(this);

        icon.setImageResource(R.drawable.ic_info_outline_white_24dp);
        // Both branches set the same message, and only the confirm label differs.
        if (AppStateManager.getInstance().isStoreAppInstalled()) {
            // The app's name fills the format placeholder in the tip string resource.
            msg.setText(String.format(getString(R.string.download_mobile_tip_suffix), app.app.name));
            confirm.setText(R.string.open_torsazo_store_btn_text);
        } else {
            msg.setText(String.format(getString(R.string.download_mobile_tip_suffix), app.app.name));
            confirm.setText(R.string.download_torsazo_store_btn_text);
        }
        cancel.setText(R.string.dialog_cancel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_view:
                // Queried again here rather than cached from showTip. A store installed after the
                // prompt appeared still leads to the detail page.
                if (AppStateManager.getInstance().isStoreAppInstalled()) {
                    AppUtil.openCompanionStoreDetail(AppTipActivity.this, app);
                } else {
                    AppUtil.openDownloadPage(AppTipActivity.this);
                }
                break;
            case R.id.cancel_view:
                finish();
                break;
            default:
        }
    }

    @Override
    public String getPageName() {
        return "need_phone_tip";
    }

    @Override
    public String getPageType() {
        return "other";
    }
}
