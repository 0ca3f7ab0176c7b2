/*
 * Watches the global DEVICE_PROVISIONED setting and schedules the application's jobs once the
 * device reports that it is provisioned. A content-observer change for that URI posts message 1 to
 * a Handler on the main looper. The handler re-reads the setting and calls scheduleJobs when the
 * value equals 1. No change is seen until registerObserver has built the handler and observer and
 * registered them.
 */
package com.torsazo.ticwear.appstore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.torsazo.android.common.utils.Logger;

public class SettingsObserver {
  private static SettingsObserver instance;
  private Context context;
  private Handler handler;
  private ContentResolver resolver;
  private ContentObserver contentObserver;

  public static synchronized SettingsObserver getInstance(Context context) {
    if (instance == null) {
      instance = new SettingsObserver(context);
    }
    return instance;
  }

  /**
   * The singleton keeps the context from the first getInstance call; contexts passed in later
   * calls are ignored.
   */
  private SettingsObserver(Context context) {
    this.context = context;
    resolver = context.getContentResolver();
  }

  public void registerObserver() {
    Logger.debug("SettingsObserver", "registerContentObserver");
    handler = new Handler(context.getMainLooper()) {
      @Override public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (1 == msg.what) {
          boolean provisioned = isDeviceProvisioned();
          Logger.debug("SettingsObserver", "provisioned = " + provisioned);
          if (provisioned) {
            AppStoreApplication.getInstance().scheduleJobs();
          }
        }
      }
    };
    contentObserver = new ContentObserver(handler) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Only the provisioning URI is acted on, and the handler reads the current value again
        // rather than relying on the change notice alone.
        if (Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED)
            .equals(uri)) {
          Logger.debug("SettingsObserver", "DEVICE_PROVISIONED value changed");
          Message.obtain(handler, 1).sendToTarget();
        }
      }
    };
    resolver.registerContentObserver(Settings.Global.getUriFor(
        Settings.Global.DEVICE_PROVISIONED), true, contentObserver);
  }

  /**
   * A missing setting is logged and treated like any value other than 1, such as 0, so the result
   * is false.
   */
  public boolean isDeviceProvisioned() {
    try {
      if (Settings.Global.getInt(resolver,
          Settings.Global.DEVICE_PROVISIONED) == 1) {
        return true;
      }
    } catch (Settings.SettingNotFoundException e) {
      Logger.error("SettingsObserver", "get DEVICE_PROVISIONED fail:" + e.getMessage());
    }
    return false;
  }


}
