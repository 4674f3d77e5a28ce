// Stand-in for Glide's CustomTarget under its obfuscated name: j is onLoadCleared and c is
// onResourceReady, with Glide's transition handed on as an i3.b_2.
package h3;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import i3.b_2;

public abstract class c_2<T> extends CustomTarget<T> {

	public abstract void j(@Nullable Drawable placeholder);

	public abstract void c(@NonNull T resource, @Nullable b_2<? super T> transition);

	@Override
	public void onLoadCleared(@Nullable Drawable placeholder) {
		j(placeholder);
	}

	@Override
	public void onResourceReady(@NonNull T resource, @Nullable Transition<? super T> transition) {
		c(resource, transition == null ? null : transition::transition);
	}
}
