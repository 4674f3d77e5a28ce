// Stand-in for the runtime-permission library XXPermissions (not served). It reports the
// activity's real permission state, and sends the user to the app's settings page and back.
package com.hjq.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {

	private final ComponentActivity activity;
	private List<String> permissions = new ArrayList<>();

	private XXPermissions(ComponentActivity activity) {
		this.activity = activity;
	}

	public static XXPermissions with(ComponentActivity activity) {
		return new XXPermissions(activity);
	}

	public XXPermissions permission(List<String> permissions) {
		this.permissions = permissions;
		return this;
	}

	/** onGranted(granted, all) where any is granted; onDenied(denied, never) where any is denied. */
	public void request(OnPermissionCallback callback) {
		// XXPermissions puts the system permission dialog before the user for what is not yet
		// granted. This stub never asks and calls back at once with the present state.
		List<String> granted = new ArrayList<>();
		List<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			(isGranted(activity, permission) ? granted : denied).add(permission);
		}
		if (!granted.isEmpty()) {
			callback.onGranted(granted, denied.isEmpty());
		}
		if (!denied.isEmpty()) {
			boolean never = false;
			for (String permission : denied) {
				never |= !activity.shouldShowRequestPermissionRationale(permission);
			}
			callback.onDenied(denied, never);
		}
	}

	/** Opens the app's settings page; on return, onGranted() if every permission is granted. */
	public static void startPermissionActivity(ComponentActivity activity, List<String> permissions, OnPermissionPageCallback callback) {
		ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
		launcher[0] = activity.getActivityResultRegistry().register("XXPermissions#settings",
				new ActivityResultContracts.StartActivityForResult(), result -> {
					launcher[0].unregister();
					for (String permission : permissions) {
						if (!isGranted(activity, permission)) {
							callback.onDenied();
							return;
						}
					}
					callback.onGranted();
				});
		launcher[0].launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	private static boolean isGranted(ComponentActivity activity, String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
