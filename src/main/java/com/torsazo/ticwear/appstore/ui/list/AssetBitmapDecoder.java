/*
 * Glide decoder that turns a wearable Asset into a Bitmap by loading it through WatchFaceManager's
 * client, then wraps that bitmap in a Resource that reports its byte count as its size.
 */
package com.torsazo.ticwear.appstore.ui.list;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Util;
import com.torsazo.android.wearable.Asset;
import com.torsazo.ticwear.appstore.utils.WatchFaceManager;
import com.torsazo.wear.util.AssetUtil;

public class AssetBitmapDecoder implements ResourceDecoder<Asset, Bitmap> {

  @Override
  public Resource<Bitmap> decode(Asset asset, int width, int height) {
    // The requested width and height are not used; the bitmap keeps whatever size the asset holds.
    final Bitmap previewFromAsset = AssetUtil.loadBitmap(
              WatchFaceManager.getInstance().getClient(), asset);
      return new Resource<Bitmap>() {

        @Override
        public Bitmap get() {
          return previewFromAsset;
        }

        @Override
        public int getSize() {
          return Util.getBitmapByteSize(previewFromAsset);
        }

        // Does nothing, so the bitmap is not handed to any pool when Glide releases it.
        @Override
        public void recycle() {

        }
      };
  }

  @Override
  public String getId() {
    return "PreviewFromAsset";
  }
}
