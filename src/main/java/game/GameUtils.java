/*
 * Bridges Java events to Lua.
 */
package game;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GameUtils {

	/**
	 * Hands an event and its JSON text to the Lua side, which handles it under the event's name.
	 */
	public static void dispatchLuaEvent(String event, String data) {
		// event must match the name of a global Lua function, and data is passed to that function
		// unchanged as its one argument.
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(event, data);
	}
}
