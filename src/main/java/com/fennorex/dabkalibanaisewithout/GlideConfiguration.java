package com.fennorex.dabkalibanaisewithout;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configuration for Glide library. Makes decoded bitmaps prefer 32-bit ARGB_8888 color depth.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * PREFER_ARGB_8888 is a preference, not a guarantee, for each decode.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
