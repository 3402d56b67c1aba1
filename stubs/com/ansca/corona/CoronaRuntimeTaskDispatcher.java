// Stands in for the Corona engine's CoronaRuntimeTaskDispatcher: runs tasks with the runtime that owns a
// Lua state, on the runtime's thread (the main looper here); a runtime that has gone runs none.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaRuntime runtime = CoronaEnvironment.getCoronaActivity().getRuntime();
				if (runtime != null && runtime.getLuaState() == luaState) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
