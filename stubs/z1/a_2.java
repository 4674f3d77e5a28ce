// Stand-in for the app's obfuscated JSON helper: writes a map as JSON text with Android's org.json.
package z1;

import java.util.Map;

import org.json.JSONObject;

public final class a_2 {

	public static String D(Map<?, ?> map) {
		return new JSONObject(map).toString();
	}
}
