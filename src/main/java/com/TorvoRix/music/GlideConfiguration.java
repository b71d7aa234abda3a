package com.TorvoRix.music;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Every builder passed in gets g set to PREFER_ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
