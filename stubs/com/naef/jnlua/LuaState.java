// Replaces JNLua's LuaState (com.naef.jnlua), handing the work on to LuaJ. Each Java function call
// sees its own stack, indexed as in JNLua: 1 is the bottom, -1 the top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	/** Where the running Java function's stack starts. */
	private int base = 0;

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	private void setTop(int size) {
		while (stack.size() > size) {
			popValue();
		}
	}

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + get(index).typename() + ")");
	}

	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int n = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					setTop(base);
					base = callerBase;
				}
			}
		};
	}

	/** Pushes the chunk read from the stream as a function. */
	public void load(InputStream inputStream, String chunkname) {
		push(globals.load(inputStream, chunkname, "t", globals));
	}

	/** Calls the function below the nargs arguments on the top, and pushes nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = stack.subList(stack.size() - nargs, stack.size()).toArray(new LuaValue[nargs]);
		setTop(stack.size() - nargs);
		// A Lua error comes out of this call as LuaJ's LuaError, where JNLua throws its own
		// LuaRuntimeException.
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	/** Puts a table of the functions in package.loaded[moduleName] and the global moduleName, and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] namedJavaFunctions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction namedJavaFunction : namedJavaFunctions) {
			module.set(namedJavaFunction.getName(), function(namedJavaFunction));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		String[] names = moduleName.split("\\.");
		LuaValue table = globals;
		for (int i = 0; i < names.length - 1; i++) {
			if (!table.get(names[i]).istable()) {
				table.set(names[i], new LuaTable());
			}
			table = table.get(names[i]);
		}
		table.set(names[names.length - 1], module);
		push(module);
	}

	public void pushJavaFunction(JavaFunction javaFunction) {
		push(function(javaFunction));
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/** Stores the value on the top in the table at index under a free integer key, and returns that key. */
	public int ref(int index) {
		LuaValue table = get(index);
		int reference = 1;
		while (!table.rawget(reference).isnil()) {
			reference++;
		}
		// A nil on top is popped and stored as nothing, yet its key is still returned, unlike
		// Lua's luaL_ref, which returns LUA_REFNIL, -1, for nil.
		table.rawset(reference, popValue());
		return reference;
	}

	/** Frees the key; a negative one, which no ref gives, is ignored. */
	public void unref(int index, int reference) {
		if (reference >= 0) {
			get(index).rawset(reference, LuaValue.NIL);
		}
	}

	public void pushValue(int index) {
		push(get(index));
	}

	/** As in JNLua, a null string is refused with a NullPointerException. */
	public void pushString(String s) {
		if (s == null) {
			throw new NullPointerException();
		}
		push(LuaValue.valueOf(s));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		setTop(stack.size() - count);
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	/** The string or number at index as a string; null for any other value. */
	public String toString(int index) {
		return get(index).isstring() ? get(index).tojstring() : null;
	}

	public String checkString(int index) {
		if (!get(index).isstring()) {
			throw argError(index, "string");
		}
		return get(index).tojstring();
	}

	public int checkInteger(int index) {
		if (!get(index).isnumber()) {
			throw argError(index, "number");
		}
		return get(index).tonumber().toint();
	}
}
