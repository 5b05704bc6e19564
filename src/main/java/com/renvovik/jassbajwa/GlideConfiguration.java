package com.renvovik.jassbajwa;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Decoded images keep full ARGB_8888 colour rather than a smaller format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
