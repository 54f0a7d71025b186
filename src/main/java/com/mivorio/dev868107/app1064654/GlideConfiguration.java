/*
 * Glide module that has decoders prefer ARGB_8888 bitmaps and adds no custom components.
 */
package com.mivorio.dev868107.app1064654;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * ARGB_8888 keeps alpha and full colour at four bytes per pixel.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
