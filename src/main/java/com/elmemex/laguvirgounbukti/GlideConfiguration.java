package com.elmemex.laguvirgounbukti;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  /**
   * Sets PREFER_ARGB_8888 on the builder; ARGB_8888 uses four bytes per pixel.
   */
  @Override public final void a(f_2 builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }

}
