// Stand-in for the Wear support library's PhoneDeviceType: the paired phone's OS, unknown here (the code then reads the platform it stored).
package android.support.wearable.phone;

import android.content.Context;

public final class PhoneDeviceType {
    public static final int DEVICE_TYPE_ERROR_UNKNOWN = 0;
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;

    public static int getPhoneDeviceType(Context context) {
        return DEVICE_TYPE_ERROR_UNKNOWN;
    }
}
