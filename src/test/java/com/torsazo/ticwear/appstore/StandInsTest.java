package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.WearablePackage;
import com.google.android.clockwork.home.localedition.packages.client.b_2;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.wear.info.AccountInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's own rules working over the stand-ins of stubs/java, with the state a test sets. */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIns() {
        AccountInfo.getInstance(context).logout();
        b_2.setCompanionPackages(Collections.<CompanionPackage>emptyList());
    }

    @Test
    public void commonParamsCarryTheWwidOfTheBoundAccount() {
        assertFalse(AppUtil.buildCommonParams(context).contains("&wwid="));

        AccountInfo.getInstance(context).bind("wwid-4711", "uid-12", "someone@mail.example",
                "Someone", null, "session-1");
        assertTrue(AppUtil.buildCommonParams(context).contains("&wwid=wwid-4711"));
        assertTrue(AppUtil.buildCommonParams(context).contains("&uid=uid-12"));

        AccountInfo.getInstance(context).logout();
        assertFalse(AppUtil.buildCommonParams(context).contains("&wwid="));
    }

    @Test
    public void companionPackagesComeFromTheCompanionService() {
        b_2.setCompanionPackages(Arrays.asList(
                new CompanionPackage("com.example.phoneapp", new WearablePackage(7, "1.7"))));
        shadowOf(getMainLooper()).idle();
        MainController.getInstance().refreshCompanionPackages();

        List<CompanionPackage> packages = AppStateManager.getInstance().getCompanionPackages();
        assertEquals(1, packages.size());
        assertEquals("com.example.phoneapp", packages.get(0).a);
        assertEquals(7, packages.get(0).b.a);
    }

    @Test
    public void mergeAdapterMapsPositionsAndForwardsChanges() {
        Rows first = new Rows("a", "b");
        Rows second = new Rows("c", "d", "e");
        RecyclerViewMergeAdapter merge = new RecyclerViewMergeAdapter();
        merge.addAdapter(first);
        merge.addAdapter(second);
        final List<String> changes = new ArrayList<>();
        merge.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("inserted " + start + "+" + count);
            }
        });

        assertEquals(5, merge.getItemCount());
        assertSame(second, merge.getAdapterForPosition(3));
        assertEquals(1, merge.getChildPosition(3));
        RecyclerView.ViewHolder holder = merge.onCreateViewHolder(
                new android.widget.FrameLayout(context), merge.getItemViewType(3));
        merge.onBindViewHolder(holder, 3);
        assertEquals("d", ((TextView) holder.itemView).getText().toString());

        second.items.add(0, "x");
        second.notifyItemInserted(0);
        assertEquals(Collections.singletonList("inserted 2+1"), changes);

        merge.removeAdapter(first);
        assertEquals(4, merge.getItemCount());
        assertSame(second, merge.getAdapterForPosition(0));
    }

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items;

        Rows(String... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }
    }
}
