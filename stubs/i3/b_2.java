// Stand-in for Glide's Transition under its obfuscated name.
package i3;

import com.bumptech.glide.request.transition.Transition;

public interface b_2<R> extends Transition<R> {
}
