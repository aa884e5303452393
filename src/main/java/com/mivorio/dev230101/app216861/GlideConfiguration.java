package com.mivorio.dev230101.app216861;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide setup hook that asks for full ARGB_8888 decoding instead of a lower-quality format.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
