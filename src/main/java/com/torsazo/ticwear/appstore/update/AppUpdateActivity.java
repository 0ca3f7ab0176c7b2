/*
 * Expects an AppInfo parcelable under the "app_info" extra and closes at once when it is absent;
 * otherwise it shows the app's change log and icon. Confirm opens MainActivity on the app's detail
 * page, and cancel just closes. Both buttons first apply the skip checkbox, which turns off future
 * reminders for that package through AppUpdateHelper.
 */
package com.torsazo.ticwear.appstore.update;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.fragment.BaseActivity;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AppInfo;

/**
 * Prompts the user to update an app.
 */
public class AppUpdateActivity extends BaseActivity implements View.OnClickListener {
    private AppInfo appInfo;
    private CheckBox skipCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_update);
        ImageView iconView = (ImageView) findViewById(R.id.icon_iv);
        TextView logView = (TextView) findViewById(R.id.version_log);
        skipCheckBox = (CheckBox) findViewById(R.id.check_skip);
        findViewById(R.id.layout_skip).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);

        // onClick later reads appInfo.packageName, and appInfo is only set when this extra is
        // present.
        appInfo = getIntent().getParcelableExtra("app_info");
        if (appInfo != null) {
            // The change log is rendered as HTML markup. A null or empty log leaves whatever text
            // the layout already shows.
            if (!TextUtils.isEmpty(appInfo.changeLog)) {
                logView.setText(Html.fromHtml(appInfo.changeLog));
            }

            // The same pixel size is passed as both width and height, so ImageUrlHelper.buildUrl
            // is asked for a square icon sized to the view.
            int dimen = getResources().getDimensionPixelSize(R.dimen.app_update_icon_width);
            String url = ImageUrlHelper.buildUrl(appInfo.iconUrl, dimen, dimen);
            Glide
                    .with(this)
                    .load(url)
                    .into(iconView);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                // The skip choice is saved before leaving, so it takes effect whether or not the
                // user goes on to update.
                persistSkipSetting();
                Intent intent = new Intent(this, MainActivity.class);
                // These three extras are read by MainActivity, so their keys and values must match
                // what it expects.
                intent.putExtra("intent_type", "intent_type_app_detail");
                intent.putExtra("intent_type_app_pkg", appInfo.packageName);
                intent.putExtra("intent_type_app_download_extra", true);
                startActivity(intent);
                finish();
                break;

            case R.id.layout_skip:
                // Tapping anywhere in the row flips the checkbox, not just tapping the box itself.
                boolean check = !skipCheckBox.isChecked();
                skipCheckBox.setChecked(check);
                break;

            case R.id.cancel_btn:
                persistSkipSetting();
                finish();
                break;
        }
    }

    /**
     * Only a checked box writes anything. Leaving it unchecked never re-enables a reminder that
     * was turned off earlier.
     */
    private void persistSkipSetting() {
        if (skipCheckBox.isChecked()) {
            AppUpdateHelper.setRemindEnabled(this, appInfo.packageName, false);
        }
    }

    @Override
    public String getPageName() {
        return "app_update";
    }

    @Override
    public String getPageType() {
        return "other";
    }

}
