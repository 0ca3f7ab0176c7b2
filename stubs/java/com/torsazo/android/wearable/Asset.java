// Stand-in for the maker SDK's Asset: binary data carried in a DataMap (e.g. a watch-face preview), named by its digest.
package com.torsazo.android.wearable;

import java.util.Arrays;

public class Asset {
    private byte[] data;

    public String getDigest() {
        return Integer.toHexString(Arrays.hashCode(data));
    }

    public byte[] getData() {
        return data;
    }
}
