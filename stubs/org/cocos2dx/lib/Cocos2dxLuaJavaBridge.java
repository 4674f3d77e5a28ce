// Stand-in for the Lua side of the game engine (Cocos2d-x and its Lua VM, a host that is not
// rebuilt here): it logs each call that Lua would get, under the tag "Lua".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static final String TAG = "Lua";

	/**
	 * Returns 0 always, not the Lua function's result as the engine does.
	 */
	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, luaFunctionName + " " + value);
		return 0;
	}
}
