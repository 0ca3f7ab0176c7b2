/*
 * Renders the custom wearable page of the app-update notification. It parses the JSON list that
 * notifyAppUpdate put in the apps extra, sets the title to the app count and lays out at most four
 * tiles. Tapping a real app tile opens MainActivity on that app's detail page.
 */
package com.torsazo.ticwear.appstore.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.fragment.BaseActivity;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.List;

public class NotiDisplayActivity extends BaseActivity {

    /**
     * When there are more apps than this, only the first three get app tiles and the fourth slot
     * holds the more icon. For example, 6 apps show apps 0 to 2 plus more, while exactly 4 show
     * all four apps.
     */
    private static final int MAX_NUM_APPS = 4;

    private TextView titleView;
    private LinearLayout container;
    private LayoutInflater inflater;

    private List<AppInfo2> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_display);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_tv);
        container = (LinearLayout) findViewById(R.id.app_container);

        // A missing or empty list leaves the title at its layout text and the container empty. The
        // title counts every app, not just those given tiles.
        String jsonStr = getIntent().getStringExtra("apps");
        apps = JsonUtil.parseJsonArray(jsonStr, AppInfo2.class);
        if (!CollectionUtil.isEmpty(apps)) {
            String text = String.format(
                    getString(R.string.apps_update_title_suffix), apps.size());
            titleView.setText(text);
            showApps();
        }
    }

    private void showApps() {
        // Clearing first means a repeated call doesn't stack duplicate tiles.
        container.removeAllViews();

        int num = apps.size();
        for (int i = 0; i < num; i ++) {
            if (i >= MAX_NUM_APPS) {
                break;
            }

            NotiAppItemView itemView = createItemView();
            container.addView(itemView);

            // The last slot shows a "more" icon when there are more apps than slots
            if (num > MAX_NUM_APPS && i == MAX_NUM_APPS - 1) {
                // The more tile gets neither app data nor a click listener, so only real app tiles
                // respond to taps.
                itemView.setIcon(R.drawable.ic_more_horiz_white_36dp);
            } else {
                final AppInfo2 appInfo = apps.get(i);
                itemView.setData(appInfo);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NotiDisplayActivity.this, MainActivity.class);
                        // NEW_TASK is set on the detail intent. appInfo is a final local, so each
                        // tile's listener keeps its own app.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("intent_type", "intent_type_app_detail");
                        intent.putExtra("intent_type_app_pkg",  appInfo.apkPackageName);
                        startActivity(intent);
                    }
                });
            }
            // A lone app fills the whole container. With more than one app, every tile, including
            // the first, keeps its size and is indented by noti_app_margin_left.
            if (num  == 1 && i == 0) {
                itemView.updateLayoutParams(true, 0);
            } else {
                itemView.updateLayoutParams(false,
                        getResources().getDimensionPixelSize(R.dimen.noti_app_margin_left));
            }
        }
    }

    /**
     * Inflating against container with attachToRoot false gives the tile LinearLayout params
     * without adding it; updateLayoutParams later casts those params. The inflater is created on
     * first use and then reused.
     */
    private NotiAppItemView createItemView() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        return (NotiAppItemView) inflater.inflate(R.layout.item_noti_app, container, false);
    }

    @Override
    public String getPageName() {
        return "update_notification";
    }

    @Override
    public String getPageType() {
        return "other";
    }
}
