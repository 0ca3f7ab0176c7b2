package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Every layout inflates under the app's theme, and the main screens' layouts hold the ids their code looks up. */
public class LayoutsTest extends StoreTestBase {
    private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Ticwear);

    /** A parent takes each layout, so a merge layout such as app_comment_score inflates too. */
    private View inflate(int layout) {
        return LayoutInflater.from(themed).inflate(layout, new FrameLayout(themed), true);
    }

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                inflate(field.getInt(null));
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void mainScreensFindTheIdsTheirCodeLooksUp() {
        Object[][] table = {
                {R.layout.wear_main, new int[]{R.id.content_frame, R.id.view_pager, R.id.indicator,
                        R.id.placeholder_loading, R.id.loading_tv, R.id.launch_iv, R.id.launch_pgr, R.id.progressbar}},
                {R.layout.fragment_account, new int[]{R.id.login_view, R.id.account_view, R.id.head_iv, R.id.nick_tv,
                        R.id.account_tv, R.id.my_apps, R.id.my_watch_face, R.id.my_like, R.id.action_update,
                        R.id.action_about, R.id.action_sign_out}},
                {R.layout.fragment_my_like, new int[]{R.id.recyclerView, R.id.empty_app_tv, R.id.placeholder_loading,
                        R.id.error_stub}},
                {R.layout.layout_error, new int[]{R.id.retry_ll}},
                {R.layout.fragment_update_settings, new int[]{R.id.root_view, R.id.auto_update_group,
                        R.id.auto_update_btn, R.id.not_auto_update_btn}},
                {R.layout.layout_settings_about, new int[]{R.id.root_view, R.id.app_version_tv, R.id.version_history,
                        R.id.app_agreement, R.id.switch_view, R.id.dev_switch, R.id.version_view, R.id.update_tv,
                        R.id.progressbar, R.id.update_view}},
        };
        for (Object[] row : table) {
            View view = inflate((Integer) row[0]);
            for (int id : (int[]) row[1]) {
                assertNotNull(themed.getResources().getResourceEntryName((Integer) row[0]) + " lacks "
                        + themed.getResources().getResourceEntryName(id), view.findViewById(id));
            }
        }
    }
}
