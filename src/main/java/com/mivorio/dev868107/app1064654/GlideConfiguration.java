package com.mivorio.dev868107.app1064654;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 keeps full alpha and colour precision, at four bytes per pixel.
     */
    @Override
    public final void a(final GlideBuilder builder) {
        // Apply options to the builder here.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
