// Replaces JNLua's JavaFunction (com.naef.jnlua): a Java function that Lua can call. LuaState runs it on LuaJ.
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Called with the Lua arguments as the stack; returns how many values from the top it returns.
	 */
	int invoke(LuaState luaState);
}
