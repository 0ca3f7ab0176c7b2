package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.b.a.m;
import com.b.a.r;
import com.bumptech.glide.g.b.g;
import com.torsazo.android.common.e.h;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.ThemeResponse;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps launch images in filesDir/launch_image, each named after the last path segment of its URL.
 * The JSON metadata is stored in SettingsPrefs.
 */
public class LaunchImageUtil {
  public static void fetchLaunchImage(Context context) {
    ApiManager.sendJsonRequestWithCallback(0,
        AppUtil.getLaunchImageUrl(context),
        null, new m.b_2<String>() {
          @Override public void a(String body) {
            h.a("LaunchImageUtil", "initSplashImage response = " + body);
            ThemeResponse splash = JsonUtil.parseJson(body, ThemeResponse.class);
            if (splash == null || !splash.isSuccess() || splash.data == null) {
              return;
            }
            // Metadata is saved before the download finishes, so getCachedLaunchImageFile() can
            // point at a file not yet on disk. Callers must check exists().
            SettingsPrefs.setLaunchImage(JsonUtil.toJson(splash.data));
            if (!TextUtils.isEmpty(splash.data.imageUrl)) {
              File localFile = getLocalFileForUrl(splash.data.imageUrl);
              // A file of the same name is never fetched again, so a new image needs a URL with a
              // different file name.
              if (!localFile.exists()) {
                downloadLaunchImage(splash.data.imageUrl);
              }
            } else {
              File localImageFile = getCachedLaunchImageFile();
              if (localImageFile != null && localImageFile.exists()) {
                localImageFile.delete();
              }
            }
          }
        }, new m.a_2() {
          @Override public void a(r e) {
            h.d("LaunchImageUtil", "initLaunchImage error");
          }
        });
  }

  public static ThemeResponse.ThemeData getCachedLaunchImageInfo() {
    String launchImage = SettingsPrefs.getLaunchImage();
    if (TextUtils.isEmpty(launchImage)) {
      return null;
    }

    return JsonUtil.parseJson(launchImage, ThemeResponse.ThemeData.class);
  }

  public static File getCachedLaunchImageFile() {
    ThemeResponse.ThemeData data = getCachedLaunchImageInfo();
    if (data != null && !TextUtils.isEmpty(data.imageUrl)) {
      return getLocalFileForUrl(data.imageUrl);
    } else {
      return null;
    }
  }

  public static File getLocalFileForUrl(String url) {
    return new File(AppStoreApplication.getInstance().getFilesDir(),
        "launch_image" + File.separator + getFileNameFromUrl(url));
  }

  /**
   * For example, "x/y/a.png" gives "a.png", a URL without '/' is returned whole, and empty or null
   * gives "".
   */
  public static String getFileNameFromUrl(String url){
    if(TextUtils.isEmpty(url)){
      return "";
    }

    return url.substring(url.lastIndexOf('/') + 1);
  }

  private static void downloadLaunchImage(final String url) {
    h.a("LaunchImageUtil", "start download launch image : " + url);
    com.bumptech.glide.g_2.b(AppStoreApplication.getInstance())
        .a(url)
        .h()
        .g()
        .a(new g<byte[]>() {
          @Override
          public void a(final byte[] bitmap,
                        com.bumptech.glide.g.a.c_2<? super byte[]> glideAnimation) {
            // File I/O runs on an AsyncTask thread rather than in the callback itself.
            AsyncTask.execute(new Runnable() {
              @Override
              public void run() {
                try{
                  File imageDir = new File(AppStoreApplication.getInstance().getFilesDir(), "launch_image");
                  // The directory is created on the first download.
                  if(!imageDir.exists()){
                    imageDir.mkdirs();
                  }

                  File file = new File(imageDir, getFileNameFromUrl(url));
                  FileOutputStream os = new FileOutputStream(file);
                  os.write(bitmap);
                  os.close();
                  h.a("LaunchImageUtil", "saveLaunchImage success: " + file.getAbsolutePath());
                } catch(Exception e) {
                  h.d("LaunchImageUtil", "saveLaunchImage error: " + e.toString());
                  // On any failure the partly written file is removed, so a later fetch sees no
                  // file and downloads again.
                  File file = getLocalFileForUrl(url);
                  if(file.exists()){
                    file.delete();
                  }
                }
              }
            });
          }
        });
  }
}
