// Replaces JNLua's NamedJavaFunction (com.naef.jnlua): a JavaFunction registered under its name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
