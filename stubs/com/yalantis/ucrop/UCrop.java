// Stand-in for uCrop (not served): a small working crop with no screen of its own. start() loads
// the source through the image engine, crops it centred to the aspect ratio, writes it as a JPEG
// to the destination and hands the result to the fragment as uCrop's screen would.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.OutputStream;
import java.util.ArrayList;

public class UCrop {

	public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
	public static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = "com.yalantis.ucrop.CropAspectRatio";
	public static final String EXTRA_OUTPUT_IMAGE_WIDTH = "com.yalantis.ucrop.ImageWidth";
	public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = "com.yalantis.ucrop.ImageHeight";
	public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
	public static final int RESULT_ERROR = 96;
	private static final int MAX_SIZE = 2048;

	private final Uri source;
	private final Uri destination;
	private UCropImageEngine imageEngine;
	private Options options = new Options();

	private UCrop(Uri source, Uri destination) {
		this.source = source;
		this.destination = destination;
	}

	public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
		return new UCrop(source, destination);
	}

	public void setImageEngine(UCropImageEngine engine) {
		this.imageEngine = engine;
	}

	public UCrop withOptions(Options options) {
		this.options = options;
		return this;
	}

	public void start(Activity activity, Fragment fragment, int requestCode) {
		imageEngine.loadImage(activity, source, MAX_SIZE, MAX_SIZE, bitmap -> {
			Intent data = new Intent();
			try {
				if (bitmap == null) {
					throw new IllegalStateException("cannot load " + source);
				}
				Bitmap cropped = crop(bitmap, options.aspectX, options.aspectY);
				try (OutputStream out = activity.getContentResolver().openOutputStream(destination)) {
					cropped.compress(Bitmap.CompressFormat.JPEG, options.compressionQuality, out);
				}
				data.putExtra(EXTRA_OUTPUT_URI, destination)
						.putExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) cropped.getWidth() / cropped.getHeight())
						.putExtra(EXTRA_OUTPUT_IMAGE_WIDTH, cropped.getWidth())
						.putExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.getHeight());
				// In uCrop the result arrives after its crop activity finishes. Here it comes from
				// inside the engine's callback, possibly before start has returned.
				fragment.onActivityResult(requestCode, Activity.RESULT_OK, data);
			} catch (Exception e) {
				fragment.onActivityResult(requestCode, RESULT_ERROR, data.putExtra(EXTRA_ERROR, e));
			}
		});
	}

	/** The largest centred part of the bitmap with the ratio x:y; all of it where x or y is 0. */
	static Bitmap crop(Bitmap bitmap, float x, float y) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (x <= 0 || y <= 0) {
			return bitmap;
		}
		if (width * y > height * x) {
			width = Math.round(height * x / y);
		} else {
			height = Math.round(width * y / x);
		}
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
	}

	/** Crop settings. Those that shape uCrop's own screen are taken and do nothing here. */
	public static class Options {
		private float aspectX;
		private float aspectY;
		private int compressionQuality = 90;

		public void withAspectRatio(float x, float y) {
			aspectX = x;
			aspectY = y;
		}

		public void setCompressionQuality(int quality) {
			compressionQuality = quality;
		}

		public void setHideBottomControls(boolean hide) {
		}

		public void isDragCropImages(boolean drag) {
		}

		public void setAllowedGestures(int scale, int rotate, int all) {
		}

		public void isCropDragSmoothToCenter(boolean smooth) {
		}

		public void setCircleDimmedLayer(boolean circle) {
		}

		public void setShowCropFrame(boolean show) {
		}

		public void setShowCropGrid(boolean show) {
		}

		public void setFreeStyleCropEnabled(boolean enabled) {
		}
	}
}
