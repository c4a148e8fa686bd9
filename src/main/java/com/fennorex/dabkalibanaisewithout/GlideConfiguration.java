package com.fennorex.dabkalibanaisewithout;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for Glide library. Makes decoded bitmaps prefer 32-bit ARGB_8888 color depth.
 */
public class GlideConfiguration implements a {
    /**
     * PREFER_ARGB_8888 is a preference, not a guarantee, for each decode.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
