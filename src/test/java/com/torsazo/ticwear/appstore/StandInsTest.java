package com.torsazo.ticwear.appstore;

import android.content.Context;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.WearablePackage;
import com.google.android.clockwork.home.localedition.packages.client.b_2;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.wear.info.AccountInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's own rules working over the stand-ins of stubs/java, with the state a test sets. */
public class StandInsTest extends StoreTestBase {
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
}
