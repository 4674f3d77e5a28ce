/*
 * Runs a short-lived activity that lets the game pick or shoot one image, crop it, and report the
 * cropped file path to Lua as a SHOWPICKERRESULT event. The static show methods post to the UI
 * thread. The launch methods start the activity with width, height, mode, source and where extras,
 * and keep the caller's class name in a static field. On start, init reads these extras and either
 * shows a camera/gallery chooser (mode 1) or goes straight to the gallery (source 0) or camera
 * (source 1) permission check. After permissions pass, PictureSelector opens the camera or gallery
 * and UCrop crops to the target aspect ratio. The result listener then hands the cropped path to
 * pickResultCallback, which sends the event and clears the stored class name before the activity
 * finishes.
 */
package game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cclua.AppContext;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import game.base.BaseActivity;

import in.gotorummy.debug.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Photo extends BaseActivity {

	/**
	 * Set in init to forward each pick result, tagged with this launch's where extra, to
	 * sendPickerResult.
	 */
	public PickResultCallback pickResultCallback = null;
	/**
	 * Together with targetHeight this sets the crop aspect ratio, read from the width and height
	 * extras with 200 as the default for each, so a launch without extras crops 1:1. For example,
	 * width 300 and height 200 give a 3:2 crop box.
	 */
	private int targetWidth;
	private int targetHeight;
	/**
	 * 0 means a circular-clip avatar, 2 a rectangular avatar, and 1 the chooser dialog; only mode
	 * 0 turns on circular cropping in createCropOptions.
	 */
	private int mode;
	/**
	 * Static so the value set by a launch method is still there when the new activity instance
	 * sends its result. It holds one pending caller at a time: a second launch before a result
	 * replaces it, and sendPickerResult resets it to "".
	 */
	private static String callbackClassName;
	/**
	 * 0 picks from the gallery and 1 takes a photo; it defaults to 1 and is read only when mode is
	 * not 1.
	 */
	private int source;

	/**
	 * Builds UCrop options with bottom controls hidden and the aspect ratio set to
	 * targetWidth:targetHeight. When isCircularClip is true, a circular dimmed layer is shown and
	 * the frame, grid and free-style crop are turned off; when it is false, all four settings
	 * flip, so the user can resize the crop box freely.
	 */
	private UCrop.Options createCropOptions(boolean isCircularClip) {
		UCrop.Options options = new UCrop.Options();
		options.setHideBottomControls(true);
		options.isDragCropImages(true);
		options.setAllowedGestures(3, 3, 3);
		options.withAspectRatio(this.targetWidth, this.targetHeight);
		options.setCompressionQuality(70);
		options.isCropDragSmoothToCenter(false);
		options.setCircleDimmedLayer(isCircularClip);
		options.setShowCropFrame(!isCircularClip);
		options.setShowCropGrid(!isCircularClip);
		options.setFreeStyleCropEnabled(!isCircularClip);
		return options;
	}

	/**
	 * Requests CAMERA and READ_MEDIA_IMAGES together, so the camera path also covers reading the
	 * captured image.
	 */
	private void checkCameraPermission() {
		List<String> permissionList = new ArrayList<>();
		permissionList.add("android.permission.CAMERA");
		permissionList.add("android.permission.READ_MEDIA_IMAGES");
		XXPermissions.with(this).permission(permissionList)
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						// The camera opens only when every requested permission is granted.
						if (all) {
							openCamera();
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						// never means the user has blocked further prompts, so the system dialog
						// cannot appear again. The non-cancelable dialog forces a choice between
						// the settings page and closing the activity.
						if (never) {
							new AlertDialog.Builder(Photo.this).setMessage(getString(R.string.rationale_camera))
									.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Opens the permission settings page; coming back with
											// the permission granted opens the camera, otherwise
											// the activity closes.
											XXPermissions.startPermissionActivity(Photo.this, permissions, new OnPermissionPageCallback() {
												@Override
												public void onGranted() {
													openCamera();
												}

												@Override
												public void onDenied() {
													dialog.dismiss();
													finish();
												}
											});
										}
									}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).setCancelable(false).show();
						} else {
							// An ordinary denial closes the activity without dispatching any
							// result event.
							finish();
						}
					}
				});
	}

	/**
	 * Same flow as checkCameraPermission, but it asks only for READ_MEDIA_IMAGES and ends in
	 * openGallery.
	 */
	private void checkGalleryPermission() {
		List<String> permissionList = new ArrayList<>();
		permissionList.add("android.permission.READ_MEDIA_IMAGES");
		XXPermissions.with(this).permission(permissionList)
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all) {
							openGallery();
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						if (never) {
							new AlertDialog.Builder(Photo.this).setMessage(getString(R.string.rationale_photo))
									.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											XXPermissions.startPermissionActivity(Photo.this, permissions, new OnPermissionPageCallback() {
												@Override
												public void onGranted() {
													openGallery();
												}

												@Override
												public void onDenied() {
													dialog.dismiss();
													finish();
												}
											});
										}
									}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).setCancelable(false).show();
						} else {
							finish();
						}
					}
				});
	}

	/**
	 * Builds a JSON object with the keys success, filePath, event (the where extra, such as
	 * "selectAvatar") and className, then dispatches it. HashMap gives the keys no fixed order in
	 * the output.
	 */
	private static void sendPickerResult(String where, boolean result, String filePath) {
		Map<Object, Object> registry = new HashMap<>();
		registry.put("success", result);
		registry.put("filePath", filePath);
		registry.put("event", where);
		registry.put("className", callbackClassName);

		// Cleared before dispatch so the next launch's result cannot carry this caller's name.
		callbackClassName = "";

		GameUtils.dispatchLuaEvent("SHOWPICKERRESULT", new JSONObject(registry).toString());
	}

	/**
	 * Picks mode 0 for a circular clip and 2 otherwise, and sets source 0 so init goes to the
	 * gallery. className is stored after startActivity; the new activity is created later on the
	 * UI thread, so the field is set before any result can be sent.
	 */
	private static void launchSelectAvatar(final AppContext ctx, int w, int h, boolean isCircularClip, String className) {
		Intent intent = new Intent(ctx, Photo.class);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		if (isCircularClip) {
			intent.putExtra("mode", 0);
		} else {
			intent.putExtra("mode", 2);
		}
		intent.putExtra("source", 0);
		intent.putExtra("where", "selectAvatar");
		ctx.startActivity(intent);
		callbackClassName = className;
	}

	/**
	 * Same as launchSelectAvatar, except source is 1 so init goes to the camera, and the event is
	 * "takeAvatar".
	 */
	private static void launchTakeAvatar(final AppContext ctx, int w, int h, boolean isCircularClip, String className) {
		Intent intent = new Intent(ctx, Photo.class);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		if (isCircularClip) {
			intent.putExtra("mode", 0);
		} else {
			intent.putExtra("mode", 2);
		}
		intent.putExtra("source", 1);
		intent.putExtra("where", "takeAvatar");
		ctx.startActivity(intent);
		callbackClassName = className;
	}

	/**
	 * Mode 1 makes init show the chooser, so no source extra is needed, and this flow never uses
	 * circular cropping.
	 */
	private static void launchTakeImage(final AppContext ctx, int w, int h, String className) {
		Intent intent = new Intent(ctx, Photo.class);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		intent.putExtra("mode", 1);
		intent.putExtra("where", "takeImage");
		ctx.startActivity(intent);
		callbackClassName = className;
	}

	/**
	 * Opens the camera through PictureSelector for images only, then crops the shot before
	 * returning it.
	 */
	private void openCamera() {
		PictureSelector.create(Photo.this)
				.openCamera(SelectMimeType.ofImage())
				.setSandboxFileEngine(new UriToFileTransformEngine() {
					@Override
					public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
						// Copies the file into the app sandbox and reports the original-to-sandbox
						// path pair; with a null listener nothing is copied.
						if (call != null) {
							String sandboxPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
							call.onCallback(srcPath, sandboxPath);
						}
					}
				})
				.setCropEngine(new CropFileEngine() {
					@Override
					public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
						// UCrop writes its output to destinationUri and loads its images through
						// the Glide engine set below.
						UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
						uCrop.setImageEngine(new UCropImageEngine() {
							@Override
							public void loadImage(Context context, String url, ImageView imageView) {
								Glide.with(context).load(url).into(imageView);
							}

							@Override
							public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> call) {
								// Decodes a bitmap no larger than maxWidth by maxHeight for
								// UCrop's editor.
								Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new CustomTarget<Bitmap>() {
									// onLoadCleared forwards null and onResourceReady forwards
									// the loaded bitmap. Both ignore a null callback.
									@Override
									public void onLoadCleared(@Nullable Drawable placeholder) {
										if (call != null) {
											call.onCall(null);
										}
									}

									@Override
									public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
										if (call != null) {
											call.onCall(resource);
										}
									}
								});
							}
						});
						// The crop shape follows the launch mode: circular only for mode 0.
						uCrop.withOptions(createCropOptions(mode == 0));
						// Starts the crop from the picker's fragment, so the crop result returns
						// to the picker under requestCode.
						uCrop.start(fragment.getActivity(), fragment, requestCode);
					}
				})
				.forResultActivity(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						// An empty result reports failure with an empty path. Otherwise the first
						// item's cut path, the cropped output, is reported as the single image.
						if (pickResultCallback != null) {
							if (result.isEmpty()) {
								pickResultCallback.onPicked(false, "");
							} else {
								LocalMedia media = result.get(0);
								pickResultCallback.onPicked(true, media.getCutPath());
							}
						}
						// The activity closes after every result; on cancel it also closes, with
						// no event sent.
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}
				});
	}

	/**
	 * Opens the gallery for one image, with no camera tile and Glide-loaded thumbnails. Sandbox
	 * copying and cropping work as in openCamera.
	 */
	private void openGallery() {
		PictureSelector.create(this)
				.openGallery(SelectMimeType.ofImage())
				.setSelectionMode(SelectModeConfig.SINGLE)
				.isDisplayCamera(false)
				.setImageEngine(GlideEngine.createGlideEngine())
				.setSandboxFileEngine(new UriToFileTransformEngine() {
					@Override
					public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
						if (call != null) {
							String sandboxPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
							call.onCallback(srcPath, sandboxPath);
						}
					}
				})
				.setCropEngine(new CropFileEngine() {
					@Override
					public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
						UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
						uCrop.setImageEngine(new UCropImageEngine() {
							@Override
							public void loadImage(Context context, String url, ImageView imageView) {
								Glide.with(context).load(url).into(imageView);
							}

							@Override
							public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> call) {
								Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new CustomTarget<Bitmap>() {
									@Override
									public void onLoadCleared(@Nullable Drawable placeholder) {
										if (call != null) {
											call.onCall(null);
										}
									}

									@Override
									public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
										if (call != null) {
											call.onCall(resource);
										}
									}
								});
							}
						});
						uCrop.withOptions(createCropOptions(mode == 0));
						uCrop.start(fragment.getActivity(), fragment, requestCode);
					}
				})
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						// pickResultCallback is assigned in init before any permission check can
						// lead here.
						if (result.isEmpty()) {
							pickResultCallback.onPicked(false, "");
						} else {
							LocalMedia media = result.get(0);
							pickResultCallback.onPicked(true, media.getCutPath());
						}
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}
				});
	}

	/**
	 * Gets the final outcome: isOk false with "" when nothing was returned, otherwise true with
	 * the cropped file path.
	 */
	public interface PickResultCallback {
		public void onPicked(boolean isOk, String uri);
	}

	/**
	 * Public entry point that posts the launch onto the UI thread through AppContext. It returns
	 * before the activity starts, and the outcome arrives later as a Lua event.
	 */
	public static void showSelectAvatar(int width, int height, boolean isCircularClip, String className) {
		final AppContext context = AppContext.getContext();
		context.runOnUiThread(() -> launchSelectAvatar(context, width, height, isCircularClip, className));
	}

	/**
	 * Camera counterpart of showSelectAvatar with the same threading.
	 */
	public static void showTakeAvatar(int width, int height, boolean isCircularClip, String className) {
		final AppContext context = AppContext.getContext();
		context.runOnUiThread(() -> launchTakeAvatar(context, width, height, isCircularClip, className));
	}

	/**
	 * Entry point for the chooser flow, where the user picks camera or gallery.
	 */
	public static void showTakeImage(int width, int height, String className) {
		final AppContext context = AppContext.getContext();
		context.runOnUiThread(() -> launchTakeImage(context, width, height, className));
	}

	@Override
	protected void init() {
		// Missing extras fall back to a 200x200 target, mode 0 and source 1.
		this.targetWidth = getIntent().getIntExtra("width", 200);
		this.targetHeight = getIntent().getIntExtra("height", 200);
		this.mode = getIntent().getIntExtra("mode", 0);
		this.source = getIntent().getIntExtra("source", 1);

		final String where = getIntent().getStringExtra("where");

		// Captures where so every event from this instance names the flow that started it.
		pickResultCallback = (isOk, uri) -> {
			sendPickerResult(where, isOk, uri);
		};

		// mode 1 lets the user choose between camera and gallery; other modes go straight to the given source
		if (this.mode == 1) {
			// Shows the chooser layout; Cancel closes the activity without sending an event.
			setContentView(R.layout.alert_dialog);
			Button takePhotoButton = findViewById(R.id.btn_take_photo);
			Button pickPhotoButton = findViewById(R.id.btn_pick_photo);
			Button cancelButton = findViewById(R.id.btn_cancel);
			takePhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkCameraPermission();
				}
			});
			pickPhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkGalleryPermission();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			// A source other than 0 or 1 starts neither picker.
			if (this.source == 0) {
				checkGalleryPermission();
			} else if (this.source == 1) {
				checkCameraPermission();
			}

		}
	}

	/**
	 * Only delegates to the superclass and adds no result handling of its own.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only delegates to the superclass and adds no handling of configuration changes.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
