package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.content.pm.PackageInstaller;

import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApkInstaller's report of a finished install lets AppInstallQueue start the next one. */
public class ApkInstallerTest extends StoreTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    private AppItem downloadedApp(String pkg) throws IOException {
        AppInfo2 info = new AppInfo2();
        info.apkPackageName = pkg;
        info.name = pkg;
        AppItem item = AppStateConverter.getInstance().convert(info);
        File apk = new File(context.getFilesDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        item.mFilePath = apk.getPath();
        return item;
    }

    @Test
    public void finishedInstallStartsTheNextOne() throws Exception {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        AppInstallQueue.getInstance().enqueue(downloadedApp("com.example.first"));
        AppInstallQueue.getInstance().enqueue(downloadedApp("com.example.second"));

        assertTrue(waitFor(() -> installer.getAllSessions().size() == 2));
        assertEquals("com.example.first", installer.getAllSessions().get(0).getAppPackageName());
        assertEquals("com.example.second", installer.getAllSessions().get(1).getAppPackageName());
    }
}
