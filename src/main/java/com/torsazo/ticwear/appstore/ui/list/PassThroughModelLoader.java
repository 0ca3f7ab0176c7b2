/*
 * Glide model loader whose fetcher hands back the model itself as the data, so a decoder for the
 * model type, such as AssetBitmapDecoder with Asset, receives it unchanged.
 */
package com.torsazo.ticwear.appstore.ui.list;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

public class PassThroughModelLoader<T> implements ModelLoader<T, T> {
  @Override
  public DataFetcher<T> getResourceFetcher(final T model, int width, int height) {
    return new DataFetcher<T>() {
      @Override
      public T loadData(Priority priority) throws Exception {
        return model;
      }

      // Nothing is opened or in flight, so there is nothing to cancel or release.
      @Override
      public void cancel() {
        // keep empty
      }

      @Override
      public void cleanup() {
        // keep empty
      }

      @Override
      public String getId() {
        return "PassThroughDataFetcher";
      }
    };
  }
}
