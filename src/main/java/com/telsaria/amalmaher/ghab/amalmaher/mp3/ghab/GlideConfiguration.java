package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is set here; nothing else on the builder is changed.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB_8888 bitmaps
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
