// Stands in for the Corona engine's CoronaLua: listener checks and registry references.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
	/** True for a function, or a table that holds a function under eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
