// Stand-in for uCrop's image engine interface (uCrop is not served): the crop loads its source
// through it.
package com.yalantis.ucrop;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface UCropImageEngine {

	void loadImage(Context context, String url, ImageView imageView);

	void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<android.graphics.Bitmap> call);

	interface OnCallbackListener<T> {
		void onCall(T data);
	}
}
