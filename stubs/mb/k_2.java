// Stand-in for the runtime-permission library's settings-page callback (obfuscated; not served).
package mb;

public interface k_2 {

	void onGranted();

	void onDenied();
}
