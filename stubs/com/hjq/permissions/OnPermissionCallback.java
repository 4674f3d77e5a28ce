// Stand-in for XXPermissions' result callback (the library is not served): onGranted gets the
// granted permissions, onDenied the denied ones.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

	void onGranted(List<String> permissions, boolean all);

	void onDenied(List<String> permissions, boolean never);
}
