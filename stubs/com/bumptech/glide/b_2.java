// Stand-in for Glide's entry point under the obfuscated name that the game's code calls; it hands
// on to the real Glide. t(context) gives the request manager, t(url) and m() start a request.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class b_2 {

	private final RequestManager requests;

	private b_2(RequestManager requests) {
		this.requests = requests;
	}

	public static b_2 t(Context context) {
		return new b_2(Glide.with(context));
	}

	public i_2<Drawable> t(String url) {
		return new i_2<>(requests.load(url));
	}

	public i_2<Bitmap> m() {
		return new i_2<>(requests.asBitmap());
	}
}
