/*
 * Holds the form screen's views, each found once by id from a root that is already inflated.
 * Callers then reach the views as fields instead of looking them up again.
 */
package co.belrabex.hyperkyc.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.belrabex.hyperkyc.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/** The views of hk_fragment_form, as view binding makes them. */
public final class HkFragmentFormBinding {

	@NonNull
	private final View rootView;
	@NonNull
	public final MaterialButton btnNegative;
	@NonNull
	public final MaterialButton btnPositive;
	@NonNull
	public final ConstraintLayout clLegacyUI;
	@NonNull
	public final HkLayoutBrandingBinding includeBranding;
	@NonNull
	public final ImageView ivBack;
	@NonNull
	public final LinearLayout llContent;
	@NonNull
	public final MaterialTextView tvSubTitle;
	@NonNull
	public final MaterialTextView tvTitle;

	/**
	 * Each lookup runs once, here. The fields keep these views for the life of the binding, so a
	 * new root needs a new bind call.
	 */
	private HkFragmentFormBinding(@NonNull View rootView) {
		this.rootView = rootView;
		btnNegative = rootView.findViewById(R.id.btnNegative);
		btnPositive = rootView.findViewById(R.id.btnPositive);
		clLegacyUI = rootView.findViewById(R.id.clLegacyUI);
		// The included branding layout gets its own binding, found through the include's id. That
		// layout's root must be a LinearLayout, or the nested bind throws.
		includeBranding = HkLayoutBrandingBinding.bind(rootView.findViewById(R.id.includeBranding));
		ivBack = rootView.findViewById(R.id.ivBack);
		llContent = rootView.findViewById(R.id.llContent);
		tvSubTitle = rootView.findViewById(R.id.tvSubTitle);
		tvTitle = rootView.findViewById(R.id.tvTitle);
	}

	@NonNull
	public View getRoot() {
		return rootView;
	}

	@NonNull
	public static HkFragmentFormBinding bind(@NonNull View rootView) {
		return new HkFragmentFormBinding(rootView);
	}
}
