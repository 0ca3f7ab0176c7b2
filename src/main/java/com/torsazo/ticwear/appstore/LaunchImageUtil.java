/*
 * Keeps the launch image in step with the server. fetchLaunchImage requests the image metadata and
 * stores it as JSON in SettingsPrefs under launch_image. When that metadata names an image whose
 * file is not on disk yet, Glide fetches it as bytes and a background task writes them to
 * files/launch_image/ under the URL's last path segment. getCachedLaunchImageInfo and
 * getCachedLaunchImageFile read the stored JSON back and map it to the same path, so the reader
 * and the downloader agree on file names only through getFileNameFromUrl.
 */
package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.ThemeResponse;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;

public class LaunchImageUtil {
  public static void fetchLaunchImage(Context context) {
    ApiManager.sendJsonRequest(Request.Method.GET,
        AppUtil.getLaunchImageUrl(context),
        null, new Response.Listener<String>() {
          @Override public void onResponse(String body) {
            Logger.debug("LaunchImageUtil", "initSplashImage response = " + body);
            ThemeResponse splash = JsonUtil.parseJson(body, ThemeResponse.class);
            // A parse failure, an unsuccessful response or missing data ends here, leaving the
            // previously stored metadata and image as they were.
            if (splash == null || !splash.isSuccess() || splash.data == null) {
              return;
            }
            // The metadata is saved before any download starts, so getCachedLaunchImageFile can
            // return a path whose file does not exist yet; callers need their own exists check.
            SettingsPrefs.setLaunchImage(JsonUtil.toJson(splash.data));
            if (!TextUtils.isEmpty(splash.data.imageUrl)) {
              File localFile = getLocalFileForUrl(splash.data.imageUrl);
              // Any existing file with the same last path segment counts as already downloaded, so
              // a new image reusing that name is not fetched again.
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
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError e) {
            Logger.error("LaunchImageUtil", "initLaunchImage error");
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

  public static String getFileNameFromUrl(String url){
    if(TextUtils.isEmpty(url)){
      return "";
    }

    // With no slash, lastIndexOf gives -1 and the whole string is kept; "a/b/c.png" becomes
    // "c.png", and a URL ending in '/' gives an empty name.
    return url.substring(url.lastIndexOf('/') + 1);
  }

  private static void downloadLaunchImage(final String url) {
    Logger.debug("LaunchImageUtil", "start download launch image : " + url);
    com.bumptech.glide.Glide.with(AppStoreApplication.getInstance())
        .load(url)
        .asBitmap()
        .toBytes()
        .into(new SimpleTarget<byte[]>() {
          @Override
          public void onResourceReady(final byte[] imageBytes,
                        com.bumptech.glide.request.animation.GlideAnimation<? super byte[]> glideAnimation) {
            // Glide delivers the bytes on the main thread, so the file write is handed to
            // AsyncTask's serial executor.
            AsyncTask.execute(new Runnable() {
              @Override
              public void run() {
                try{
                  File imageDir = new File(AppStoreApplication.getInstance().getFilesDir(), "launch_image");
                  // getLocalFileForUrl does not create the directory, so it is made here before
                  // the first write.
                  if(!imageDir.exists()){
                    imageDir.mkdirs();
                  }

                  File file = new File(imageDir, getFileNameFromUrl(url));
                  FileOutputStream os = new FileOutputStream(file);
                  try {
                    os.write(imageBytes);
                  } finally {
                    os.close();
                  }
                  Logger.debug("LaunchImageUtil", "saveLaunchImage success: " + file.getAbsolutePath());
                } catch(Exception e) {
                  Logger.error("LaunchImageUtil", "saveLaunchImage error: " + e.toString());
                  // A partly written file is removed so that the exists check in fetchLaunchImage
                  // does not treat it as finished on the next fetch.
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
