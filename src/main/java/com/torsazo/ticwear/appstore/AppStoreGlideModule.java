/*
 * Runs the parent's setup, then passes IconModel, Bitmap and a new IconLoader.Factory to the
 * registry's a method, so icon models can be loaded as bitmaps through that factory.
 */
package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j;
import com.bumptech.glide.q.a_2;
import com.torsazo.ticwear.appstore.data.icon.IconLoader;
import com.torsazo.ticwear.appstore.data.icon.IconModel;

public class AppStoreGlideModule extends a_2 {
    @Override
    public void a(Context context, c_2 builder, j registry) {
        super.a(context, builder, registry);
        registry.a(IconModel.class, Bitmap.class, new IconLoader.Factory());
    }
}
