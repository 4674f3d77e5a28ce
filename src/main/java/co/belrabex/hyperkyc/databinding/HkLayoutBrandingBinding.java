/*
 * Wraps the branding layout, whose root is its only bound view.
 */
package co.belrabex.hyperkyc.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/** The views of hk_layout_branding, as view binding makes them. */
public final class HkLayoutBrandingBinding {

	@NonNull
	public final LinearLayout llBrandingRoot;

	private HkLayoutBrandingBinding(@NonNull LinearLayout rootView) {
		llBrandingRoot = rootView;
	}

	@NonNull
	public LinearLayout getRoot() {
		return llBrandingRoot;
	}

	@NonNull
	public static HkLayoutBrandingBinding bind(@NonNull View rootView) {
		// The cast throws ClassCastException for any root that is not a LinearLayout.
		return new HkLayoutBrandingBinding((LinearLayout) rootView);
	}
}
