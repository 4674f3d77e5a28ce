// Stand-in for the runtime-permission library (obfuscated; not served). It reports the activity's
// real permission state, and sends the user to the app's settings page and back.
package mb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public final class s0_2 {

	private final ComponentActivity activity;
	private List<String> permissions = new ArrayList<>();

	private s0_2(ComponentActivity activity) {
		this.activity = activity;
	}

	public static s0_2 f(ComponentActivity activity) {
		return new s0_2(activity);
	}

	public s0_2 c(List<String> permissions) {
		this.permissions = permissions;
		return this;
	}

	/** b(granted, all) where any is granted; a(denied, never) where any is denied. */
	public void d(j_2 callback) {
		List<String> granted = new ArrayList<>();
		List<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			(isGranted(activity, permission) ? granted : denied).add(permission);
		}
		if (!granted.isEmpty()) {
			callback.b(granted, denied.isEmpty());
		}
		if (!denied.isEmpty()) {
			boolean never = false;
			for (String permission : denied) {
				never |= !activity.shouldShowRequestPermissionRationale(permission);
			}
			callback.a(denied, never);
		}
	}

	/** Opens the app's settings page; on return, onGranted() if every permission is granted. */
	public static void e(ComponentActivity activity, List<String> permissions, k_2 callback) {
		ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
		launcher[0] = activity.getActivityResultRegistry().register("s0_2#settings",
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
