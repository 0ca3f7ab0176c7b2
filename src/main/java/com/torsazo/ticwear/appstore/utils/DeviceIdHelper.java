/*
 * Resolves a device id once per process and caches it in a static field. The value from
 * DeviceInfoProvider is used when that provider reports itself available. Otherwise an id stored
 * through DeviceIdStorage is reused, or a new one is made by DeviceIdGenerator. The string
 * illegal_device_id marks a failed generation: it is returned but never cached or stored, so the
 * next call tries again.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.torsazo.android.common.utils.DeviceIdGenerator;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.wear.info.DeviceInfoProvider;

public class DeviceIdHelper {
    /**
     * Memory cache; null or empty means the id is not resolved yet.
     */
    private static String deviceId;

    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            // 读内存缓存
            return deviceId;
        }
        if (DeviceInfoProvider.isAvailable(context)) {
            // 直接读TicApps中存储的DeviceId作为唯一Id
            Logger.debug("DeviceIdHelperAS", "get from TicApps provider");
            // Taken as it is: an empty value from the provider leaves the cache empty, so the
            // provider is asked again on the next call.
            deviceId = DeviceInfoProvider.getDeviceId(context);
        } else {
            // 检查是否已经缓存了ID且ID合法
            synchronized (DeviceIdHelper.class) {
                String torsazoDeviceId = DeviceIdStorage.getStoredDeviceId(context);
                if (TextUtils.isEmpty(torsazoDeviceId) || torsazoDeviceId.equals("illegal_device_id")) {
                    // deviceId未生成或不合法，重新生成
                    torsazoDeviceId = generateDeviceId(context);
                }
                if ("illegal_device_id".equals(torsazoDeviceId)) {
                    // 未生成合法deviceId，此次不缓存。
                    return "illegal_device_id";
                }
                // 缓存存储deviceId
                deviceId = torsazoDeviceId;
            }
        }

        return deviceId;
    }

    /**
     * With LOCAL_MAC_ADDRESS granted, uses DeviceIdGenerator.generate() and saves any valid
     * result. Otherwise it uses generateLegacy, whose result is never saved, so it is generated
     * again in each new process.
     */
    private static String generateDeviceId(Context context) {
        String deviceId;
        if (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, "android.permission.LOCAL_MAC_ADDRESS")) {
            // 当前设备使用TicApps相同的新生成算法生成ID
            Logger.debug("DeviceIdHelperAS", "use TicApps algorithm");
            deviceId = DeviceIdGenerator.generate();
            if ("illegal_device_id".equals(deviceId)) {
                // 未生成合法deviceId，此次不存储。
                return "illegal_device_id";
            }
            // 此次生成的有效deviceId存储到本地
            DeviceIdStorage.saveDeviceId(context, deviceId);
        } else {
            // 当前设备使用旧算法生成ID
            Logger.debug("DeviceIdHelperAS", "use old algorithm");
            deviceId = DeviceIdGenerator.generateLegacy(context);
        }

        return deviceId;
    }
}
