// Stands in for the Corona engine's CoronaRuntime: a Lua state with Corona's global Runtime (event
// listeners) and require "plugin.NAME", which creates plugin.NAME.LuaLoader and invokes it with the name.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CoronaRuntime {
	/**
	 * Runtime:dispatchEvent here calls each listener as a function, so a table listener fails,
	 * unlike Corona, which calls the table's method named for the event.
	 */
	private static final String RUNTIME_LUA = """
			local loadPlugin = ...
			Runtime = { listeners = {} }
			function Runtime:addEventListener(name, listener)
				self.listeners[name] = self.listeners[name] or {}
				table.insert(self.listeners[name], listener)
			end
			function Runtime:dispatchEvent(event)
				for _, listener in ipairs(self.listeners[event.name] or {}) do
					listener(event)
				end
			end
			table.insert(package.searchers, function(name)
				if name:match("^plugin%.") then return loadPlugin end
			end)
			""";

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.load(new ByteArrayInputStream(RUNTIME_LUA.getBytes()), "=Runtime");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				try {
					JavaFunction loader = (JavaFunction) Class.forName(L.checkString(1) + ".LuaLoader").getDeclaredConstructor().newInstance();
					return loader.invoke(L);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs the app's main script. */
	void run(InputStream script, String name) {
		luaState.load(script, "=" + name);
		luaState.call(0, 0);
	}
}
