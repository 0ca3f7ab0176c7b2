/*
 * Installs an APK by streaming the file into a new PackageInstaller session and committing it, and
 * uninstalls through the same service. Both build their result PendingIntent with statusReceiver,
 * so the system's result and the failure that install reports itself reach the same broadcast
 * path.
 */
package com.torsazo.ticwear.appstore.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls through the system PackageInstaller. Each result comes back as a
 * com.torsazo.appstore.INSTALL_COMPLETE or UNINSTALL_COMPLETE broadcast with data
 * "package:&lt;pkg&gt;" and the PackageInstaller status extras.
 */
public class ApkInstaller {
    private static final String TAG = "ApkInstaller";
    private static final String ACTION_INSTALL_COMPLETE = "com.torsazo.appstore.INSTALL_COMPLETE";
    private static final String ACTION_UNINSTALL_COMPLETE = "com.torsazo.appstore.UNINSTALL_COMPLETE";

    /**
     * If reading the file or writing the session throws, the session is abandoned and a
     * STATUS_FAILURE broadcast carrying the exception text is sent in place of the system's
     * result.
     */
    public static void install(Context context, File apkFile, String packageName) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        PackageInstaller.Session session = null;
        try {
            session = installer.openSession(installer.createSession(params));
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite(packageName, 0, apkFile.length())) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Called before the try block closes the stream, so the written bytes are flushed
                // to storage before the commit.
                session.fsync(out);
            }
            // The system later delivers the install outcome by firing this PendingIntent.
            session.commit(statusReceiver(context, ACTION_INSTALL_COMPLETE, packageName)
                    .getIntentSender());
            session.close();
        } catch (IOException e) {
            Log.e(TAG, "install " + packageName + " failed", e);
            if (session != null) {
                session.abandon();
            }
            Intent result = statusIntent(context, ACTION_INSTALL_COMPLETE, packageName);
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, e.toString());
            context.sendBroadcast(result);
        }
    }

    public static void uninstall(Activity activity, String packageName) {
        activity.getPackageManager().getPackageInstaller().uninstall(packageName,
                statusReceiver(activity, ACTION_UNINSTALL_COMPLETE, packageName).getIntentSender());
    }

    private static Intent statusIntent(Context context, String action, String packageName) {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        // Limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        return intent;
    }

    private static PendingIntent statusReceiver(Context context, String action, String packageName) {
        // The request code comes from the package name, and Intent matching also compares action
        // and data, so install and uninstall of one package get separate PendingIntents while a
        // repeat call for the same pair reuses one, with its extras refreshed by
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, packageName.hashCode(),
                statusIntent(context, action, packageName), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
