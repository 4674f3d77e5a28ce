// Stand-in for Glide's request builder under its obfuscated name; hands on to the real Glide.
package com.bumptech.glide;

import android.net.Uri;
import android.widget.ImageView;

import h3.c_2;

public final class i_2<T> {

	private final RequestBuilder<T> builder;

	i_2(RequestBuilder<T> builder) {
		this.builder = builder;
	}

	public i_2<T> E0(Uri uri) {
		return new i_2<>(builder.load(uri));
	}

	public i_2<T> Z(int width, int height) {
		return new i_2<>(builder.override(width, height));
	}

	public void C0(ImageView view) {
		builder.into(view);
	}

	public c_2<T> z0(c_2<T> target) {
		return builder.into(target);
	}
}
