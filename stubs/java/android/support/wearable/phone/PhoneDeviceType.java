// Stand-in for the Wear support library's PhoneDeviceType: the paired phone's OS, which a test or the start sets (unknown = none paired).
package android.support.wearable.phone;

import android.content.Context;

public final class PhoneDeviceType {
    public static final int DEVICE_TYPE_ERROR_UNKNOWN = 0;
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;
    private static volatile int pairedType = DEVICE_TYPE_ERROR_UNKNOWN;

    public static int getPhoneDeviceType(Context context) {
        return pairedType;
    }

    public static void setPhoneDeviceType(int type) {
        pairedType = type;
    }
}
