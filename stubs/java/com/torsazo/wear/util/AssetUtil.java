// Stand-in for the maker wear SDK's AssetUtil: decodes an Asset's bytes into a Bitmap.
package com.torsazo.wear.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.wearable.Asset;

public class AssetUtil {
    public static Bitmap loadBitmap(ApiClient client, Asset asset) {
        byte[] data = asset == null ? null : asset.getData();
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
