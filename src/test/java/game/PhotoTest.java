/*
 * Drives Photo, the activity Lua opens to get a picture, through its chooser, the permission
 * rationale, the round trip to the settings page, and the camera and gallery pickers with their
 * crop, then checks what Lua receives. Lua is reached only through Cocos2dxLuaJavaBridge, which
 * logs each call under the tag "Lua", so luaEvents counts and reads those calls. Each test first
 * sets permissions and rationale flags on the shadows and then calls one of Photo's static show
 * methods, which starts Photo from the game; startedPhoto then builds that activity. The pickers
 * work on background threads, so the waiting helpers alternate idling the main looper with short
 * sleeps.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;


import cclua.AppContext;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.utils.DoubleUtils;

import in.gotorummy.debug.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppContext game;

	@Before
	public void startGame() throws Exception {
		// PictureSelector ignores a launch within 600 ms of its last one, which it keeps across tests.
		Field lastLaunch = DoubleUtils.class.getDeclaredField("lastClickTime");
		lastLaunch.setAccessible(true);
		lastLaunch.setLong(null, 0);
		// Zeroing the field and then moving the clock a full second on puts the next launch more
		// than 600 ms after the recorded one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// setup takes the game through create, start and resume, as a launch would; the first test
		// checks that AppContext.getContext then returns it.
		game = Robolectric.buildActivity(AppContext.class).setup().get();
	}

	/** The intent that Photo's show methods started from the game, as an activity to run. */
	private Photo startedPhoto() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Checking the target first makes a launch of the wrong activity fail here, rather than
		// inside Photo's setup.
		assertEquals(Photo.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Photo.class, intent).setup().get();
	}

	private static void idle() {
		// Runs what clicks and callbacks have posted to the main thread; until then their effects
		// are not visible to the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<ShadowLog.LogItem> luaEvents() {
		// There is one entry per Lua call, and its message is the function name, a space and the
		// value.
		return ShadowLog.getLogsForTag("Lua");
	}

	@Test
	public void theGameStartsAndIsReachable() {
		assertSame(game, AppContext.getContext());
	}

	@Test
	public void chooserShowsThreeButtonsAndCancelSendsNothing() {
		Photo.showTakeImage(300, 300, "Chat");
		Photo photo = startedPhoto();
		assertEquals("Take photo", ((Button) photo.findViewById(R.id.btn_take_photo)).getText().toString());
		assertEquals("Pick photo", ((Button) photo.findViewById(R.id.btn_pick_photo)).getText().toString());
		Button cancel = photo.findViewById(R.id.btn_cancel);
		assertEquals("Cancel", cancel.getText().toString());
		cancel.performClick();
		idle();
		assertTrue(photo.isFinishing());
		// Cancel finishes Photo without any call to Lua.
		assertTrue(luaEvents().isEmpty());
	}

	@Test
	public void deniedForGoodShowsTheRationaleAndCancelCloses() {
		// Nothing is granted and no rationale flag is set, so XXPermissions reports the denial as
		// for good, and Photo shows the camera rationale.
		Photo.showTakeAvatar(200, 200, true, "Profile");
		Photo photo = startedPhoto();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(photo.getString(R.string.rationale_camera), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(photo.isFinishing());
	}

	@Test
	public void rationaleSureGoesThroughTheSettingsAndClosesWhenStillDenied() {
		Photo.showSelectAvatar(200, 200, false, "Lobby");
		Photo photo = startedPhoto();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(photo.getString(R.string.rationale_photo), shadowOf(dialog).getMessage().toString());
		// Sure leads to the app's settings page, and Photo stays open until that page returns.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(photo).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertFalse(photo.isFinishing());
		// XXPermissions ignores the result code and checks the permissions again; they are still
		// denied, so Photo finishes.
		shadowOf(photo).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());
	}

	@Test
	public void rationaleSureOpensTheGalleryOnceGrantedInTheSettings() {
		Photo.showSelectAvatar(200, 200, false, "Lobby");
		Photo photo = startedPhoto();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(photo).getNextStartedActivity();
		// Granting before the page returns makes XXPermissions report success, so Photo opens the
		// gallery even though the result code is RESULT_CANCELED.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		shadowOf(photo).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertFalse(photo.isFinishing());
		Intent gallery = shadowOf(photo).getNextStartedActivity();
		assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", gallery.getComponent().getClassName());
	}

	@Test
	public void deniedWithARationaleStillToShowClosesAtOnce() {
		// With rationales still to show, the denial is reported as not for good, and Photo must
		// close with no dialog.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
		Photo.showTakeImage(300, 300, "Chat");
		Photo photo = startedPhoto();
		photo.findViewById(R.id.btn_take_photo).performClick();
		idle();
		assertTrue(photo.isFinishing());
		assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void grantedPermissionsOpenTheCameraFromTheChooser() {
		// With the permissions granted, the take button leads straight to the picker's camera
		// activity.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		Photo.showTakeImage(300, 300, "Chat");
		Photo photo = startedPhoto();
		photo.findViewById(R.id.btn_take_photo).performClick();
		idle();
		Intent camera = shadowOf(photo).getNextStartedActivity();
		assertEquals("com.luck.picture.lib.basic.PictureSelectorTransparentActivity", camera.getComponent().getClassName());
	}

	@Test
	public void pickPhotoOpensTheGalleryAndLeavingItSendsNothing() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		Photo.showTakeImage(300, 300, "Chat");
		Photo photo = startedPhoto();
		photo.findViewById(R.id.btn_pick_photo).performClick();
		// The gallery is built from Photo's own intent, so it runs as Photo launched it; its back
		// arrow leaves without a choice.
		Activity gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity.class,
				shadowOf(photo).getNextStartedActivity()).setup().get();
		gallery.findViewById(com.luck.picture.lib.R.id.ps_iv_left_back).performClick();
		idle();
		assertTrue(photo.isFinishing());
		assertTrue(luaEvents().isEmpty());
	}

	/** Plays the camera: writes a w x h JPEG where the camera intent asks for it, and returns. */
	private static void answerCamera(Activity host, int w, int h) throws Exception {
		// The camera activity asked for ACTION_IMAGE_CAPTURE for a result, and its EXTRA_OUTPUT
		// URI is where the picture must be written.
		ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The reply carries an empty intent, so the picker can find the picture only at the output
		// URI.
		shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
	}

	/** Runs the main looper until Lua gets an event, while the pickers work in the background. */
	private static JSONObject awaitPickerResult() throws Exception {
		// This waits at most 500 rounds of 20 ms, about ten seconds. Sleeping lets the background
		// threads run, while idle delivers what they post back.
		for (int i = 0; i < 500 && luaEvents().isEmpty(); i++) {
			idle();
			Thread.sleep(20);
		}
		// There must be exactly one event: a second call to Lua for the same pick fails the test.
		assertEquals(1, luaEvents().size());
		String msg = luaEvents().get(0).msg;
		assertTrue(msg.startsWith("SHOWPICKERRESULT "));
		return new JSONObject(msg.substring("SHOWPICKERRESULT ".length()));
	}

	private static BitmapFactory.Options jpegBounds(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// Decoding only the bounds reads just the header, which is enough to prove the file is a
		// JPEG and to get its size.
		assertEquals("image/jpeg", bounds.outMimeType);
		return bounds;
	}

	@Test
	public void takeAvatarCropsTheCameraPhotoSquareForLua() throws Exception {
		// The provider is registered first, so the picker's media queries and inserts reach
		// FakeMediaStore; creating it empties its file list.
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		// Registers a camera app for ACTION_IMAGE_CAPTURE, so the capture intent resolves to a
		// handler under Robolectric.
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "com.android.camera";
		cameraApp.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		Photo.showTakeAvatar(200, 200, true, "Profile");
		Photo photo = startedPhoto();
		Intent selector = shadowOf(photo).getNextStartedActivity();
		// Photo has already started the picker's transparent activity; building it and idling lets
		// it start the capture for a result.
		Activity camera = Robolectric.buildActivity(PictureSelectorTransparentActivity.class, selector).setup().get();
		idle();
		answerCamera(camera, 640, 480);

		JSONObject result = awaitPickerResult();
		assertTrue(result.getBoolean("success"));
		assertEquals("takeAvatar", result.getString("event"));
		assertEquals("Profile", result.getString("className"));
		BitmapFactory.Options bounds = jpegBounds(result.getString("filePath"));
		// Only squareness is checked. By UCrop.crop's rule, a square cut of a 640x480 photo keeps
		// the centred 480x480.
		assertEquals(bounds.outWidth, bounds.outHeight);
		assertTrue(photo.isFinishing());
	}

	@Test
	public void selectAvatarCropsTheGalleryImageToTheRatioForLua() throws Exception {
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		File image = new File(app.getCacheDir(), "beach.jpg");
		try (OutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The image is added after registration, since the provider's creation clears the list,
		// and it gets id 1.
		FakeMediaStore.files.add(image);
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		Photo.showSelectAvatar(400, 300, false, "Lobby");
		Photo photo = startedPhoto();
		Activity gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity.class,
				shadowOf(photo).getNextStartedActivity()).setup().get();
		RecyclerView grid = gallery.findViewById(com.luck.picture.lib.R.id.recycler);
		// The gallery loads its album in the background, so this polls until the grid has a cell,
		// for about ten seconds at most.
		for (int i = 0; i < 500 && grid.getChildCount() == 0; i++) {
			idle();
			Thread.sleep(20);
		}
		// Ticks the only image and then confirms, which starts the crop.
		grid.getChildAt(0).findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
		gallery.findViewById(com.luck.picture.lib.R.id.ps_complete_select).performClick();

		JSONObject result = awaitPickerResult();
		assertTrue(result.getBoolean("success"));
		assertEquals("selectAvatar", result.getString("event"));
		assertEquals("Lobby", result.getString("className"));
		BitmapFactory.Options bounds = jpegBounds(result.getString("filePath"));
		// At 4:3, UCrop.crop trims the 800x400 image to round(400 × 4 / 3) = 533 by 400. That is a
		// ratio of 1.3325, inside the 0.001 tolerance.
		assertEquals(4.0 / 3, (double) bounds.outWidth / bounds.outHeight, 0.001);
		assertTrue(photo.isFinishing());
	}

	@Test
	public void aResultReachesLuaOnceWithItsClassName() throws Exception {
		Photo.showSelectAvatar(400, 300, false, "Lobby");
		Photo photo = startedPhoto();
		// Calls the result callback directly, with no picker: once with a path and once as a
		// failure.
		photo.pickResultCallback.onPicked(true, "/data/crop.jpg");
		photo.pickResultCallback.onPicked(false, "");

		List<ShadowLog.LogItem> events = luaEvents();
		assertEquals(2, events.size());
		assertTrue(events.get(0).msg.startsWith("SHOWPICKERRESULT "));
		JSONObject first = new JSONObject(events.get(0).msg.substring("SHOWPICKERRESULT ".length()));
		assertTrue(first.getBoolean("success"));
		assertEquals("/data/crop.jpg", first.getString("filePath"));
		assertEquals("selectAvatar", first.getString("event"));
		assertEquals("Lobby", first.getString("className"));
		JSONObject second = new JSONObject(events.get(1).msg.substring("SHOWPICKERRESULT ".length()));
		assertFalse(second.getBoolean("success"));
		// The second call still reaches Lua, but with an empty className, so the name goes with
		// the first result only.
		assertEquals("", second.getString("className"));
	}
}
